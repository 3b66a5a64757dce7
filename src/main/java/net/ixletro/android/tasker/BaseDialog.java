package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Handler;
import android.widget.AbsListView;
import android.widget.LinearLayout;

/**
 * Base of the app's dialogs: results go to a handler, options live in the fragment arguments.
 */
public class BaseDialog extends DialogFragment {
    Handler handler;
    AbsListView list;

    public BaseDialog() {
    }

    public BaseDialog(Handler handler) {
        this.handler = handler;
    }

    // the handler is not in the arguments, so the instance is kept across re-creation
    protected final void prepareDialog() {
        setRetainInstance(true);
    }

    protected final void registerList(AbsListView list) {
        this.list = list;
    }

    protected final void applyPadding(LinearLayout layout, int dp) {
        int px = (int) (dp * getActivity().getResources().getDisplayMetrics().density);
        layout.setPadding(px, px, px, px);
    }

    public final void showFragment(Activity activity, String tag) {
        show(activity.getFragmentManager(), tag);
    }
}
