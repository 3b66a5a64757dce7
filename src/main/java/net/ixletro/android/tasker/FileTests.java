/*
 * Reads one attribute of a file for a file test: its parent directory, modification time, name,
 * size or type. The path is resolved through the ExecuteService first. toPropertyIndex turns
 * option codes 0 to 4 into FileProperty ordinals, evaluate takes such an ordinal, and getNames
 * gives the labels.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;

import java.io.File;

public final class FileTests {
    private static final int[] resourceIds = { R.string.test_file_parent_dir, R.string.test_file_date_modified, R.string.test_file_name, R.string.test_file_size, R.string.test_file_type };

    /**
     * Codes outside 0 to 4 return -1.
     */
    public static int toPropertyIndex(final int option) {
        FileProperty property = null;
        switch (option) {
            case 0:
                property = FileProperty.ParentDir;
                break;
            case 1:
                property = FileProperty.Modified;
                break;
            case 2:
                property = FileProperty.Name;
                break;
            case 3:
                property = FileProperty.Size;
                break;
            case 4:
                property = FileProperty.Type;
                break;
        }

        return ((property == null) ? -1 : property.ordinal());
    }

    public static TestResult evaluate(final ExecuteService executeService, final String path, final int propertyIndex, final String requiredType, final boolean isDirResource) {
        final FileProperty property = FileProperty.values()[propertyIndex];
        String value = null;

        // Name and ParentDir are the two properties that pass false as the fourth argument. File
        // computes both from the path alone. An unresolved file leaves the value null.
        final File file = executeService.resolveFile(requiredType, path, isDirResource, (property != FileProperty.Name && property != FileProperty.ParentDir), true, true);
        if (file != null) {
            switch (property) {
                case Modified:
                    // Reported in whole seconds, because lastModified is in milliseconds; for
                    // example, 5999 becomes "5".
                    value = String.valueOf(file.lastModified() / 1000L);
                    break;
                case Size:
                    value = String.valueOf(file.length());
                    break;
                case Type:
                    // Anything that is not a directory reports "file".
                    value = file.isDirectory() ? "dir" : "file";
                    break;
                case Name:
                    value = file.getName();
                    break;
                case ParentDir:
                    value = file.getParent();
                    break;
            }
        }
        return (new TestResult(value));
    }

    public static String[] getNames(Resources resources) {
        return (ResourceUtil.getStrings(resources, resourceIds));
    }
}
