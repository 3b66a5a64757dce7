package net.ixletro.android.tasker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import java.util.List;

/**
 * Tells its handler when the cells around change, by cell info on newer systems and by cell
 * location on older ones.
 */
public final class PhoneStateListenerCommon extends PhoneStateListener {

	private final boolean newApi;
	private Handler handler;

	private PhoneStateListenerCommon(boolean newApi) {
		super();
		this.newApi = newApi;
	}

	// cell info (API 17) is wanted where the device has telephony
	public static boolean wantAndHaveNewAPI(Context context) {
		return android.os.Build.VERSION.SDK_INT >= 17 &&
				context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	public static PhoneStateListenerCommon getInstance(Context context) {
		return new PhoneStateListenerCommon(wantAndHaveNewAPI(context));
	}

	public static boolean isNewInstance(PhoneStateListenerCommon listener) {
		return listener.newApi;
	}

	public final void setHandler(Handler handler) {
		this.handler = handler;
	}

	private void notifyChange() {
		if (handler != null)
			handler.sendEmptyMessage(0);
	}

	@Override
	public final void onCellInfoChanged(List<CellInfo> cellInfo) {
		notifyChange();
	}

	@Override
	public final void onCellLocationChanged(CellLocation location) {
		notifyChange();
	}

	@Override
	public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
		notifyChange();
	}
}
