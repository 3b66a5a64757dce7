package net.ixletro.android.tasker;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

/**
 * Reports notifications (461), view clicks (462) and new windows (463) to MonitorService, with the
 * event's package, class and first text; a new window tells MonitorService the app in front.
 */
public class MyAccessibilityService extends AccessibilityService {

	// true when the user has enabled this service in the accessibility settings
	public static boolean isRunning(Context context) {
		String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
		String me = new ComponentName(context, MyAccessibilityService.class).flattenToString();
		if (enabled != null)
			for (String service : enabled.split(":"))
				if (service.equalsIgnoreCase(me))
					return true;
		return false;
	}

	// sends the user to the accessibility settings, where the service is switched on
	public static void enableAccessibility(Activity activity) {
		activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		int code;
		switch (event.getEventType()) {
		case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
			code = 461;
			break;
		case AccessibilityEvent.TYPE_VIEW_CLICKED:
			code = 462;
			break;
		case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
			code = 463;
			break;
		default:
			return;
		}
		Intent intent = new Intent(this, MonitorService.class).setAction(EventSpecs.getSpec(code).getSummary());
		intent.putExtra("pkg", String.valueOf(event.getPackageName()));
		intent.putExtra("cls", String.valueOf(event.getClassName()));
		intent.putExtra("title", event.getText().isEmpty() ? "" : String.valueOf(event.getText().get(0)));
		MonitorService.dispatchIntent(this, intent, -1);
	}

	// nothing runs that could be interrupted
	@Override
	public void onInterrupt() {
	}
}
