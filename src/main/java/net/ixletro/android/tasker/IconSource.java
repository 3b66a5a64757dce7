/*
 * Keeps one icon location as a kind tag plus up to three strings, and turns it into a resource id,
 * URI, Drawable or Bitmap on demand. Every setter first clears all fields through reset, so only
 * the fields of the latest kind stay set. The PackedData constructor and toBundle read and write
 * the same keys, so a packed copy round-trips, and resolve relies on that round trip to build a
 * copy with variables replaced. Drawable loading goes through getDrawable, which getBitmap and
 * createDialog build on; failures there are logged and become null rather than being thrown.
 */
package net.ixletro.android.tasker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Where an icon or image comes from: a drawable of this app by name, a drawable of another
 * package, an app's component icon, a file or a URI. Names and paths may hold variables.
 */
public final class IconSource extends IconArg {

    /**
     * Kind tags are stored as these numbers under "kind" in packed data, so changing a number
     * would misread data already saved.
     */
    private static final int EMPTY = 0, RESOURCE = 1, PACKAGE_RESOURCE = 2, COMPONENT = 3, FILE = 4;

    private int kind = EMPTY;
    /**
     * pkg is used by PACKAGE_RESOURCE and COMPONENT; name holds a drawable entry name for RESOURCE
     * and PACKAGE_RESOURCE, or a class name for COMPONENT; path is used by FILE.
     */
    private String pkg;
    private String name;
    private String path;

    public IconSource() {
    }

    public IconSource(String resourceName) {
        setName(resourceName);
    }

    public IconSource(Resources res, int resId) {
        setResource(res, resId);
    }

    public IconSource(PackedData data) {
        super(data, "Img", 1);
        // A null data leaves an empty icon; absent keys give EMPTY and null fields, matching what
        // toBundle leaves out.
        if (data != null) {
            kind = data.getInt("kind", EMPTY);
            pkg = data.getString("pkg");
            name = data.getString("nme");
            path = data.getString("path");
        }
    }

    @Override
    public final PackedData toBundle(int flags) {
        PackedData data = new PackedData("Img", 1);
        saveTo(data);
        // Only fields that are set are written, so an empty icon adds no keys of its own beyond
        // what saveTo writes.
        if (kind != EMPTY)
            data.putInt("kind", kind);
        if (pkg != null)
            data.putString("pkg", pkg);
        if (name != null)
            data.putString("nme", name);
        if (path != null)
            data.putString("path", path);
        return data;
    }

    public final PackedData toPackedData(int flags) {
        return toBundle(flags);
    }

    // ------------------------------------------------------------------------ setting

    public final void reset() {
        // Clearing all three strings keeps a field from an earlier kind, such as a package name,
        // from leaking into equals, hashCode or getDescription after a kind change.
        kind = EMPTY;
        pkg = name = path = null;
    }

    @Override
    public final void setResource(Resources res, int resId) {
        reset();
        kind = RESOURCE;
        // Only the entry name is kept, not the id, so the drawable is looked up again by name in
        // whatever context later resolves it; an unknown resId makes getResourceEntryName throw.
        name = res.getResourceEntryName(resId);
    }

    public final void setName(String resourceName) {
        reset();
        kind = RESOURCE;
        name = resourceName;
    }

    public final void setResourceName(String resourceName) {
        setName(resourceName);
    }

    public final void setResId(int resId) {
        // Goes through the application's resources, so resId must be an id of this app.
        setResource(appContext().getResources(), resId);
    }

    public final void setPackageResource(String packageName, String resourceName) {
        reset();
        kind = PACKAGE_RESOURCE;
        pkg = packageName;
        name = resourceName;
    }

    public final void setComponent(String packageName, String className) {
        reset();
        kind = COMPONENT;
        pkg = packageName;
        // A null className means the whole app's icon rather than one activity's, as getDrawable
        // shows.
        name = className;
    }

    public final void setPackageAndClass(String packageName, String className) {
        setComponent(packageName, className);
    }

    @Override
    public final void setApp(String packageName, String className) {
        setComponent(packageName, className);
    }

    public final void setPath(String filePath) {
        reset();
        kind = FILE;
        // A path holding "://" is treated as a URI rather than a file path by isUri, getUri and
        // getDrawable.
        path = filePath;
    }

    public final void setFilePath(String filePath) {
        setPath(filePath);
    }

    public final void setFile(String filePath) {
        setPath(filePath);
    }

    public final void clear() {
        reset();
    }

    // ------------------------------------------------------------------------ reading

    public final boolean isEmpty() {
        return kind == EMPTY;
    }

