/*
 * Models a project as ordered lists of profile ids, task ids and scene names, plus a name,
 * description, privacy levels, sort modes, icon, lock flag and extra data. It converts to and from
 * PackedData. The PackedData constructor and serialize mirror each other: sort modes equal to the
 * defaults and empty lists are omitted on write and defaulted on read. Most mutators stamp
 * modifyDate, and the add methods refuse duplicates. copy and clone round-trip through serialize.
 * collectDependencies expands the listed entities with whatever the DataStore resolves for them.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Project implements Copyable {

    private String name;
    private String description;
    /**
     * Unset means no privacy attribute is written for the name; descriptionAccess works the same
     * way.
     */
    private AccessLevel nameAccess = AccessLevel.Unset;
    private AccessLevel descriptionAccess = AccessLevel.Unset;

    private TaskSort taskSort;
    private ProfileSort profileSort;
    private SceneSort sceneSort;

    /**
     * Sort modes equal to these defaults are left out of serialize output, and the reader restores
     * them when absent.
     */
    public static final ProfileSort DEFAULT_PROFILE_SORT = ProfileSort.User;
    public static final TaskSort DEFAULT_TASK_SORT = TaskSort.User;
    public static final SceneSort DEFAULT_SCENE_SORT = SceneSort.User;

    /**
     * Lists of Integer ids in user order. The getters hand out these live lists.
     */
    private List profileIds;
    private List taskIds;
    /**
     * Scene names in user order. Each appears at most once when loaded from version-2 data or
     * added through addScene.
     */
    private List sceneNames;

    /**
     * Milliseconds from System.currentTimeMillis.
     */
    private long createDate;
    private long modifyDate;

    private boolean locked = false;

    /**
     * Null until it is set or until getIcon creates an empty one.
     */
    private IconSource icon = null;

    /**
     * Written and read back through KidData; may be null.
     */
    private KidData extras = null;

    /**
     * setName stamps modifyDate, so a new project's modify and create dates both fall at
     * construction time.
     */
    public Project(String name) {
        profileIds = new ArrayList();
        taskIds = new ArrayList();
        sceneNames = new ArrayList();
        setName(name);

        taskSort = DEFAULT_TASK_SORT;
        profileSort = DEFAULT_PROFILE_SORT;
        sceneSort = DEFAULT_SCENE_SORT;

        createDate = System.currentTimeMillis();
    }

    public Project(PackedData packed) {
        profileIds = new ArrayList();
        taskIds = new ArrayList();
        sceneNames = new ArrayList();

        taskSort = DEFAULT_TASK_SORT;
        profileSort = DEFAULT_PROFILE_SORT;
        sceneSort = DEFAULT_SCENE_SORT;

        // The version tells the scene loader below whether duplicates may be present.
        int version = packed.readVersion(Project.getTagName());

        // A missing date defaults to the load time.
        modifyDate = packed.getLong("mdate", System.currentTimeMillis());
        createDate = packed.getLong("cdate", System.currentTimeMillis());
        locked = packed.getBoolean("lock", false);

        if (packed.has("tsort"))
            taskSort = TaskSort.valueOf(packed.getString("tsort"));

        // An unknown profile sort name is logged and the default is kept instead.
        if (packed.has("psort")) {
            String profilesortStr = packed.getString("psort");
            try {
                profileSort = ProfileSort.valueOf(profilesortStr);
            }
            catch (java.lang.IllegalArgumentException e) {
                TaskerLog.logError("Project", "bad profile sort: " + profilesortStr + ", setting default");
            }
        }

        if (packed.has("ssort"))
            sceneSort = SceneSort.valueOf(packed.getString("ssort"));

        // A missing name loads as an empty string, while a missing description stays null.
        name = packed.getStringOr("name", "");

        // Privacy levels are stored as a privacy attribute on the name and descr entries.
        String nameAccessStr = packed.getAttribute("name", "privacy");
        if (nameAccessStr != null)
            nameAccess = VisibilityIcons.parse(nameAccessStr);

        description = packed.getStringOr("descr", null);

        String descriptionAccessStr = packed.getAttribute("descr", "privacy");
        if (descriptionAccessStr != null)
            descriptionAccess = VisibilityIcons.parse(descriptionAccessStr);

        if (packed.has("icon"))
            icon = new IconSource(packed.getChild("icon"));

        if (packed.has("pids")) {
            // Ids are comma-joined integers; for example, "3,17" becomes [3, 17].
            String pids[] = packed.getString("pids").split(Project.getListSeparator());
            for (String spid : pids) {
                profileIds.add(Integer.parseInt(spid));
            }
        }

        if (packed.has("tids")) {
            String tids[] = packed.getString("tids").split(Project.getListSeparator());
            for (String stid : tids) {
                taskIds.add(Integer.parseInt(stid));
            }
        }

        if (packed.has("scenes")) {
            String [] scenes = packed.getString("scenes").split(Project.getListSeparator());
            for (String sceneName : scenes) {
                // Undoes serialize's escaping in reverse order: %2C first, then %25. For example,
                // "%252C" (the stored form of the name "%2C") is unchanged by the first step and
                // then becomes "%2C". Decoding %25 first would have produced a comma.
                sceneName = sceneName.replace("%2C", ",").replace("%25", "%");
                // Data older than version 2 may list a scene twice, so each name is added only if
                // it is not already present, found by a linear scan of the names loaded so far.
                if (version < 2) {
                    // remove duplicates
                    boolean found = false;
                    Iterator it = sceneNames.iterator();
                    while (it.hasNext() && !found) {
                        String existingScene = (String)(it.next());
                        if (sceneName.equals(existingScene))
                            found = true;
                    }
                    if (!found)
                        sceneNames.add(sceneName);
                }
                else {
                    // newer versions are stored without duplicates
                    sceneNames.add(sceneName);
                }
            }
        }

        extras = KidData.fromVo(packed);
    }

    public static String getUnfiledName(Context context) {
        return ResourceUtil.getString(context, R.string.project_name_unfiled);
    }

    public static String getTagName() {
        return "Project";
    }

    /**
     * serialize writes this version; the loader trusts version-2 scene lists to hold no
     * duplicates.
     */
    public static int getVersion() {
        return 2;
    }

    /**
     * Renaming counts as a modification.
     */
    public final void setName(String name) {
        this.name = name;
        modifyDate = System.currentTimeMillis();
    }

    public final void setTaskSort(TaskSort taskSort) {
        this.taskSort = taskSort;
        modifyDate = System.currentTimeMillis();
    }

    public final void setProfileSort(ProfileSort profileSort) {
        this.profileSort = profileSort;
        modifyDate = System.currentTimeMillis();
    }

    public final void setIcon(IconSource icon) {
        TaskerLog.logInfo(getTagName(), "set icon, null ? " + (icon == null));
        this.icon = icon;
        modifyDate = System.currentTimeMillis();
    }

    /**
     * Unlike the other setters, setExtras and setLocked leave modifyDate unchanged.
     */
    public final void setExtras(KidData extras) {
        this.extras = extras;
    }

    public final void setSceneSort(SceneSort sceneSort) {
        this.sceneSort = sceneSort;
        modifyDate = System.currentTimeMillis();
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    public final TaskSort getTaskSort() {
        return taskSort;
    }

    public final ProfileSort getProfileSort() {
        return profileSort;
    }

    public final SceneSort getSceneSort() {
        return sceneSort;
    }

    /**
     * Creates and stores an empty IconSource when none is set. After that, hasIcon returns true
     * and serialize writes the icon, so to test for an icon, call hasIcon first.
     */
    public final IconSource getIcon() {
        if (icon == null)
            icon = new IconSource();
        return icon;
    }

    public final boolean hasIcon() {
        return icon != null;
    }

    /**
     * Returns unchanged if the id is already listed; modifyDate moves only when an id is actually
     * added.
     */
    public final void addProfile(int profileId) {
        Iterator it = profileIds.iterator();
        while (it.hasNext()) {
            Integer currentId = (Integer)(it.next());
            if (profileId == currentId)
                return;
        }

        profileIds.add(profileId);
        modifyDate = System.currentTimeMillis();
    }

    public final void addTask(int taskId) {
        Iterator it = taskIds.iterator();
        while (it.hasNext()) {
            Integer currentId = (Integer)(it.next());
            if (taskId == currentId)
                return;
        }
        taskIds.add(taskId);
        modifyDate = System.currentTimeMillis();
    }

    public final void removeTask(int taskId) {
        for (int i = 0; i < taskIds.size(); i++) {
            // remove(i) takes the int-index overload of List.remove, not remove(Object). A match
            // stamps modifyDate.
            if (((Integer)(taskIds.get(i))) == taskId) {
                taskIds.remove(i);
                modifyDate = System.currentTimeMillis();
            }
        }
    }

    /**
     * The new id takes the old one's position; nothing happens if the old id is absent.
     */
    public final void replaceProfile(int oldId, int newId) {
        int oldIndex = indexOfProfile(oldId);
        if (oldIndex != -1) {
            profileIds.set(oldIndex, newId);
            modifyDate = System.currentTimeMillis();
        }
    }

    public final void removeProfile(int profileId) {
        for (int i = 0; i < profileIds.size(); i++) {
            if (((Integer)(profileIds.get(i))) == profileId) {
                profileIds.remove(i);
                modifyDate = System.currentTimeMillis();
            }
        }
    }

    /**
     * index is a position in the list after the id has been taken out. For example, [5, 6, 7] with
     * moveProfile(5, 2) becomes [6, 7] and then [6, 7, 5]. It must lie between 0 and that shorter
     * size, or ArrayList.add throws. Unknown ids are ignored; moveTask and moveScene work the same
     * way.
     */
    public final void moveProfile(int profileId, int index) {
        int origIndex = indexOfProfile(profileId);
        if (origIndex != -1) {
            profileIds.remove(origIndex);
            profileIds.add(index, profileId);
            modifyDate = System.currentTimeMillis();
        }
    }

    public final void moveTask(int taskId, int index) {
        int origIndex = indexOfTask(taskId);
        if (origIndex != -1) {
            taskIds.remove(origIndex);
            taskIds.add(index, taskId);
            modifyDate = System.currentTimeMillis();
        }
    }

    public final void moveScene(String name, int index) {
        int origIndex = indexOfScene(name);
        if (origIndex != -1) {
            sceneNames.remove(origIndex);
            sceneNames.add(index, name);
            modifyDate = System.currentTimeMillis();
        }
    }

    /**
     * Scene names are compared with equals, and a name already listed is ignored.
     */
    public final void addScene(String name) {
        Iterator it = sceneNames.iterator();
        while (it.hasNext()) {
            String currentSceneName = (String)(it.next());
            if (name.equals(currentSceneName))
                return;
        }
        sceneNames.add(name);
        modifyDate = System.currentTimeMillis();
    }

    /**
     * Returns the index the name had before removal, or -1 if it was not present.
     */
    public final int removeScene(String name) {
        for (int i = 0; i < sceneNames.size(); i++) {
            if (((String)(sceneNames.get(i))).equals(name)) {
                sceneNames.remove(i);
                modifyDate = System.currentTimeMillis();
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the live list, so changes made through it bypass the duplicate checks and
     * modifyDate; getProfileIds and getTaskIds behave the same way.
     */
    public final List getSceneNames() {
        return sceneNames;
    }

    public final KidData getKidData() {
        return extras;
    }

    /**
     * Sum of all three lists; for example, 2 tasks, 3 profiles and 1 scene give 6.
     */
    public final int getTotalCount() {
        return taskIds.size() + profileIds.size() + sceneNames.size();
    }

    public final int getTaskCount() {
        return taskIds.size();
    }

    /**
     * Callers treat -1 from FileUtil's lookup as absent.
     */
    private int indexOfProfile(int profileId) {
        return FileUtil.indexOfInt(profileId, profileIds);
    }

    private int indexOfScene(String sceneName) {
        return FileUtil.indexOfObject(sceneName, sceneNames);
    }

    private int indexOfTask(int taskId) {
        return FileUtil.indexOfInt(taskId, taskIds);
    }

    /**
     * Gathers refs for every listed profile, task and scene, plus the icon's own dependencies. It
     * then adds the dependencies of the resolved entity for each ref that has dependencies and
     * exists in the DataStore.
     */
    public final Set collectDependencies(PackageManager pkgMgr, DataStore data) {
        Set entities = new HashSet();

        for (int id : (List<Integer>)profileIds)
            entities.add(new EntityRef(EntityType2.Profile, id));

        for (int id : (List<Integer>)taskIds)
            entities.add(new EntityRef(EntityType2.Task, id));

        for (String sceneName : (List<String>)sceneNames)
            entities.add(new EntityRef(EntityType2.Scene, sceneName));

        // hasIcon is checked first because getIcon would otherwise create an icon.
        if (hasIcon())
            getIcon().addDependencies(entities);

        // follow scene and task ref's to find dependencies
        Set allEntities = new HashSet();
        // A second set collects the results because adding to entities while iterating over it
        // would throw ConcurrentModificationException.
        for (EntityRef er : (Set<EntityRef>)entities) {
            allEntities.add(er);
            // Refs missing from the DataStore stay in the result but are not expanded.
            if (er.hasDependencies() && data.hasEntityRef(er)) {
                allEntities.addAll(data.resolveEntity(er).getDependencies(pkgMgr, data));
            }
        }
        return allEntities;
    }

    /**
     * Returns a fresh HashSet, losing the list order; changing it does not affect the project.
     */
    public final Set getProfileIdSet() {
        Set pids = new HashSet();
        for (int id : (List<Integer>)profileIds)
            pids.add(id);
        return pids;
    }

    public final Set getTaskIdSet() {
        Set tids = new HashSet();
        for (int id : (List<Integer>)taskIds)
            tids.add(id);
        return tids;
    }

    public final Set getSceneNameSet() {
        Set scenes = new HashSet();
        for (String sceneName : (List<String>)sceneNames)
            scenes.add(sceneName);
        return scenes;
    }

    /**
     * Empties all three lists as a single modification.
     */
    public final void clearAll() {
        profileIds.clear();
        taskIds.clear();
        sceneNames.clear();
        modifyDate = System.currentTimeMillis();
    }

    public final void clearProfiles() {
        profileIds.clear();
        modifyDate = System.currentTimeMillis();
    }

    public final boolean hasProfile(int profileId) {
        return indexOfProfile(profileId) != -1;
    }

    public final boolean hasTask(int taskId) {
        return indexOfTask(taskId) != -1;
    }

    public final boolean hasScene(String sceneName) {
        return indexOfScene(sceneName) != -1;
    }

    public final String getName() {
        return name;
    }

    public final boolean isLocked() {
        return locked;
    }

    public final List getProfileIds() {
        return profileIds;
    }

    public final List getTaskIds() {
        return taskIds;
    }

    /**
     * Ids and scene names are joined with this separator; a comma in a scene name is stored as
     * %2C (and a % as %25).
     */
    public final static String getListSeparator() {
        return ",";
    }

    /**
     * The projects folder under FileUtil's data directory.
     */
    public static File getDirectory() {
        return new File(FileUtil.getDataDir(), "projects");
    }

    @Override
    public final PackedData serialize(int localFlags) {
        // The value-2 bit of localFlags marks an undo snapshot, which leaves out mdate and lock.
        boolean forUndo = (localFlags & 2) > 0;

        PackedData data = new PackedData(Project.getTagName(), Project.getVersion());

        // name is always written; the description and privacy attributes are written only when
        // set, matching the reader's defaults.
        data.putString("name", name);

        if (nameAccess != AccessLevel.Unset)
            data.putAttribute("name", "privacy", nameAccess.toString());

        if (description != null)
            data.putString("descr", description);

        if (descriptionAccess != AccessLevel.Unset)
            data.putAttribute("descr", "privacy", descriptionAccess.toString());

        data.putLong("cdate", createDate);

        // Only sort modes that differ from the defaults are stored.
        if (profileSort != DEFAULT_PROFILE_SORT)
            data.putString("psort", profileSort.toString());

        if (taskSort != DEFAULT_TASK_SORT)
            data.putString("tsort", taskSort.toString());

        if (sceneSort != DEFAULT_SCENE_SORT)
            data.putString("ssort", sceneSort.toString());

        if (!forUndo) {
            data.putLong("mdate", modifyDate);
            // lock is written only when true; the reader defaults it to false.
            if (locked)
                data.putBoolean("lock", locked);
        }

        // Tested with hasIcon so that no empty icon is created just to serialize.
        if (hasIcon())
            data.putChild("icon", icon.toPackedData(0));


        // Lists are joined with the separator's first character, a comma; empty lists are omitted.
        if (profileIds.size() > 0)
            data.putString("pids", FileUtil.join(profileIds, Project.getListSeparator().charAt(0)));

        if (taskIds.size() > 0)
            data.putString("tids", FileUtil.join(taskIds, Project.getListSeparator().charAt(0)));

        if (sceneNames.size() > 0) {
            List escaped = new ArrayList();
            // % is escaped before the comma so the % of a %2C is not escaped again. For example,
            // "50%,x" becomes "50%25,x" and then "50%25%2Cx".
            for (String sceneName : (List<String>) sceneNames)
                escaped.add(sceneName.replace("%", "%25").replace(",", "%2C"));
            data.putString("scenes", FileUtil.join(escaped, Project.getListSeparator().charAt(0)));
        }

        KidData.storeKid(data, extras);

        return data;
    }

    /**
     * Round-trips through serialize with flags 0, so the dates and lock carry over and the copy
     * shares no lists with this project.
     */
    public final Project copy() {
        return new Project(serialize(0));
    }

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Always builds a node, with the filter-match flag false, and marks it imported when the
     * export spec selects user projects.
     */
    public final ListNode makeUnselectedListItem(Resources res, ExportSpec exportOrder) {
        ListNode item = new ListNode(FeatureKind.UserProject, getName(), hasIcon()?getIcon():null, false, this);

        boolean beingImported = exportOrder.isSelected(res, FeatureKind.UserProject);
        if (beingImported)
            item.imported = true;
        return item;
    }

    /**
     * Returns null when the name neither matches the export filter nor is selected for import.
     * Otherwise the node carries the match result.
     */
    public final ListNode makeListItem(Resources res, ExportSpec exportOrder) {
        ListNode item = null;

        boolean beingImported = exportOrder.isSelected(res, FeatureKind.UserProject);
        boolean matchesFilter = exportOrder.matchesFilter(name);

        if (matchesFilter || beingImported) {
            item = new ListNode(FeatureKind.UserProject, getName(), hasIcon()?getIcon():null, matchesFilter, this);

            if (beingImported)
                item.imported = true;
        }

        return item;
    }

}
