/*
 * Runs once a NumberPicker scroll has settled, fires one ValueSelected event with the pre-scroll
 * and last values when they differ, then resets valueBeforeScroll to Integer.MIN_VALUE so direct
 * events resume.
 */
package net.ixletro.android.tasker;

final class ScrollSettleTask implements Runnable {

    final ScrollStateListener scrollListener;

    ScrollSettleTask(ScrollStateListener scrollStateListener) {
        this.scrollListener = scrollStateListener;
    }

    @Override
    public final void run() {
        if (scrollListener.owner.valueBeforeScroll != scrollListener.owner.pendingValue) {
            scrollListener.owner.fireSimpleEvent(scrollListener.listener, EventType.ValueSelected, new NameValuePair("%old_val", scrollListener.owner.valueBeforeScroll), new NameValuePair("%new_val", scrollListener.owner.pendingValue));
        }
        scrollListener.owner.valueBeforeScroll = Integer.MIN_VALUE;
    }
}
