package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;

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

    // an inflated layout gets the padding of the dialogs whose layout is built in code
    protected final void initViews(View view) {
        applyPadding(view, 20);
    }

    protected final void applyPadding(View layout, int dp) {
        int px = (int) (dp * getActivity().getResources().getDisplayMetrics().density);
        layout.setPadding(px, px, px, px);
    }

    public final void showFragment(Activity activity, String tag) {
        show(activity.getFragmentManager(), tag);
    }
}
