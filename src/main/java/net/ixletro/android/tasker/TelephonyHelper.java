/*
 * Wraps the system TelephonyManager, obtained through ServiceLocator, so that a missing service or
 * a SecurityException gives an empty list or null instead of failing. getCellId turns each kind of
 * cell object into a text id, treating WCDMA and LTE cells and GSM neighbours as GSM.
 * getCellSignal gives dBm, with 0 when the signal is unknown. getTelephonyService reaches the
 * non-public getITelephony method by reflection.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Cells seen by the phone and their ids ("GSM:lac.cid", "CDMA:sid.nid.bid", as MonitorService
 * records them) and signal in dBm, and the phone's internal telephony service.
 */
public final class TelephonyHelper {

	private static final String TAG = "TelephonyHelper";

	/**
	 * Marks a field the platform could not report; an id with it, or with a negative part, is
	 * dropped as null.
	 */
	private static final int UNKNOWN = Integer.MAX_VALUE;

	private static TelephonyManager getManager(Context context) {
		return (TelephonyManager) ServiceLocator.getService(context, Context.TELEPHONY_SERVICE, TAG, "tm");
	}

	public static ITelephony getTelephonyService(Context context) {
		TelephonyManager tm = getManager(context);
		if (tm == null)
			return null;
		try {
			// getITelephony is not public, so it is looked up by reflection and made accessible;
			// any failure is logged and gives null.
			Method m = TelephonyManager.class.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			return (ITelephony) m.invoke(tm);
		} catch (Exception e) {
			TaskerLog.logWarn(TAG, "getTelephonyService: " + e.toString());
			return null;
		}
	}

	public static List getAllCellInfo(Context context) {
		TelephonyManager tm = getManager(context);
		List infos = null;
		try {
			if (tm != null)
				infos = tm.getAllCellInfo();
		} catch (SecurityException e) {
			TaskerLog.logWarn(TAG, "getAllCellInfo: " + e.getMessage());
		}
		// No manager, a SecurityException or a null result all give an empty list, so callers can
		// iterate without a check.
		return (infos == null) ? new ArrayList() : infos;
	}

	public static Object getCellLocation(Context context) {
		TelephonyManager tm = getManager(context);
		try {
			return (tm == null) ? null : tm.getCellLocation();
		} catch (SecurityException e) {
			TaskerLog.logWarn(TAG, "getCellLocation: " + e.getMessage());
			return null;
		}
	}

	private static String gsmId(int lac, int cid) {
		// E.g. lac 4100 and cid 22051 give "GSM:4100.22051", while lac -1 gives null.
		if ((lac == UNKNOWN) || (cid == UNKNOWN) || (lac < 0) || (cid < 0))
			return null;
		return "GSM:" + lac + "." + cid;
	}

	private static String cdmaId(int sid, int nid, int bid) {
		if ((sid == UNKNOWN) || (nid == UNKNOWN) || (bid == UNKNOWN) || (sid < 0) || (nid < 0) || (bid < 0))
			return null;
		return "CDMA:" + sid + "." + nid + "." + bid;
	}

	// a CellInfo, a GsmCellLocation or CdmaCellLocation, or a NeighboringCellInfo; null when unknown
	public static String getCellId(Object cell) {
		if (cell instanceof CellInfoGsm) {
			CellIdentityGsm id = ((CellInfoGsm) cell).getCellIdentity();
			return gsmId(id.getLac(), id.getCid());
		} else if (cell instanceof CellInfoWcdma) {
			CellIdentityWcdma id = ((CellInfoWcdma) cell).getCellIdentity();
			return gsmId(id.getLac(), id.getCid());
		} else if (cell instanceof CellInfoLte) {
			CellIdentityLte id = ((CellInfoLte) cell).getCellIdentity();
			// LTE's tracking area code and cell identity fill the lac and cid slots, so an LTE
			// cell is recorded as GSM:tac.ci.
			return gsmId(id.getTac(), id.getCi());
		} else if (cell instanceof CellInfoCdma) {
			CellIdentityCdma id = ((CellInfoCdma) cell).getCellIdentity();
			return cdmaId(id.getSystemId(), id.getNetworkId(), id.getBasestationId());
		} else if (cell instanceof GsmCellLocation) {
			GsmCellLocation loc = (GsmCellLocation) cell;
			return gsmId(loc.getLac(), loc.getCid());
		} else if (cell instanceof CdmaCellLocation) {
			CdmaCellLocation loc = (CdmaCellLocation) cell;
			return cdmaId(loc.getSystemId(), loc.getNetworkId(), loc.getBaseStationId());
		} else if (cell instanceof NeighboringCellInfo) {
			NeighboringCellInfo n = (NeighboringCellInfo) cell;
			return gsmId(n.getLac(), n.getCid());
		}
		return null;
	}

	public static int getCellSignal(Object cell) {
		if (cell instanceof CellInfoGsm)
			return ((CellInfoGsm) cell).getCellSignalStrength().getDbm();
		else if (cell instanceof CellInfoWcdma)
			return ((CellInfoWcdma) cell).getCellSignalStrength().getDbm();
		else if (cell instanceof CellInfoLte)
			return ((CellInfoLte) cell).getCellSignalStrength().getDbm();
		else if (cell instanceof CellInfoCdma)
			return ((CellInfoCdma) cell).getCellSignalStrength().getDbm();
		else if (cell instanceof NeighboringCellInfo) {
			// GSM neighbour rssi is in asu: dBm = 2 * asu - 113
			int asu = ((NeighboringCellInfo) cell).getRssi();
			// E.g. asu 20 gives 2 * 20 - 113 = -73 dBm; an unknown rssi gives 0, the same as an
			// unrecognised cell type.
			return (asu == NeighboringCellInfo.UNKNOWN_RSSI) ? 0 : (2 * asu - 113);
		}
		return 0;
	}
}
