package net.ixletro.android.tasker;

import java.io.File;

/**
 * CPU state read from the kernel's cpufreq files of each core.
 */
public final class ActionValidator {
    private static String readCpuFile(int cpu, String name) {
        File file = new File("/sys/devices/system/cpu/cpu" + cpu + "/cpufreq/" + name);
        if (!file.exists())
            return null;
        String text = FileUtil.readFile(file);
        return (text == null) ? null : text.trim();
    }

    /**
     * The governor in force on the core, null when it can't be read.
     */
    public static String getCpuGovernor(int cpu) {
        return readCpuFile(cpu, "scaling_governor");
    }

    /**
     * The core's current frequency in kHz, -1 when it can't be read.
     */
    public static int getCpuFrequency(int cpu) {
        String text = readCpuFile(cpu, "scaling_cur_freq");
        if (text != null) {
            try {
                return Integer.parseInt(text);
            } catch (NumberFormatException e) {
                TaskerLog.logWarn("ActionValidator", "getCpuFrequency: bad value " + text);
            }
        }
        return -1;
    }
}
