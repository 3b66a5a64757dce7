package net.ixletro.android.tasker;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.widget.TextView;

/**
 * Shows a profile's properties; its timer text is refreshed through ProfileTimerHandler from the
 * timer of the profile's entry task. The profile id comes as the "pid" extra.
 */
public class ProfileProperties extends Activity {
	TextView timerText;
	private final ProfileTimerHandler timerHandler = new ProfileTimerHandler(this);

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.profile_properties);
		timerText = (TextView) findViewById(R.id.profile_timer);
		DataStore data = DataStore.getInstance(this);
		TaskerProfile profile = data.getProfile(getIntent().getIntExtra("pid", -1));
		Task task = (profile == null) ? null : data.getTaskOfProfile(profile, 0);
		if (task != null && task.hasTimer()) {
			Message msg = timerHandler.obtainMessage(0);
			msg.getData().putBundle("timer", task.getTimer().toBundle(0).toBundle());
			timerHandler.sendMessage(msg);
		}
	}
}