    @Override
    public final boolean isUnset() {
        return isEmpty();
    }

    // an icon only shows; it runs nothing on a tap
    @Override
    public final boolean hasAction() {
        return false;
    }

    public final boolean isResource() {
        return kind == RESOURCE;
    }

    public final boolean isPackage() {
        return kind == RESOURCE;
    }

    public final boolean isPackageIcon() {
        return kind == PACKAGE_RESOURCE;
    }

    public final boolean isComponentIcon() {
        return kind == COMPONENT;
    }

    public final boolean isCustom() {
        return kind == FILE;
    }

    public final boolean isUri() {
        return kind == FILE && path != null && path.contains("://");
    }

    public final String getName() {
        return name;
    }

    public final String getIconName() {
        return name;
    }

    public final String getPackage() {
        return pkg;
    }

    public final String getActivity() {
        // Only COMPONENT keeps a class name in name, so other kinds return null even when name is
        // set.
        return kind == COMPONENT ? name : null;
    }

    public final String getPath() {
        return path;
    }

    public final boolean hasVariables() {
        // A variable reference in either string is enough; the true flag is passed to
        // VariableStore as given.
        return (name != null && VariableStore.hasVarRef(name, true)) || (path != null && VariableStore.hasVarRef(path, true));
    }

    // a file can change under the same path
    public final boolean needsReload() {
        return kind == FILE;
    }

    public final CharSequence getDescription(Context context) {
        // A short label for people: pkg "com.example" with name "ic_star" shows as
        // "com.example:ic_star", while COMPONENT shows the app's label rather than the class name.
        switch (kind) {
            case RESOURCE:
                return name;
            case PACKAGE_RESOURCE:
                return pkg + ":" + name;
            case COMPONENT:
                return AppInfo.getPackageLabel(context.getPackageManager(), pkg);
            case FILE:
                return path;
            default:
                return "";
        }
    }

    /**
     * A copy with the variables in its name and path replaced from vars.
     */
    public final IconSource resolve(Context context, Bundle vars) {
        // Round-tripping through toBundle copies every field, so the original stays unchanged and
        // the variable text is substituted in the copy only.
        IconSource copy = new IconSource(toBundle(0));
        if (copy.name != null)
            copy.name = VariableStore.getVariableText(context, copy.name, false, vars);
        if (copy.path != null)
            copy.path = VariableStore.getVariableText(context, copy.path, false, vars);
        return copy;
    }

    public final IconSource expand(Context context, Bundle vars) {
        return resolve(context, vars);
    }

    // ------------------------------------------------------------------------ resolving

    private static Context appContext() {
        // The running application's context, for callers with no context of their own; setResId,
        // getResId and collectIds all resolve through it.
        return android.app.ActivityThread.currentApplication();
    }

    public final int getResId() {
        return getResourceId(appContext());
    }

