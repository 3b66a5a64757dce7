/*
 * Receives network location fixes for ExecuteService. Each fix is logged, the service's listener
 * registration is updated, the fix is saved and published to variables, and the work thread is
 * woken. Provider enable, disable and status callbacks do nothing.
 */
package net.ixletro.android.tasker;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

final class LocationUpdateListener implements LocationListener {
	final ExecuteService service;

	LocationUpdateListener(ExecuteService service) {
		this.service = service;
	}

	@Override
	public void onLocationChanged(Location location) {
		TaskerLog.logInfo("E", "FIX: net: " + LocationTask.fixToString(location) + " acc " + location.getAccuracy());
		this.service.updateLocationListeners(false, true, !this.service.active, true);
		LocationTask.saveLastNetFix(this.service, location);
		VariableStore.updateNetworkFix(this.service);
		// The work thread is woken last, so it already sees the saved fix and the updated
		// variables.
		this.service.kickWorkThread();
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
