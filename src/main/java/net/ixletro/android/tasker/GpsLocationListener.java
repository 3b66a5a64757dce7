/*
 * Handles each GPS fix by re-stamping it with the local clock and counting consecutive fixes
 * judged no better than the service's previous one. After two such fixes in a row it asks the
 * service to update its location listeners. Every fix, better or not, is then saved, published to
 * variables and stored as the service's last location before the work thread is woken.
 */
package net.ixletro.android.tasker;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

final class GpsLocationListener implements LocationListener
{
	final ExecuteService service;
	GpsLocationListener (ExecuteService eservice)
	{ service = eservice; }

	@Override
	public final void onLocationChanged(Location location)
	{
		TaskerLog.logInfo ("E", "fix: GPS: " + LocationTask.fixToString(location) + " acc " + location.getAccuracy() + " alt " + location.getAltitude() + " spd " + location.getSpeed());

    // keep the difference to the local clock as the time offset, then stamp the fix with the local time
	long now = System.currentTimeMillis();
    VariableStore.setTimeOffset(now - location.getTime());

	location.setTime(now);

	// The comparison uses the previous fix, because lastLocation is only replaced at the end of
	// this method.
	boolean noBetterFix = LocationTask.isNoBetterFix (service.lastLocation, location);
	if (noBetterFix)
	{
		service.failureCount++;
        TaskerLog.logInfo("E","acc worse, count " + service.failureCount);
		// Greater than 1 means the first worse fix only logs and the second one in a row triggers
		// the update; any better fix resets the count to 0.
		if (service.failureCount > 1)
			service.updateLocationListeners (true, false, !service.active, true);
	}
	else
		service.failureCount = 0;

	LocationTask.saveLastGpsFix(service,location);
	VariableStore.updateGpsFix(service);
	service.lastLocation = location;
        service.kickWorkThread();
	}

    @Override
    final public void onProviderDisabled(String provider) {}
    @Override
    final public void onProviderEnabled(String provider) {}
    @Override
    final public void onStatusChanged(String provider, int status, Bundle extras) {}
}