    public final int getResourceId(Context context) {
        // getIdentifier gives 0 when no drawable of that name exists, and 0 is the not-found value
        // throughout this class.
        return name == null ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public final int getResourceIdIn(Context context, String packageName) {
        try {
            // Loads the other package's resources; a package that isn't installed ends as 0
            // through the catch.
            Resources res = context.getPackageManager().getResourcesForApplication(packageName);
            return name == null ? 0 : res.getIdentifier(name, "drawable", packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public final int load(Context context) {
        return getResourceId(context);
    }

    public final int loadIcon(Context context, String packageName) {
        return getResourceIdIn(context, packageName);
    }

    public final Uri getUri(Context context) {
        switch (kind) {
            case RESOURCE:
                return Uri.parse("android.resource://" + context.getPackageName() + "/drawable/" + name);
            case PACKAGE_RESOURCE:
                return Uri.parse("android.resource://" + pkg + "/drawable/" + name);
            case FILE:
                // A plain path becomes a file URI; COMPONENT and EMPTY have no URI and give null.
                return isUri() ? Uri.parse(path) : Uri.fromFile(new File(path));
            default:
                return null;
        }
    }

    public final Drawable getDrawable(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            switch (kind) {
                case RESOURCE: {
                    int id = getResourceId(context);
                    // Uses this context's theme so themed attributes in the drawable resolve.
                    return id == 0 ? null : context.getResources().getDrawable(id, context.getTheme());
                }
                case PACKAGE_RESOURCE: {
                    int id = getResourceIdIn(context, pkg);
                    // The id is looked up in the other package's resources and the drawable loaded
                    // from there without a theme.
                    return id == 0 ? null : pm.getResourcesForApplication(pkg).getDrawable(id, null);
                }
                case COMPONENT:
                    // With no class name the app's icon is used, otherwise that activity's icon.
                    return name == null ? pm.getApplicationIcon(pkg) : pm.getActivityIcon(new ComponentName(pkg, name));
                case FILE: {
                    if (!isUri())
                        return Drawable.createFromPath(path);
                    // A URI is read through the content resolver; the stream is closed in finally
                    // even when decoding fails.
                    InputStream in = context.getContentResolver().openInputStream(Uri.parse(path));
                    try {
                        return Drawable.createFromStream(in, path);
                    } finally {
                        in.close();
                    }
                }
                default:
                    return null;
            }
        } catch (Exception e) {
            // Any failure, such as a missing package or unreadable file, is logged with the
            // description and becomes null, so callers need only a null check.
            TaskerLog.logWarn("IconSource", "getDrawable: " + getDescription(context) + ": " + e.toString());
            return null;
        }
    }

    public final Drawable toDrawable(Context context) {
        return getDrawable(context);
    }

    /**
     * The icon drawn into a bitmap of width by height, or its own size when those are not positive.
     */
    public final Bitmap getBitmap(Context context, int width, int height, String tag) {
        Drawable d = getDrawable(context);
        if (d == null) {
            TaskerLog.logWarn("IconSource", tag + ": no image");
            return null;
        }
        // With no size asked, a bitmap-backed drawable's own bitmap is returned as it is rather
        // than redrawn.
        if (d instanceof BitmapDrawable && width <= 0 && height <= 0)
            return ((BitmapDrawable) d).getBitmap();
        // Each side is taken on its own, falling back to the intrinsic size with a floor of 1,
        // since getIntrinsicWidth gives -1 for drawables without one; width 64 and height 0 on a
        // 48x48 icon gives a 64x48 bitmap.
        int w = width > 0 ? width : Math.max(1, d.getIntrinsicWidth());
        int h = height > 0 ? height : Math.max(1, d.getIntrinsicHeight());
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Bounds must be set before draw so the drawable is scaled to fill the whole w by h
        // bitmap.
        d.setBounds(0, 0, w, h);
        d.draw(new Canvas(b));
        return b;
    }

    public final Bitmap load(Context context, int width, int height, String tag) {
        return getBitmap(context, width, height, tag);
    }

    public final Bitmap loadBitmap(Context context, int width, int height, String tag) {
        return getBitmap(context, width, height, tag);
    }

    // a dialog that shows the icon under the name of where it comes from
    public final Dialog createDialog(Context context) {
        ImageView view = new ImageView(context);
        // A failed load gives a null drawable, which leaves the view blank while the dialog still
        // shows.
        view.setImageDrawable(getDrawable(context));
        return new AlertDialog.Builder(context).setTitle(getDescription(context)).setView(view).create();
    }

    // ------------------------------------------------------------------------ references

    // variables named in the name or path
    public final void addTo(Set vars) {
        // Names found in either string go into the same set; the flags are passed to VariableStore
        // as given.
        if (name != null)
            VariableStore.scanVarNames(name, vars, true, true);
        if (path != null)
            VariableStore.scanVarNames(path, vars, true, true);
    }

    public final void addDependencies(Set entities) {
        // Names are gathered in a scratch set first so duplicates collapse before each becomes one
        // Variable entity reference.
        Set vars = new HashSet();
        addTo(vars);
        for (Iterator it = vars.iterator(); it.hasNext(); )
            entities.add(new EntityRef(EntityType2.Variable, (String) it.next()));
    }

    // packages the icon needs
    public final void collectNames(Set names) {
        // Only the kinds that read from another package report it.
        if ((kind == PACKAGE_RESOURCE || kind == COMPONENT) && pkg != null)
            names.add(pkg);
    }

    public final void collectIds(Set ids) {
        // Resolves against the application's resources, so a name with no matching drawable adds
        // nothing.
        if (kind == RESOURCE && getResId() != 0)
            ids.add(getResId());
    }

    public final void addResources(Set resources) {
        // Unlike collectIds, this adds the name even when no drawable of that name exists.
        if (kind == RESOURCE && name != null)
            resources.add(name);
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof IconSource))
            return false;
        IconSource other = (IconSource) o;
        // All four fields are compared, with nulls matched through same.
        return kind == other.kind && same(pkg, other.pkg) && same(name, other.name) && same(path, other.path);
    }

    @Override
    public final int hashCode() {
        // pkg is left out of the hash, which still keeps equal objects hashing alike since equals
        // compares pkg on top of these fields.
        return kind * 31 + (name == null ? 0 : name.hashCode()) + (path == null ? 0 : path.hashCode());
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
