/*
 * Runs the app's phone and messaging actions under Robolectric and checks what they hand to the
 * platform. It covers SMS sent through the shadowed SmsManager, activities started for compose and
 * call, and a contact lookup answered by a local content provider. Each test builds a one-off task
 * through TaskRuns and asserts that the run returned a result before it inspects the shadows.
 */
package net.ixletro.android.tasker;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.content.Intent;
import android.os.Binder;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhoneActionsJobTest {

	@Test
	public void smsIsSent() throws Exception {
		// the device's SMS service: one subscription, id 1
		ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class[] { ISms.class },
				(proxy, m, a) -> m.getName().equals("asBinder") ? new Binder() : m.getReturnType() == int.class ? (Object) 1 : m.getReturnType() == boolean.class ? (Object) false : null);
		ShadowServiceManager.addBinderService("isms", ISms.class, sms);
		assertNotNull(TaskRuns.run(TaskRuns.task(TaskRuns.action(41, "5551234", "hi there"))));
		ShadowSmsManager.TextSmsParams p = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("5551234", p.getDestinationAddress());
		assertEquals("hi there", p.getText());
		// a data SMS: the base64 payload of arg 2 to the port of arg 1, once per number
		assertNotNull(TaskRuns.run(TaskRuns.task(TaskRuns.action(42, "5551234,5556789", 8080, "aGk="))));
		ShadowSmsManager.DataMessageParams d = shadowOf(SmsManager.getDefault()).getLastSentDataMessageParams();
		assertEquals("5556789", d.getDestinationAddress());
		assertEquals(8080, d.getDestinationPort());
		assertEquals("hi", new String(d.getData()));
	}

	// compose: to a number the messaging app opens on it; an MMS without one is shared with subject and text
	@Test
	public void composeOpensMessagingOnTheNumberOrSharesTheMms() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertNotNull(TaskRuns.run(TaskRuns.task(TaskRuns.action(250, "555 1234", "see you"))));
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, i.getAction());
		// The URI keeps the space percent-encoded, so it is turned back into a space before
		// comparing.
		assertEquals("smsto:555 1234", i.getData().toString().replace("%20", " "));
		// With an empty number there is no SENDTO; instead a SEND carries the subject and the text
		// as extras.
		assertNotNull(TaskRuns.run(TaskRuns.task(TaskRuns.action(111, "", "Plans", "see you", ""))));
		i = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, i.getAction());
		assertEquals("Plans", i.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("see you", i.getStringExtra(Intent.EXTRA_TEXT));
	}

	// call: off only dials, on places the call; the number is encoded so '#' reaches the dialer
	@Test
	public void callDialsOrCalls() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertNotNull(TaskRuns.run(TaskRuns.task(TaskRuns.action(90, "*100#", false))));
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// getSchemeSpecificPart decodes the URI, so '*' and '#' come back as they were typed.
		assertEquals("*100#", dial.getData().getSchemeSpecificPart());
		// Clearing leaves the second run with only its own broadcasts and started services.
		shadowOf(app).clearBroadcastIntents();
		shadowOf(app).clearStartedServices();
		assertNotNull(TaskRuns.run(TaskRuns.task(TaskRuns.action(90, "5551234", true))));
		assertEquals(Intent.ACTION_CALL, shadowOf(app).getNextStartedActivity().getAction());
	}

	// the device's contacts: one person, found by number
	public static class Contacts extends TaskRuns.QueryProvider {
		/**
		 * Adds a row only when the query is not a phone lookup or when it looks up 5551234; any
		 * other number gets an empty cursor. The row holds a single value, 7 when the first column
		 * asked for is _id and the name otherwise, so it fits a one-column projection.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			if (!uri.getPath().contains("phone_lookup") || uri.getLastPathSegment().equals("5551234"))
				c.addRow(new Object[] { projection[0].equals("_id") ? (Object) 7 : "Ann Lee" });
			return c;
		}
	}

	@Test
	public void contactNameIsLookedUpByNumber() throws Exception {
		// Registers the provider under the contacts authority, so the action's contact queries
		// reach it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		assertNotNull(TaskRuns.run(TaskRuns.task(TaskRuns.action(346, 4, "5551234", "%Cname"))));
		assertEquals("Ann Lee", TaskRuns.global("%Cname"));
	}
}
