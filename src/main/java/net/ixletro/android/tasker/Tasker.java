package net.ixletro.android.tasker;

import android.app.Activity;
import android.os.Bundle;

/**
 * Entry screen that hands over to Main once started, through TaskerStartListener.
 */
public class Tasker extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new TaskerStartListener(this).onStart();
    }
}
