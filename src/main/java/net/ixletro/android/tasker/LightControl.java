/*
 * Finds the LED lights exposed under /sys/class/leds and sets their brightness through a root
 * shell. A light counts only if its directory holds a brightness file; the names are listed once
 * and cached in lightNames. setBrightness checks the value against the light's max_brightness
 * before writing it with echo, and reports success as a boolean.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;

public final class LightControl {

    private static final String LIGHTS_PATH = "/sys/class/leds";

    /**
     * Null until getLightNames first runs; after that the cached array is returned without
     * rescanning, so lights added later are not seen.
     */
    public static String[] lightNames = null;

    public static final boolean hasLights(Context c) {
	// Each failed check is logged and returns false; true needs root, the directory and at least
	// one light.
	if (!RootCheck.isRooted(c)) {
	    TaskerLog.logInfo("Lights", "unavailable, no root");
	} else if (!(new File("/sys/class/leds")).isDirectory()) {
	    TaskerLog.logInfo("Lights", "unavailable, no directory /sys/class/leds");
	} else if (getLightNames().length == 0) {
	    TaskerLog.logInfo("Lights", "unavailable, no lights /sys/class/leds");
	} else {
	    return true;
	}
	return false;
    }

    public static final boolean hasLight(String s) {
	return FileUtil.indexOf(s, getLightNames()) != -1;
    }

    public static final boolean setBrightness(String lightName, int value) {
	boolean ret = true;
	File brightnessFile = getBrightnessFile(lightName);
	int maxBrightness = getMaxBrightness(lightName);
	// An unknown max (-1) falls back to 255, so with no max_brightness a value of 200 passes and
	// 300 is rejected.
	if (maxBrightness == -1) {
	    maxBrightness = 0xff;
	}
	if (value > maxBrightness) {
	    TaskerLog.logWarn("Lights", (new StringBuilder())
		    .append(lightName).append(": value to set ").append(value)
		    .append(" too high, max ").append(maxBrightness).toString());
	    return false;
	}
	TaskerLog.logInfo("Lights", (new StringBuilder()).append("write ").append(value).append(" to ")
		                           .append(brightnessFile).toString());
	// the path is single-quoted so a light name can't inject shell commands
	if (Shell.exec(true, 5000L, new String[] { (new StringBuilder()).append("echo '").append(value).append("' > '")
		                                      .append(brightnessFile.toString().replace("'", "'\\''")).append("'").toString() }) != 0) {
	    // A non-zero result from Shell.exec marks the write as failed.
	    ret = false;
	}
	return ret;
    }

    public static final String[] getLightNames() {
	if (lightNames == null) {
	    TaskerLog.logInfo("Lights", "init getLightNames");
	    FileFilter lightFileFilter = new LightFileFilter();
	    File lightDirectory = new File(LIGHTS_PATH);
	    // listFiles returns null if the directory can't be read; the filter keeps only directories
	    // with a brightness file.
	    File[] lightFiles = lightDirectory.listFiles(lightFileFilter);
	    if (FileUtil.isEmpty(lightFiles)) {
		lightNames = (new String[0]);
	    } else {
		lightNames = (new String[lightFiles.length]);
		int j = 0;
		File[] files = lightFiles;
		int i;
		int count = files.length;
		for (i = 0;i < count;i++) {
		    File lightFile = files[i];
		    String lightName = lightFile.getName();
		    lightNames[j++] = lightName;
		}
	    }
	}
	return lightNames;
    }

    /**
     * Returns -1 when the name is empty, the file is missing, readFile gives null, or the trimmed
     * contents are not a non-negative int; otherwise the value, e.g. "255\n" gives 255.
     */
    public static int getMaxBrightness(String lightName) {
	int ret = -1;
	if (TextUtils.isEmpty(lightName)) {
	    TaskerLog.logInfo("Lights", "getMaxBright: skipping empty light name");
	} else {
	    File lightDirectory = new File(LIGHTS_PATH, lightName);
	    File maxBrightFile = new File(lightDirectory, "max_brightness");
	    if (maxBrightFile.isFile()) {
		String s = FileUtil.readFile(maxBrightFile);
		TaskerLog.logInfo("Lights", (new StringBuilder()).append("getValue: ").append(maxBrightFile).append(" got ").append(s).toString());
		if (s != null) {
		    String lightValueInfo = s.trim();
		    Integer lightValue = FileUtil.parseInt(lightValueInfo);
		    if (lightValue == null) {
			TaskerLog.logWarn("Lights", (new StringBuilder())
				.append(maxBrightFile).append(": file contents not int: ").append(lightValueInfo).toString());
		    } else if (lightValue < 0) {
			TaskerLog.logWarn("Lights", (new StringBuilder())
				.append(maxBrightFile).append(": negative value: ").append(lightValue).toString());
		    } else {
			ret = lightValue;
		    }
		}
	    }
	}
	return ret;
    }

    /**
     * Only builds the path /sys/class/leds/<name>/brightness; it does not check that the file
     * exists.
     */
    public static File getBrightnessFile(String lightName) {
	File lightDirectory = new File(LIGHTS_PATH, lightName);
	File brightnessFile = new File(lightDirectory, "brightness");
	return brightnessFile;
    }
}
