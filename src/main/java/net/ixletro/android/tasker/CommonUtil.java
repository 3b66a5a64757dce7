package net.ixletro.android.tasker;

import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The music list of a directory, and the local variables handed on with a notification button.
 */
public final class CommonUtil {
    // links can make a directory tree endless, so the walk stops this deep
    private static final int MAX_DEPTH = 32;

    /**
     * The files of dir in name order, at most max of them. recurse also takes the files of its
     * subdirectories, depth being the levels already walked; audioOnly keeps audio/* files only.
     */
    public static List listFiles(File dir, boolean recurse, boolean audioOnly, int max, int depth) {
        List found = new ArrayList();
        File[] children = dir.listFiles();
        if (children == null)
            return found;
        Arrays.sort(children);
        for (int i = 0; i < children.length && found.size() < max; i++) {
            File f = children[i];
            if (f.isDirectory()) {
                if (recurse && depth < MAX_DEPTH)
                    found.addAll(listFiles(f, true, audioOnly, max - found.size(), depth + 1));
            } else if (!audioOnly || FileUtil.getMimeType(f).startsWith("audio/")) {
                found.add(f);
            }
        }
        return found;
    }

    // a copy of the bundle with only the given keys
    public static Bundle filterBundle(Bundle bundle, Set names) {
        Bundle filtered = new Bundle();
        for (Iterator it = names.iterator(); it.hasNext(); ) {
            String name = (String) it.next();
            if (bundle.containsKey(name))
                filtered.putString(name, bundle.getString(name));
        }
        return filtered;
    }
}
