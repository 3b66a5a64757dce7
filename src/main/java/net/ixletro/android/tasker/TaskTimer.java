/*
 * Countdown timer stored as remaining days, hours, minutes and seconds plus the initial values it
 * restarts from. start sets state 1 (running) and stamps lastUpdate. Each tick subtracts the whole
 * seconds elapsed since then, and at zero either reloads the initial time and keeps running when
 * repeat is set, or zeroes and stops. toBundle and the PackedData constructor carry the full
 * state, lastUpdate included, so a restored running timer keeps counting by wall-clock time.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.os.PowerManager;

import java.util.regex.Pattern;

public final class TaskTimer implements ActionSerializable {

    private static int[] labelIds = {1603, 561, 261, 1808, 4};

    private int days;
    private int hours;
    private int minutes;
    private int seconds;
    private boolean repeat = false;
    private int initialDays;
    private int initialHours;
    private int initialMinutes;
    private int initialSeconds;
    private long lastUpdate;
    private int state;

    public TaskTimer() {
        setInitial(0, 0, 0, 0);
        repeat = false;
        state = 0;
        resetToInitial();
    }

    /**
     * Splits a total by repeated division, e.g. 90061 s gives 1 d (86400), 1 h (3600), 1 m (60)
     * and 1 s; repeat keeps its field default of false.
     */
    public TaskTimer(int totalSeconds) {
        initialDays = totalSeconds / 24 / 60 / 60;
        totalSeconds -= initialDays * 24 * 60 * 60;

        initialHours = totalSeconds / 60 / 60;
        totalSeconds -= initialHours * 60 * 60;

        initialMinutes = totalSeconds / 60;
        totalSeconds -= initialMinutes * 60;

        initialSeconds = totalSeconds;

        state = 0;
        resetToInitial();
    }

    public TaskTimer(int days, int hours, int minutes, int seconds, boolean repeat) {
        setInitial(days, hours, minutes, seconds);
        this.repeat = repeat;
        state = 0;
        resetToInitial();
    }

    /**
     * Expects four numbers separated by " : ", the form toString writes, and fewer parts throw
     * ArrayIndexOutOfBoundsException. repeat is not part of the text and stays false.
     */
    public TaskTimer(String text) {
        String[] parms = text.split(Pattern.quote(" : "));
        setInitial(FileUtil.parseNumber(parms[0]), FileUtil.parseNumber(parms[1]), FileUtil.parseNumber(parms[2]), FileUtil.parseNumber(parms[3]));
        state = 0;
        resetToInitial();
    }

    /**
     * Restores remaining and initial values, repeat, lastUpdate and state exactly as saved,
     * without resetToInitial, so a timer saved while running continues from the stored lastUpdate
     * on its next tick.
     */
    public TaskTimer(PackedData data) {
        setInitial(data.getInt("id"), data.getInt("ih"), data.getInt("im"), data.getInt("is"));
        setRemaining(data.getInt("d"), data.getInt("h"), data.getInt("m"), data.getInt("s"));
        repeat = data.getBoolean("rp");
        lastUpdate = data.getLong("lu");
        state = data.getInt("st");
    }

    public static String getName() {
        return "TaskTimer";
    }

    private String format(String timeSep) {
        return (FileUtil.padNumber(days) + timeSep + FileUtil.padNumber(hours) + timeSep +
                FileUtil.padNumber(minutes) + timeSep + FileUtil.padNumber(seconds));
    }

    /**
     * Maps a stored ordinal back to a TimerUnit; an ordinal outside the enum's range throws.
     */
    public static TimerUnit fromOrdinal(int ordinal) {
        return TimerUnit.values()[ordinal];
    }

    public static String[] getLabels(Resources resources) {
        return ResourceUtil.getStrings(resources, labelIds);
    }

    public static int getVersion() {
        return 1;
    }

    /**
     * Delay before the next update: 1 s when under 2 s remain. With the screen off it is all but
     * the last second, e.g. 300 s left gives 299000 ms. With the screen on it is 10 s when more
     * than 60 s remain on a multiple of 10, e.g. 120 s, and otherwise 1 s, e.g. 125 s.
     */
    public final long getDelayMillis(Context context) {
        long totalSeconds = getTotalSeconds(), secondsDelay = 1;
        if (totalSeconds >= 2) {
            if (!((PowerManager) ServiceLocator.getService(context, Context.POWER_SERVICE, "TaskTimer", "pick")).isScreenOn())
                secondsDelay = totalSeconds - 1;
            else if (totalSeconds > 60 && totalSeconds % 10 == 0)
                secondsDelay = 10;
        }
        return secondsDelay * 1000;
    }

    public final void setInitial(int days, int hours, int minutes, int seconds) {
        initialDays = days;
        initialHours = hours;
        initialMinutes = minutes;
        initialSeconds = seconds;
    }

    public final void setRemaining(int days, int hours, int minutes, int seconds) {
        this.days = days;
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    /**
     * Remaining time in seconds, e.g. 1 d 2 h 3 m 4 s gives 86400 + 7200 + 180 + 4 = 93784.
     */
    public final int getTotalSeconds() {
        return days * 86400 + hours * 3600 + minutes * 60 + seconds;
    }

    /**
     * Returns false without changing anything unless running. Otherwise it takes the whole elapsed
     * seconds off the remaining total and splits the rest back into fields; e.g. 65 s left and 2.7
     * s elapsed leaves 63 s, stored as 0 d 0 h 1 m 3 s. Returns true only on the tick that reaches
     * zero.
     */
    public final boolean tick() {
        if (state != 1) return false;
        long now = System.currentTimeMillis();
        // Integer division drops partial seconds; lastUpdate advances by whole seconds only, so
        // the remainder carries into the next tick.
        long deltaSeconds = (now - lastUpdate) / 1000;
        long newDeltaSeconds = getTotalSeconds() - deltaSeconds;
        lastUpdate += deltaSeconds * 1000;
        // Time elapsed beyond what remained is dropped; reset then restarts from the initial
        // values or stops at zero.
        if (newDeltaSeconds <= 0) {
            reset();
            return true;
        }
        days = (int) (newDeltaSeconds / 86400);
        newDeltaSeconds -= days * 86400L;
        hours = (int) (newDeltaSeconds / 3600);
        newDeltaSeconds -= hours * 3600L;
        minutes = (int) (newDeltaSeconds / 60);
        seconds = (int) (newDeltaSeconds - minutes * 60L);
        return false;
    }

    /**
     * resetToInitial sets state to 0, so a repeating timer needs state = 1 after it to keep
     * running; lastUpdate stays where tick advanced it.
     */
    public final void reset() {
        if (repeat) {
            resetToInitial();
            state = 1;
        } else {
            setRemaining(0, 0, 0, 0);
            state = 0;
        }
    }

    public final int getInitialDays() {
        return initialDays;
    }

    public final int getInitialHours() {
        return initialHours;
    }

    public final int getInitialMinutes() {
        return initialMinutes;
    }

    public final int getInitialSeconds() {
        return initialSeconds;
    }

    @Override
    public final PackedData toBundle(int version) {
        PackedData data = new PackedData(getName(), getVersion());
        data.putInt("d", days);
        data.putInt("h", hours);
        data.putInt("m", minutes);
        data.putInt("s", seconds);
        data.putInt("id", initialDays);
        data.putInt("ih", initialHours);
        data.putInt("im", initialMinutes);
        data.putInt("is", initialSeconds);
        data.putInt("st", state);
        data.putBoolean("rp", repeat);
        data.putLong("lu", lastUpdate);
        return data;
    }

    public final boolean isRepeat() {
        return repeat;
    }

    public final void start() {
        state = 1;
        lastUpdate = System.currentTimeMillis();
    }

    public final void stop() {
        state = 0;
    }

    /**
     * True only when the timer is stopped and the remaining time differs from the initial values,
     * e.g. a timer paused partway; a running timer is never counted as changed.
     */
    public final boolean isChanged() {
        return !isRunning() && !(seconds == initialSeconds && hours == initialHours && minutes == initialMinutes && days == initialDays);
    }

    public final boolean isRunning() {
        return state == 1;
    }

    /**
     * Also stops the timer, so a caller that wants it running must call start afterwards.
     */
    public final void resetToInitial() {
        setRemaining(initialDays, initialHours, initialMinutes, initialSeconds);
        state = 0;
    }

    public final String getDaysText() {
        return FileUtil.padNumber(days);
    }

    public final String getHoursText() {
        return FileUtil.padNumber(hours);
    }

    public final String getMinutesText() {
        return FileUtil.padNumber(minutes);
    }

    public final String getSecondsText() {
        return FileUtil.padNumber(seconds);
    }

    public final String getDisplayText() {
        return format(":");
    }

    /**
     * Uses " : " rather than the ":" of getDisplayText, because the String constructor splits on "
     * : ".
     */
    @Override
    public final String toString() {
        return format(" : ");
    }
}
