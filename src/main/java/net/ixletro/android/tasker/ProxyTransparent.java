package net.ixletro.android.tasker;

import android.app.Activity;
import android.os.Bundle;

/**
 * Transparent activity that ExecuteService starts for a JavaScript action whose script shows
 * dialogs, which need an activity. The action comes packed in the aci extra, the task's local
 * variables in lvars and its priority in pri; ProxyJsiHandler hears how the script ended, and
 * the exit state and variables go back to the waiting task.
 */
public final class ProxyTransparent extends Activity {
	private static final String TAG = "ProxyTransparent";

	JsInterpreter jsi = null;
	private boolean exited = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle packed = getIntent().getBundleExtra("aci");
		if (packed == null) {
			exit("noAction", ProxyState.Error, null);
			return;
		}
		TaskAction action = new TaskAction(new PackedData(packed));
		Bundle localVars = getIntent().getBundleExtra("lvars");
		String script = JsInterpreter.getScriptFromAction(this, action, localVars);
		if (script == null) {
			exit("noScript", ProxyState.Error, null);
			return;
		}
		jsi = JsInterpreter.runPureScript(this, 1000 * action.getIntArg(3).getValue(), new ProxyJsiHandler(this),
				getIntent().getIntExtra("pri", 0), action.getBoolArg(2).isTrue(),
				script, action.getStringArg(1).getValue(), localVars == null ? new Bundle() : localVars, null);
		if (jsi == null)
			exit("jsiStart", ProxyState.Error, null);
	}

	@Override
	public void onBackPressed() {
		exit("back", ProxyState.Cancelled, null);
	}

	@Override
	public void onDestroy() {
		// the task must not wait on a proxy that is gone
		exit("destroy", ProxyState.Cancelled, null);
		super.onDestroy();
	}

	static void exitProxy(ProxyTransparent proxy, String reason, ProxyState state, Bundle vars) {
		proxy.exit(reason, state, vars);
	}

	// only the first exit counts: it stops the script, answers the task and closes
	private void exit(String reason, ProxyState state, Bundle vars) {
		if (!exited) {
			exited = true;
			TaskerLog.logInfo(TAG, "exit: " + reason + ": " + state);
			if (jsi != null)
				jsi._stop();
			ExecuteService.signalProxyExit(state, vars);
			finish();
		}
	}
}
