/*
 * Attaches a headless fragment to an Activity and turns the fragment's lifecycle callbacks into
 * Lifecycle.Event values for the activity's LifecycleRegistry. injectIfNeededIn adds at most one
 * such fragment per fragment manager, found by a fixed tag. Each callback then calls dispatch,
 * which forwards the event only when the activity owns a LifecycleRegistry.
 */
package android.arch.lifecycle;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

/**
 * 无界面的 Fragment,用于向 Activity 分发生命周期事件
 */
public class ReportFragment extends Fragment {

    // 若 Activity 中尚未添加,则注入该 Fragment
    public static void injectIfNeededIn(Activity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        // The tag lookup stops repeated calls from adding a second fragment, which would report
        // every event twice.
        if (fragmentManager.findFragmentByTag("android.arch.lifecycle.LifecycleDispatcher.report_fragment_tag") == null) {
            fragmentManager.beginTransaction()
                    .add(new ReportFragment(), "android.arch.lifecycle.LifecycleDispatcher.report_fragment_tag")
                    .commit();
            // Runs the commit at once, so a later call's tag lookup already finds the fragment.
            fragmentManager.executePendingTransactions();
        }
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dispatchCreate(null);
        // ON_CREATE goes out from onActivityCreated, so it follows the activity's own onCreate.
        dispatch(Lifecycle.Event.ON_CREATE);
    }

    @Override public void onStart() {
        super.onStart();
        dispatchStart(null);
        dispatch(Lifecycle.Event.ON_START);
    }

    @Override public void onResume() {
        super.onResume();
        dispatchResume(null);
        dispatch(Lifecycle.Event.ON_RESUME);
    }

    @Override public void onPause() {
        super.onPause();
        dispatch(Lifecycle.Event.ON_PAUSE);
    }

    @Override public void onStop() {
        super.onStop();
        dispatch(Lifecycle.Event.ON_STOP);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        dispatch(Lifecycle.Event.ON_DESTROY);
    }

    /**
     * Each of these helpers calls its listener only when one is passed; a null listener is
     * skipped.
     */
    private void dispatchCreate(ActivityInitializationListener listener) {
        if (listener != null) {
            listener.onCreate();
        }
    }

    private void dispatchStart(ActivityInitializationListener listener) {
        if (listener != null) {
            listener.onStart();
        }
    }

    private void dispatchResume(ActivityInitializationListener listener) {
        if (listener != null) {
            listener.onResume();
        }
    }

    private void dispatch(Lifecycle.Event event) {
        Activity activity = getActivity();
        // Checked first and returned from, so an activity that also implements LifecycleOwner gets
        // the event once.
        if (activity instanceof LifecycleRegistryOwner) {
            ((LifecycleRegistryOwner) activity).getLifecycle().handleLifecycleEvent(event);
            return;
        }

        if (activity instanceof LifecycleOwner) {
            Lifecycle lifecycle = ((LifecycleOwner)activity).getLifecycle();
            // A Lifecycle that is not a LifecycleRegistry receives no event.
            if (lifecycle instanceof LifecycleRegistry) {
                ((LifecycleRegistry)lifecycle).handleLifecycleEvent(event);
            }
        }
    }

    interface ActivityInitializationListener {
        void onCreate();

        void onResume();

        void onStart();
    }
}
