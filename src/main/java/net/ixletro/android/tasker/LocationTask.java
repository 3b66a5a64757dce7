/*
 * A location condition holds a centre point, a radius in metres and provider bit flags. serialize
 * and the PackedData constructor convert it to and from a named record, storing radius and flags
 * only when they differ from their defaults. updateInRange feeds each new fix into the active flag
 * with hysteresis and reports whether the flag flipped. Static helpers read the last known fix
 * from the LocationManager. When there is none, they fall back to a newline-separated record that
 * saveLastGpsFix and saveLastNetFix keep in state preferences. They also convert coordinates
 * between strings, arrays and LatLng.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

public class LocationTask extends ContextBase implements ActionSerializable {
	public static final String NAME = "Loc";

	/**
	 * Used as the field default. serialize omits it when unchanged, and the PackedData constructor
	 * restores it when "rad" is absent.
	 */
	private static final float RadiusDefault = 150f;
	/**
	 * Provider bit flags: bit 1 is GPS and bit 2 is network, so PRV_BOTH is 3 and is the default.
	 * Calling setGpsEnabled(false) on 3 gives 3 & ~1 = 2.
	 */
	private static final int PRV_GPS     = 1;
	private static final int PRV_NETWORK = 2;
	private static final int PRV_BOTH    = 3;
		
	private double latitude,longitude;
	private float radius = RadiusDefault;
	private int providerFlags = PRV_BOTH;

	public LocationTask() { super(3); }
	
	public final static Location getLastFix(final Context c, final String prv) {
		Location l = null;
		// When no LocationManager is returned, the method yields null.
		LocationManager lm = (LocationManager)ServiceLocator.getService(c,"location","TaskerContext","getLastFix");
		if (lm != null) {
			l = lm.getLastKnownLocation(prv);
			// With no live last-known location, only "gps" and "network" fall back to a stored
			// record, read under the same key their save method writes.
			if (l == null) {
				if (prv.equals("gps")) {
					final String saved = FileUtil.getStatePreferences(c).getString("lastGPSFix", null);
					if (saved != null)
						l = parseLastFix(saved);
				}
				else if (prv.equals("network")) {
					final String saved = FileUtil.getStatePreferences(c).getString("lastNetFix", null);
					if (saved != null)
						l = parseLastFix(saved);
				}
				else
					TaskerLog.logWarn("TaskerContext", "getLastFix: unknown provider: " + prv);
			}
		}
		return l;
	}
	
	/**
	 * Accepts either four fields (latitude, longitude, accuracy, provider) or seven, where time,
	 * speed and altitude follow. Any other count, or a number that fails to parse, logs an error
	 * and returns null.
	 */
	public static Location parseLastFix(final String saved) {
		// fixToRecord ends every field with a separator, so trimming first stops the trailing
		// newline from counting. For example, "1.0\n2.0\n5.0\ngps\n100\n0.0\n0.0\n" yields exactly
		// seven fields.
		final String saved2 = saved.trim();
		final String[] fields = saved2.split("\n");
		if (fields.length == 4 || fields.length == 7) {
			try {
				Location l = new Location(fields[3]);
				
				l.setLatitude(Double.parseDouble(fields[0]));
				l.setLongitude(Double.parseDouble(fields[1]));
				l.setAccuracy(Float.parseFloat(fields[2]));
				if (fields.length == 7) {
					l.setTime(Long.parseLong(fields[4]));
					l.setSpeed(Float.parseFloat(fields[5]));
					l.setAltitude(Double.parseDouble(fields[6]));
				}
				return l;
			} catch (NumberFormatException nfe) {
				TaskerLog.logError("TaskerContext", "restoreLastFixes: nfe: " + saved2);
				return null;
			}				
		} else {
			TaskerLog.logError("TaskerContext", "restoreLastFixes: invalid record length " + fields.length + ": " + saved2);
			return null;
		}
	}

	public final static void saveLastGpsFix(final Context c, final Location l) {
		saveFix(c, "lastGPSFix", l);
	}
	public final static void saveLastNetFix(final Context c, final Location l) {
		saveFix(c, "lastNetFix", l);
	}

	private static void saveFix(final Context c, final String name, final Location l) {
		// commit writes synchronously, so the record is stored by the time this returns.
		FileUtil.getStatePreferences(c).edit().putString(name, fixToRecord(l)).commit();
	}

	/**
	 * Always writes seven fields, in the order parseLastFix reads them, each followed by a
	 * newline.
	 */
	public static String fixToRecord(final Location l) {
		final String sep = "\n";
		return l.getLatitude() + sep + l.getLongitude() + sep + l.getAccuracy() + sep + l.getProvider() + sep + l.getTime() + sep + l.getSpeed() + sep + l.getAltitude() + sep;
	}

	public final static LatLng newLatLng(final double lat, final double lng) {
		return new LatLng(lat,lng);
	}
	public final static LatLng parseLatLng(final String s) {
		final double[] d = parseCoordinates(s);
		if (d == null)
			return null;
		else
			return LocationTask.newLatLng(d[0],d[1]);
	}
	public final static double[] latLngToArray(final LatLng ll) {
		return new double[]{ll.latitude,ll.longitude};
	}
	/**
	 * All whitespace is removed first, so "1.5, 2" gives {1.5, 2.0} and blank input gives {0,0}.
	 * Anything other than exactly two parsable comma-separated numbers, such as "1,2,3", gives
	 * null.
	 */
	public final static double[] parseCoordinates(final String s) {
		final String stripped = s.replaceAll("\\s", "");
		if (TextUtils.isEmpty(stripped))
			return new double[]{0,0};
		else {
			final String[] fields = stripped.split(",");
			if (fields.length == 2) {
				final Double lat = FileUtil.parseDoubleOrNull(fields[0]);
				final Double lng = FileUtil.parseDoubleOrNull(fields[1]);
				if (lat != null && lng != null) 
					return new double[]{lat,lng};
			}
			return null;
		}
	}
	public final static String fixToString(final Location l) {
		// A null fix renders as "0,0", which parseCoordinates reads back as {0,0}.
		return (l == null) ? "0,0" : (l.getLatitude() + "," + l.getLongitude());
	}
	public final static String latLngToString(final LatLng ll) {
		return ll.latitude + "," + ll.longitude;
	}

	/**
	 * Inverse of serialize. Absent "rad" and "prv" fall back to the same defaults that serialize
	 * leaves out, and loadFrom reads what saveTo added.
	 */
	public LocationTask(PackedData pd) {
		super(3);
		pd.checkName(NAME);
		latitude  = pd.getDouble("lat");
		longitude = pd.getDouble("long");
		radius = pd.getFloat("rad",RadiusDefault);
		providerFlags = pd.getInt("prv",PRV_BOTH);
		loadFrom(pd);
	}
	public static final int getVersion() { return 1; }

	public final static String getTypeName() { return NAME; }

	@Override
	protected final AccessLevel getDefaultPrivacy() { return AccessLevel.Private; }

	/**
	 * Copies by a serialize round trip, so a field that serialize and the PackedData constructor
	 * don't carry is not copied.
	 */
	public final LocationTask copy() { return new LocationTask(serialize(0)); }

	public final void setLatitude(double lat) { latitude = lat; }
	public final void setLongitude(double lng) { longitude = lng; }
	public final double getLatitude() { return latitude; }
	public final double getLongitude() { return longitude; }
	public final float getRadius() { return radius; }
	public final void setRadius(float r) { radius = r; }

	/**
	 * Toggles one provider bit and leaves the other alone. Clearing both bits makes isEnabled
	 * false.
	 */
	public final void setNetworkEnabled(boolean e) {
		if (e)
			providerFlags |= PRV_NETWORK;
		else
			providerFlags &= ~PRV_NETWORK;
	}
	public final void setGpsEnabled(boolean e) {
		if (e)
			providerFlags |= PRV_GPS;
		else
			providerFlags &= ~PRV_GPS;
	}

	public final boolean isNetworkEnabled() { return ((providerFlags & PRV_NETWORK) > 0); }
	public final boolean isGpsEnabled() { return ((providerFlags & PRV_GPS) > 0); }
	public final boolean isEnabled() { return isGpsEnabled() ||	isNetworkEnabled(); }

	/**
	 * A provider counts as usable only when it exists on the device and is switched on.
	 */
	public final static boolean isProviderUsable(LocationManager lm, String prv) { return (lm.getAllProviders().contains(prv) && lm.isProviderEnabled(prv)); }

	@Override
	public final PackedData serialize(int version) {
		PackedData pd = new PackedData(NAME,getVersion());
		pd.putDouble("lat",latitude);
		pd.putDouble("long",longitude);
		if (radius != RadiusDefault)
			pd.putFloat("rad",radius);
		if (providerFlags != PRV_BOTH)
			pd.putInt("prv",providerFlags);
		saveTo(pd);
		return pd;
	}

	@Override
	public final ContextBase getParent() { return copy(); }

	/**
	 * Returns true when the current best fix is under ten seconds old and the candidate's accuracy
	 * radius is no smaller. candidate is dereferenced only when best is non-null.
	 */
	public static final boolean isNoBetterFix(final Location best, final Location candidate) {
		if (best != null && candidate.getAccuracy() >= best.getAccuracy() && ((System.currentTimeMillis() - best.getTime()) < 10*1000)) 
			return true;
		else
			return false;
	}

	@Override
	public int compareTo(final Object object) {
		int result = 0;
		ContextBase v = (ContextBase)object;
		if (v.getClass() != LocationTask.class) {
			;
		} else if (v.hasConnectionName()) {
			if (hasConnectionName())
				result = getConnectionName().compareToIgnoreCase(v.getConnectionName());
			else
				result = -1;
		} else {
			if (hasConnectionName())
				result = 1;
			else {
				final LocationTask v2 = (LocationTask)v;
				final Float a = new Float(v2.radius);
				final Float b = new Float(radius);
				result = a.compareTo(b);
			}
		}
		return result;
	}

	@Override
	public final String getDisplayName(Resources res) { return latitude + " / " + longitude + " / " + radius + "m"; }

	/**
	 * Updates active from one fix and returns true only when the value changed. The fix's accuracy
	 * is weighted by metricM. While in range, distance minus weighted accuracy must stay within
	 * radius. While out of range, distance plus weighted accuracy must fit inside it.
	 */
	public final boolean updateInRange(final double lat, final double lng, final float accuracyM, final String prv, final boolean netGps) {
		final boolean currentState = active;
		
		float distance[] = new float[1];
		Location.distanceBetween(latitude,longitude,lat,lng,distance);
		
		// True only when this task allows GPS and the caller passes netGps. It makes a network fix
		// count 32 times its accuracy while in range.
		final boolean gpsFix = isGpsEnabled() && netGps; 
		float metricM,
		      metricB = 1.5f;

		// Example with radius 150, in range, a network fix, no gpsFix, distance 300 and accuracy
		// 100: 300 - 100 = 200 > 150, so the task leaves range. With gpsFix and accuracy 10: 300 -
		// 320 = -20, so it stays.
		if (active) {    // in range right now
			if (prv.equals("network")) {
				metricM = gpsFix ? 32f : 1f;
			} else {
				metricM = metricB;
			}
			// stay in range while the weighted accuracy circle still reaches the radius
			active = (distance[0] - (metricM * accuracyM)) <= radius;
			TaskerLog.logInfo("TaskerContext", "true->" + active + " D:" + (int)distance[0] + " A: " + (int)accuracyM + " M: " + metricM + " R: " + (int)radius);
		} else {
			// Out of range, a GPS fix at distance 100 with accuracy 40 gives 140 <= 150, so the
			// task enters range. Any other provider gets weight 0, so only its distance counts.
			if (prv.equals("gps")) {
				metricM = 1f;
			} else {
				metricM = 0f;
			}
			// enter range only when the weighted accuracy circle lies within the radius
			active = (distance[0] + (metricM * accuracyM)) <= radius;
			TaskerLog.logInfo("TaskerContext", "false->" + active + " D:" + (int)distance[0] + " A: " + (int)accuracyM + " M: " + metricM + " R: " + (int)radius);
		}
		
		return currentState != active;
	}
}
