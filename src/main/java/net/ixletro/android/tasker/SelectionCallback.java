package net.ixletro.android.tasker;

/**
 * Callbacks of the project bar: a result, a tap, an existence check and a long press on a project
 * index.
 */
public interface SelectionCallback {
    void onResult(int code);
    void onSelected(int code);
    boolean onCheck(int code);
    void onRequest(int code);
}
