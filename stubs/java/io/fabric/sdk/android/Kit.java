/*
 * Stand-in for Fabric's Kit (Fabric is not served here): a component that Fabric starts.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
