/*
 * Stand-in for RenderScript's ScriptC, the base of the classes generated from .rs kernels.
 */
package android.support.v8.renderscript;

public abstract class ScriptC {

    protected ScriptC(RenderScript rs) {
    }
}
