/*
 * Activity that relays speech recognition. onCreate launches the RECOGNIZE_SPEECH intent with its
 * own extras, and onActivityResult forwards any result extras to ExecuteService under a fixed
 * action, then finishes. The service is started whatever the request and result codes are,
 * including when the user cancels.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

public class VoiceProxy extends Activity {
	public static Intent createRecognizeIntent () {
		return new Intent ("android.speech.action.RECOGNIZE_SPEECH");
	}


	@Override
	protected void onActivityResult (int request, int result, Intent intent) {

		TaskerLog.logInfo ("VoiceProxy", "oar: req " + request + " res: " + result);

			Intent proxyIntent = new Intent ("net.ixletro.android.tasker.RECCY");

			// An explicit component makes the service intent target this package's ExecuteService
			// directly.
			proxyIntent.setComponent (new ComponentName (getPackageName (), ExecuteService.class.getName ()));

			if (intent != null && intent.getExtras () != null)
				proxyIntent.putExtras (intent.getExtras ());

			startService (proxyIntent);

		finish ();
	}

	@Override public void onCreate (Bundle icicle) {
		super.onCreate (icicle);

		// After a restart, the saved instance bundle supplies the extras; on first launch they
		// come from the launching intent.
		Bundle extras = icicle;
		if (icicle == null) {
			Intent intent = getIntent ();
			extras = intent.getExtras ();
		}

		Intent recIntent = createRecognizeIntent ();
		recIntent.putExtras (extras);

		// Uses request code 0; the result comes back through onActivityResult.
		startActivityForResult (recIntent, 0);
	}

}
