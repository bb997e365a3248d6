package android.arch.lifecycle;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

/**
 * 无界面的 Fragment,用于向 Activity 分发生命周期事件
 */
public class k_2 extends Fragment {

    // 若 Activity 中尚未添加,则注入该 Fragment
    public static void e(Activity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        // The tag check keeps one dispatcher per activity.
        if (fragmentManager.findFragmentByTag("android.arch.lifecycle.LifecycleDispatcher.report_fragment_tag") == null) {
            fragmentManager.beginTransaction()
                    .add(new k_2(), "android.arch.lifecycle.LifecycleDispatcher.report_fragment_tag")
                    .commit();
            // This makes the add take effect now, so an immediate second call finds the tag.
            fragmentManager.executePendingTransactions();
        }
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        b(null);
        a(Lifecycle.Event.ON_CREATE);
    }

    @Override public void onStart() {
        super.onStart();
        d(null);
        a(Lifecycle.Event.ON_START);
    }

    @Override public void onResume() {
        super.onResume();
        c(null);
        a(Lifecycle.Event.ON_RESUME);
    }

    @Override public void onPause() {
        super.onPause();
        a(Lifecycle.Event.ON_PAUSE);
    }

    @Override public void onStop() {
        super.onStop();
        a(Lifecycle.Event.ON_STOP);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        a(Lifecycle.Event.ON_DESTROY);
    }

    private void b(a_2 listener) {
        if (listener != null) {
            listener.a();
        }
    }

    private void d(a_2 listener) {
        if (listener != null) {
            listener.c();
        }
    }

    private void c(a_2 listener) {
        if (listener != null) {
            listener.b();
        }
    }

    private void a(Lifecycle.Event event) {
        Activity activity = getActivity();
        // A registry owner gets the event and returns, so it is never sent twice. Other activities
        // get it only if their lifecycle is a LifecycleRegistry.
        if (activity instanceof LifecycleRegistryOwner) {
            ((LifecycleRegistryOwner) activity).getLifecycle().handleLifecycleEvent(event);
            return;
        }

        if (activity instanceof LifecycleOwner) {
            Lifecycle lifecycle = ((LifecycleOwner)activity).getLifecycle();
            if (lifecycle instanceof LifecycleRegistry) {
                ((LifecycleRegistry)lifecycle).handleLifecycleEvent(event);
            }
        }
    }

    interface a_2 {
        void a();

        void b();

        void c();
    }
}
