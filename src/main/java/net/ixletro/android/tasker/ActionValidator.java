package net.ixletro.android.tasker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    private static int readCpuInt(int cpu, String name) {
        String text = readCpuFile(cpu, name);
        if (text != null) {
            try {
                return Integer.parseInt(text);
            } catch (NumberFormatException e) {
                TaskerLog.logWarn("ActionValidator", name + ": bad value " + text);
            }
        }
        return -1;
    }

    public static int getMinFrequency(int cpu) {
        return readCpuInt(cpu, "cpuinfo_min_freq");
    }

    public static int getMaxFrequency(int cpu) {
        return readCpuInt(cpu, "cpuinfo_max_freq");
    }

    /**
     * The frequencies (kHz, as text) that the core offers, empty when they can't be read.
     */
    public static List getFrequencies(int cpu) {
        List freqs = new ArrayList();
        String text = readCpuFile(cpu, "scaling_available_frequencies");
        if (text != null && text.length() > 0)
            freqs.addAll(Arrays.asList(text.split("\\s+")));
        return freqs;
    }

    public static boolean isValidFrequency(int cpu, int freq) {
        return freq >= getMinFrequency(cpu) && freq <= getMaxFrequency(cpu);
    }

    public static String[] getGovernors(int cpu) {
        String text = readCpuFile(cpu, "scaling_available_governors");
        return (text == null || text.length() == 0) ? new String[0] : text.split("\\s+");
    }

    public static boolean isValidGovernor(int cpu, String governor) {
        return Arrays.asList(getGovernors(cpu)).contains(governor);
    }

    public static boolean checkName(int cpu, String governor) {
        return isValidGovernor(cpu, governor);
    }

    public static boolean checkValue(int cpu, int freq) {
        return isValidFrequency(cpu, freq);
    }

    /**
     * A minimum equal to the maximum is accepted, as the action's editor accepts it.
     */
    public static boolean checkAll(int cpu, String governor, int min, int max) {
        return min <= max;
    }

    public static int getCpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }
}
