package net.ixletro.android.tasker;

/**
 * The test types of action 344, in the order of its type argument. The package types test an app,
 * so their value argument gets an app picker.
 */
public enum TestTypeParserC {
    PackageVersion, PackageVersionLabel, PackageName;

    public static TestTypeParserC fromIndex(final int index) {
        return values()[index];
    }

    public static boolean isNoPicker(final TestTypeParserC type) {
        return type != PackageVersion && type != PackageVersionLabel && type != PackageName;
    }
}
