package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * Puts the scene picked in KidConfig's list into its start scene field (arg 3).
 */
final class StartSceneSelectListener extends Handler {

	final KidConfig config;

	StartSceneSelectListener(KidConfig kidConfig) {
		config = kidConfig;
	}

	@Override
	public final void handleMessage(Message msg) {
		String name = msg.getData().getString("text");
		if (name != null)
			FileUtil.setText(config.argEdits[3], name);
	}
}
