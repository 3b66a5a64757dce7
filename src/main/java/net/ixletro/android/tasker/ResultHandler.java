/*
 * Handler that either finishes KidConfig with a saved result or fills in a package name, chosen by
 * the message code.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

final class ResultHandler extends Handler {

    final KidConfig config;
    final KidData first;
    final KidData second;

    ResultHandler(KidConfig kidConfig, KidData kidData, KidData secondData) {
        config = kidConfig;
        first = kidData;
        second = secondData;
    }

    @Override
    public final void handleMessage(Message msg) {
	// Code 0 saves first and closes the screen; any other code copies second's package name into
	// the first argument edit.
	if (msg.what == 0)
	{
	    config.setSavedResult(first);
	    config.finish();
	} else
	{
	    FileUtil.setText(config.argEdits[0], second.getPackageName());
	}
    }
}
