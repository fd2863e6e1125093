/*
 * Base class for fragments that gives subclasses the hosting activity's progress indicator and
 * error handling and the application's managers. Every lookup goes through getActivity(), so while
 * the fragment is detached the manager getters return null and the progress and error calls do
 * nothing. It also reports its start and stop to New Relic's application state monitor and
 * implements the New Relic tracing interface with an empty hook.
 */
package com.valrofen.android;

import android.support.v4.app.Fragment;

import com.valrofen.android.managers.category.EMSCategoryManager;
import com.valrofen.android.managers.favorites.EMSFavoritesManager;
import com.valrofen.android.managers.http.EMSHttpManager;
import com.valrofen.android.managers.retail.EMSRetailManager;
import com.valrofen.android.managers.store.EMSStoreManager;
import com.valrofen.android.managers.utils.EMSViewManager;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public class EMSBaseFragment extends Fragment implements TraceFieldInterface {
    protected EMPBaseActivity getBaseActivity() {
        // Null when detached; a host that is not an EMPBaseActivity causes a ClassCastException.
        return (EMPBaseActivity) getActivity();
    }

    /**
     * Only a NullPointerException is caught, so other failures from the activity still propagate.
     */
    protected void showActivityProgress(boolean isEnabled) {
        try {
            ((EMPBaseActivity) getActivity()).showActivityProgress(isEnabled);
        } catch (NullPointerException ex) {
            // Fragment is no longer attached to an activity
        }
    }

    protected void clearActivityProgress() {
        try {
            ((EMPBaseActivity) getActivity()).clearActivityProgress();
        } catch (NullPointerException ex) {
            // Fragment is no longer attached to an activity
        }
    }

    /**
     * Each getter returns null while detached; when attached it calls the application getter,
     * which creates the manager if it does not yet exist.
     */
    protected EMSViewManager getViewManager() {
        EMPApplication app = getApp();
        return app == null ? null : app.getViewManager();
    }

    protected EMSRetailManager getRetailManager() {
        EMPApplication app = getApp();
        return app == null ? null : app.getRetailManager();
    }

    protected EMSStoreManager getStoreManager() {
        EMPApplication app = getApp();
        return app == null ? null : app.getStoreManager();
    }

    protected EMSCategoryManager getCategoryManager() {
        EMPApplication app = getApp();
        return app == null ? null : app.getCategoryManager();
    }

    protected EMSFavoritesManager getFavoritesManager() {
        EMPApplication app = getApp();
        return app == null ? null : app.getFavoritesManager();
    }

    protected EMSHttpManager getHttpManager() {
        EMPApplication app = getApp();
        return app == null ? null : app.getHttpManager();
    }

    /**
     * The cast assumes the process's Application is an EMPApplication.
     */
    private EMPApplication getApp() {
        return getActivity() != null && getActivity().getApplication() != null
                ? (EMPApplication) getActivity().getApplication() : null;
    }

    protected void handleException(Exception e) {
        // Detached fragments drop the exception without reporting it.
        if (getBaseActivity() != null) {
            getBaseActivity().handleException(e);
        }
    }

    // Tracing hook required by TraceFieldInterface
    @Override
    public void _nr_setTrace(Trace trace) {
    }

    @Override
    public void onStart() {
        super.onStart();

        // The monitor records a fragment start as an activity start; onStop below makes the
        // matching stopped call.
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();

        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
