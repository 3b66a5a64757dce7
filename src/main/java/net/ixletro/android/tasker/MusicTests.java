/*
 * Reads the artist, title or duration of an audio file for a music test. It resolves the path,
 * then queries the matching column through ExecuteService. Option codes 5 to 7 map to
 * MusicProperty ordinals, and evaluate takes such an ordinal. Durations are reformatted from
 * milliseconds to minutes and seconds.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;

import java.io.File;

public final class MusicTests {
    private static final int[] resourceIds = { R.string.test_media_music_artist, R.string.test_media_music_duration, R.string.test_media_music_title };

    public static int toPropertyIndex(final int option) {
        MusicProperty property = null;
        switch (option) {
            case 5:
                property = MusicProperty.MusicArtist;
                break;
            case 6:
                property = MusicProperty.MusicDuration;
                break;
            case 7:
                property = MusicProperty.MusicTitle;
                break;
        }

        return ((property == null) ? -1 : property.ordinal());
    }

    public static TestResult evaluate(final ExecuteService executeService, final String path, final int propertyIndex, final String requiredType, final boolean isDirResource) {
        final MusicProperty property = MusicProperty.values()[propertyIndex];
        String value = null;

        final File file = executeService.resolveFile(requiredType, path, isDirResource, true, true, false);
        if (file != null) {
            // Any property other than title or artist falls through to the duration column.
            final String columnName = (property == MusicProperty.MusicTitle ? "title" : (property == MusicProperty.MusicArtist ? "artist" : "duration"));
            value = executeService.queryAudioColumn(file, columnName, 1614);
            if (property == MusicProperty.MusicDuration) {
                final Integer durationMillis = FileUtil.parseInteger(value);
                if (durationMillis != null) {
                    // Integer division truncates, so 125999 ms gives 125 s, shown as "2:5";
                    // seconds are not zero-padded. If the value does not parse, the raw column
                    // text is returned unchanged.
                    final int durationSeconds = durationMillis.intValue() / 1000; // round down
                    value = (durationSeconds / 60) + ":" + (durationSeconds % 60);
                }
            }
        }
        return (new TestResult(value));
    }

    public static String[] getNames(Resources resources) {
        return (ResourceUtil.getStrings(resources, resourceIds));
    }
}
