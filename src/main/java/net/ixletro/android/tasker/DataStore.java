/*
 * Holds all projects, profiles, tasks and scenes of one store in memory, reads them from and
 * writes them to one packed text file, and answers lookups and edits on them. Two static copies
 * exist: loadActive gives the one that runs and loadPassive the one the screens edit, each read
 * from the file when first asked for or when the application object changes. Saving writes the
 * file through a temporary file and drops the active copy, so the next loadActive reads the saved
 * data. Projects are held by their position, profiles and tasks by id, scenes by name. Exports and
 * imports build or merge smaller stores made of the same objects.
 */
package net.ixletro.android.tasker;

import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The user's projects, profiles, tasks and scenes. Each item packs itself to PackedData; the
 * whole store is one PackedData kept in the app's private files dir. The active copy is the one
 * that runs, the passive copy the one the screens edit; saving the passive copy makes the next
 * active load read it back.
 */
public final class DataStore implements ProfileDataSource {

    /**
     * Names the private data file and also the asset that loadKid reads, so an exported app
     * bundles the store under the same name.
     */
    private static final String FILE_NAME = "data.pd";
    private static final String TAG = "DataStore";
    /**
     * Passed as both arguments of StreamCrypt.ensureKey by verifyCipherKey.
     */
    private static final String CIPHER_KEY = "!(%)(DJJJ!!";

    // ids below this are temporary: tasks made for an editor or a scene button that are not stored
    private static final int TEMP_ID_LIMIT = -1;

    /**
     * Static copies shared by every caller; loadActive and loadPassive replace them, and save may
     * clear active so that it is read again.
     */
    private static DataStore active = null;
    private static DataStore passive = null;
    /**
     * Counts down from -2 on each newTask, so temporary ids never meet stored ids, which nextId
     * keeps at 1 or above.
     */
    private static int nextTempId = -2;

    /**
     * A project's index, as the methods below take it, is its position in this list; inserts or
     * removals shift the index of every later project.
     */
    private final List projects = new ArrayList();
    /**
     * Insertion order is kept so that serialise writes items in a stable order and so that scene
     * ids, which are positions in the scene map, stay put while no earlier scene is removed.
     */
    private final Map profiles = new LinkedHashMap();
    private final Map tasks = new LinkedHashMap();
    /**
     * Keyed by scene name, so two scenes can never share a name; putting a scene under a name
     * already used replaces the old scene.
     */
    private final Map scenes = new LinkedHashMap();
    /**
     * The application context, set before any profile is built; fromStorage and load set it, and
     * the export stores copy it from this store.
     */
    private Context context;

    /**
     * Makes an empty store with no context; callers must set context, or call load, before
     * anything that reads it, such as prepare or readFrom.
     */
    public DataStore() {
    }

    // ---------------------------------------------------------------------------- instances

    // A copy made for another application object, as after a new start, is read again.
    public static synchronized DataStore loadActive(Context context) {
        // Contexts are compared by identity; a new application object after a restart fails the
        // test, so the file is read again instead of keeping data tied to the old one.
        if (active == null || active.context != context.getApplicationContext())
            active = fromStorage(context);
        return active;
    }

    public static synchronized DataStore loadPassive(Context context) {
        // Kept apart from the active copy, so edits made on screens reach the running data only
        // after save and the next loadActive.
        if (passive == null || passive.context != context.getApplicationContext())
            passive = fromStorage(context);
        return passive;
    }

    public static DataStore getInstance(Context context) {
        return loadActive(context);
    }

    public static DataStore getForEditing(Context context) {
        return loadPassive(context);
    }

    /**
     * Says only whether a copy was ever loaded; it reads no file.
     */
    public static synchronized boolean isLoaded(DataKind kind) {
        return (kind == DataKind.Passive) ? passive != null : active != null;
    }

    /**
     * The data an exported app runs: its bundled copy, which becomes the active store, when there
     * is one, else null.
     */
    public static synchronized DataStore loadKid(Context context) {
        // Any failure to open or read the asset, as in an app built without one, is logged and
        // gives null, leaving active as it was.
        try {
            java.io.InputStream in = context.getAssets().open(FILE_NAME);
            try {
                byte[] buf = new byte[4096];
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                int n;
                // Reads the asset in 4096-byte blocks until read reports the end, collecting the
                // whole text in memory before parsing.
                while ((n = in.read(buf)) > 0)
                    out.write(buf, 0, n);
                DataStore data = new DataStore();
                // Only when load accepts the text does the new store become the active copy; empty
                // or unparsable text gives null and leaves active unchanged.
                return data.load(context, "Kid", out.toString("UTF-8")) ? (active = data) : null;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            TaskerLog.logWarn(TAG, "no kid data: " + e.toString());
            return null;
        }
    }

    /**
     * A missing data file is not an error: the store stays empty except for the project added
     * below.
     */
    private static DataStore fromStorage(Context context) {
        DataStore data = new DataStore();
        data.context = context.getApplicationContext();
        File file = getDataFile();
        if (file.exists())
            data.readFrom(new PackedData(file));
        // Ensures every store read from storage has at least one project, so index 0 resolves even
        // on a first start.
        if (data.projects.size() == 0)
            data.projects.add(new Project(Project.getUnfiledName(context)));
        return data;
    }

    private static File getDataFile() {
        return new File(FileUtil.getDataDir(), FILE_NAME);
    }

    // ---------------------------------------------------------------------------- storage

    /**
     * Writes the store to the app's files dir; the active copy is read again on its next use.
     */
    public final boolean save(Context context) {
        // Writing to a temporary file first means a write that fails part way leaves the old data
        // file intact; only the rename replaces it.
        File file = getDataFile();
        File tmp = new File(file.getPath() + ".tmp");
        try {
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                // Encoded as UTF-8, the same encoding loadKid decodes with.
                out.write(serialise(0).toText(0).getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            TaskerLog.logError(TAG, "save: " + e.toString());
            return false;
        }
        // The rename's result is what save returns, so false can mean either a failed write or a
        // failed rename.
        boolean ok = tmp.renameTo(file);
        synchronized (DataStore.class) {
            // Clears the active copy whether or not the rename worked, unless this store is the
            // active copy itself; the next loadActive then reads the file.
            if (this != active)
                active = null;
        }
        return ok;
    }

    /**
     * Each kind of item is written under its own prefix with indices counting from 0 without gaps,
     * because readFrom stops at the first missing index; three tasks go under task indices 0, 1
     * and 2.
     */
    public final PackedData serialise(int flags) {
        PackedData pd = new PackedData("TaskerData", 1);
        int i = 0;
        for (Iterator it = projects.iterator(); it.hasNext(); i++)
            pd.putChild(PackedData.indexedKey("proj", i), ((Project) it.next()).serialize(flags));
        i = 0;
        for (Iterator it = profiles.values().iterator(); it.hasNext(); i++)
            pd.putChild(PackedData.indexedKey("prof", i), ((TaskerProfile) it.next()).toPacked(flags));
        i = 0;
        for (Iterator it = tasks.values().iterator(); it.hasNext(); i++)
            pd.putChild(PackedData.indexedKey("task", i), ((Task) it.next()).toBundle(flags));
        i = 0;
        for (Iterator it = scenes.values().iterator(); it.hasNext(); i++)
            pd.putChild(PackedData.indexedKey("scene", i), ((Scene) it.next()).toStorable(flags));
        return pd;
    }

    /**
     * Replaces the content with the packed text; false when it holds no data.
     */
    public final boolean load(Context context, String caller, String text) {
        // The context is set before parsing, so even a rejected text leaves it in place for the
        // store.
        this.context = context.getApplicationContext();
        PackedData pd;
        try {
            // Any parse failure is logged under the caller's name, such as Kid, and reported as
            // false without touching the current content.
            pd = new PackedData(text);
        } catch (Exception e) {
            TaskerLog.logError(TAG, caller + ": load: " + e.toString());
            return false;
        }
        // An empty packed text also gives false and keeps the current content, since readFrom is
        // never reached.
        if (pd.isEmpty())
            return false;
        readFrom(pd);
        return true;
    }

    /**
     * Reset first so the read replaces all content instead of adding to it; context must already
     * be set because profiles are built with it.
     */
    private void readFrom(PackedData pd) {
        reset();
        String key;
        // Reads proj entries 0, 1, 2 and so on until one index is missing; any entries after a gap
        // are not read.
        for (int i = 0; pd.has(key = PackedData.indexedKey("proj", i)); i++)
            projects.add(new Project(pd.getChild(key)));
        for (int i = 0; pd.has(key = PackedData.indexedKey("prof", i)); i++) {
            TaskerProfile p = new TaskerProfile(context, pd.getChild(key), -1);
            // A later profile with an id already read replaces the earlier one, as do tasks with
            // the same id and scenes with the same name below.
            profiles.put(p.getId(), p);
        }
        for (int i = 0; pd.has(key = PackedData.indexedKey("task", i)); i++) {
            Task t = new Task(pd.getChild(key));
            tasks.put(t.getTaskId(), t);
        }
        for (int i = 0; pd.has(key = PackedData.indexedKey("scene", i)); i++) {
            Scene s = new Scene(pd.getChild(key));
            scenes.put(s.getName(), s);
        }
    }

    /**
     * Empties the four collections in place; the context is kept.
     */
    public final void reset() {
        projects.clear();
        profiles.clear();
        tasks.clear();
        scenes.clear();
    }

    public static File getBackupDir() {
        return new File(FileUtil.getDataDir(), "backup");
    }

    /**
     * Backup files of dir by their modification time, oldest first.
     */
    public static Map listBackups(File dir) {
        // A TreeMap on the time keeps the result ordered oldest first; files with the same time
        // are kept apart by the loop below.
        Map result = new TreeMap();
        File[] files = dir.listFiles();
        if (files != null)
            for (File f : files)
                if (f.isFile()) {
                    long time = f.lastModified();
                    // Moves a clashing time up one millisecond at a time until free: two files
                    // both stamped 1000 go under 1000 and 1001, and a third stamped 1001 then goes
                    // under 1002.
                    while (result.containsKey(time))
                        time++;
                    result.put(time, f);
                }
        return result;
    }

    public static void verifyCipherKey() {
        // Uses the preferences of the current application, so it needs no context argument.
        StreamCrypt.ensureKey(CIPHER_KEY, CIPHER_KEY, FileUtil.getPrefs(ActivityThread.currentApplication()));
    }

    // ---------------------------------------------------------------------------- ids

    public static synchronized Task newTask() {
        // Synchronized on the class so two threads never receive the same temporary id; the first
        // call gives -2, the next -3.
        return new Task(nextTempId--);
    }

    public static boolean isTempId(int id) {
        // -1 marks a task without an id and is not temporary; -2 and below are.
        return id < TEMP_ID_LIMIT;
    }

    /**
     * One more than the largest key, so an empty map gives 1 and keys 3 and 7 give 8; gaps are not
     * reused, and negative keys never win over the starting 0.
     */
    private static int nextId(Map map) {
        int max = 0;
        for (Iterator it = map.keySet().iterator(); it.hasNext(); )
            max = Math.max(max, (Integer) it.next());
        return max + 1;
    }

    // ---------------------------------------------------------------------------- projects

    private Project projectAt(int index) {
        // An index out of range, including the negative values callers pass to mean all projects,
        // gives null.
        return (index >= 0 && index < projects.size()) ? (Project) projects.get(index) : null;
    }

    public final Project getProject(int index) {
        return projectAt(index);
    }

    public final void addProject(Project project) {
        projects.add(project);
    }

    public final int countProjects() {
        return projects.size();
    }

    public final int getGroupCount() {
        return projects.size();
    }

    /**
     * Despite the parameter name, this takes a project's list position.
     */
    public final String getProjectName(int projectId) {
        Project p = projectAt(projectId);
        return p == null ? null : p.getName();
    }

    /**
     * The first project, by position, whose task list holds the id; -1 when none does.
     */
    public final int findProjectOfTask(int taskId) {
        for (int i = 0; i < projects.size(); i++)
            if (((Project) projects.get(i)).hasTask(taskId))
                return i;
        return -1;
    }

    /**
     * The index must be in range: projectAt gives null otherwise and the call throws; the same
     * holds for the two setters below.
     */
    public final void setProjectSort(int index, ProfileSort sort) {
        projectAt(index).setProfileSort(sort);
    }

    public final void setProjectTaskSort(int index, TaskSort sort) {
        projectAt(index).setTaskSort(sort);
    }

    public final void setProjectSceneSort(int index, SceneSort sort) {
        projectAt(index).setSceneSort(sort);
    }

    // ---------------------------------------------------------------------------- tasks

    public final Task getTask(int taskId) {
        // Unknown ids give null; the int is boxed to match the Integer keys.
        return (Task) tasks.get(taskId);
    }

    public final Task getTask(String name) {
        return getTaskByName(name);
    }

    /**
     * A linear scan in store order returning the first named task whose name equals name; unnamed
     * tasks are skipped, and a null name finds nothing.
     */
    public final Task getTaskByName(String name) {
        for (Iterator it = tasks.values().iterator(); it.hasNext(); ) {
            Task t = (Task) it.next();
            if (t.hasName() && t.getName().equals(name))
                return t;
        }
        return null;
    }

    public final boolean hasTaskId(int taskId) {
        return tasks.containsKey(taskId);
    }

    public final boolean hasTask(String name) {
        return getTaskByName(name) != null;
    }

    public final boolean hasTaskName(String name) {
        return hasTask(name);
    }

    public final boolean hasTask(int taskId) {
        return hasTaskId(taskId);
    }

    /**
     * Removes the task from the store, from every project's task list and from every profile slot
     * that runs it, so no profile is left pointing at a missing id.
     */
    public final void deleteTask(int taskId) {
        tasks.remove(taskId);
        for (Iterator it = projects.iterator(); it.hasNext(); )
            ((Project) it.next()).removeTask(taskId);
        for (Iterator it = profiles.values().iterator(); it.hasNext(); )
            ((TaskerProfile) it.next()).clearTaskIdsOf(taskId);
    }

    /**
     * A task with id -1 or a temporary id gets a new one; a named task is listed in the project.
     */
    public final void addTaskToProject(Task task, int projectIndex) {
        // An existing positive id is kept, so a task with the id of a stored task replaces it in
        // the map below.
        if (task.getTaskId() == -1 || isTempId(task.getTaskId()))
            task.setTaskId(nextId(tasks));
        tasks.put(task.getTaskId(), task);
        Project p = projectAt(projectIndex);
        // Unnamed tasks are stored but listed in no project; an out-of-range index, such as the -1
        // that addTask passes, also lists nothing.
        if (p != null && task.hasName())
            p.addTask(task.getTaskId());
    }

    public final void addTask(Task task) {
        addTaskToProject(task, -1);
    }

    /**
     * Named tasks of the project at projectId, or of all projects when it is negative.
     */
    public final ArrayList listTasks(int projectId, TaskSort sort) {
        // With a project, tasks come in the project's own order and ids the store no longer has
        // are skipped; without one, every named task comes in store order.
        ArrayList result = new ArrayList();
        Project p = projectAt(projectId);
        if (p != null) {
            for (Iterator it = p.getTaskIds().iterator(); it.hasNext(); ) {
                Task t = getTask((Integer) it.next());
                if (t != null)
                    result.add(t);
            }
        } else {
            for (Iterator it = tasks.values().iterator(); it.hasNext(); ) {
                Task t = (Task) it.next();
                if (t.hasName())
                    result.add(t);
            }
        }
        // Only TaskSort.Alpha reorders; any other sort keeps the order built above.
        if (sort == TaskSort.Alpha)
            Collections.sort(result, new EntryNameComparator(this));
        return result;
    }

    public final ArrayList getTasks(int projectId, TaskSort sort) {
        return listTasks(projectId, sort);
    }

    public final ArrayList getTasks(int projectId) {
        return listTasks(projectId, TaskSort.User);
    }

    public final ArrayList getSortedTasks() {
        return listTasks(-1, TaskSort.Alpha);
    }

    /**
     * Covers every stored id, but taskNames drops unnamed tasks, so the list can be shorter than
     * the task map.
     */
    public final List getTaskNames() {
        return taskNames(new ArrayList(tasks.keySet()));
    }

    public final ArrayList taskNames(ArrayList taskIds) {
        ArrayList names = new ArrayList();
        for (Iterator it = taskIds.iterator(); it.hasNext(); ) {
            Task t = getTask((Integer) it.next());
            if (t != null && t.hasName())
                names.add(t.getName());
        }
        return names;
    }

    /**
     * Names with no task are dropped, so the result can be shorter than the input; for a repeated
     * name only the first matching task's id is found.
     */
    public final ArrayList taskIdsOf(ArrayList taskNames) {
        ArrayList ids = new ArrayList();
        for (Iterator it = taskNames.iterator(); it.hasNext(); ) {
            Task t = getTaskByName((String) it.next());
            if (t != null)
                ids.add(t.getTaskId());
        }
        return ids;
    }

    /**
     * The task in the profile's slot index (0 entry, 1 exit), or null.
     */
    public final Task getTaskOfProfile(TaskerProfile profile, int index) {
        // An empty slot gives null without looking the id up.
        return profile.hasTaskId(index) ? getTask(profile.getTaskId(index)) : null;
    }

    /**
     * Null both for an unknown task name and for a task without an icon.
     */
    public final IconSource getHandler(String name) {
        Task t = getTaskByName(name);
        return (t != null && t.hasIcon()) ? t.getIcon() : null;
    }

    /**
     * True when an action with the code names the source in its text argument index.
     */
    public final boolean hasDataSource(int code, int index, String name) {
        // Scans every action of every task; name must not be null, since equals is called on it.
        for (Iterator it = tasks.values().iterator(); it.hasNext(); ) {
            for (Iterator ai = ((Task) it.next()).getActions().iterator(); ai.hasNext(); ) {
                TaskAction a = (TaskAction) ai.next();
                if (a.getCode() == code && name.equals(a.getStringArg(index).getValue()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Gathers name hints from all tasks, then keeps all-lowercase names when local is set and the
     * others when it is not: batch counts as local, Batch does not.
     */
    public final Set getVariableNames(int max, boolean local) {
        Set result = new HashSet();
        HashMap hints = new HashMap();
        for (Iterator it = tasks.values().iterator(); it.hasNext(); )
            ((Task) it.next()).collectNameHints(context, 0, true, hints);
        // Stops once max names are kept; HashMap order is unspecified, so which names survive a
        // cap is not fixed.
        for (Iterator it = hints.keySet().iterator(); it.hasNext() && result.size() < max; ) {
            String name = (String) it.next();
            if (name.equals(name.toLowerCase()) == local)
                result.add(name);
        }
        return result;
    }

    /**
     * Adds the names that the actions of the task with the scope id give objects to (Java call
     * results and arguments). Task hints carry no priority, so max does not limit them.
     */
    public final void addVariableNames(int scopeId, int max, Set names) {
        // An unknown scope id adds nothing.
        Task task = getTask(scopeId);
        if (task == null)
            return;
        HashMap hints = new HashMap();
        task.collectNameHints(context, -1, true, hints);
        names.addAll(hints.keySet());
    }

    /**
     * Applies the old-to-new id map to the profiles of the given project, or of all profiles when
     * the index is out of range; the context argument is not read.
     */
    public final void remapTaskIds(Context context, int projectId, HashMap remap) {
        Project p = projectAt(projectId);
        for (Iterator it = profiles.values().iterator(); it.hasNext(); ) {
            TaskerProfile prof = (TaskerProfile) it.next();
            if (p == null || p.hasProfile(prof.getId()))
                prof.remapTaskTypes(remap);
        }
    }

    // ---------------------------------------------------------------------------- profiles

    public final TaskerProfile getProfile(int profileId) {
        return (TaskerProfile) profiles.get(profileId);
    }

    public final boolean hasProfileId(int profileId) {
        return profiles.containsKey(profileId);
    }

    public final int countProfiles() {
        return profiles.size();
    }

    /**
     * Unnamed profiles are skipped and repeated names are kept, in store order.
     */
    public final ArrayList getProfileNames() {
        ArrayList names = new ArrayList();
        for (Iterator it = profiles.values().iterator(); it.hasNext(); ) {
            TaskerProfile p = (TaskerProfile) it.next();
            if (p.hasName())
                names.add(p.getName());
        }
        return names;
    }

    public final List profileIdsByName(String name) {
        List ids = new ArrayList();
        for (Iterator it = profiles.values().iterator(); it.hasNext(); ) {
            TaskerProfile p = (TaskerProfile) it.next();
            if (p.hasName() && p.getName().equals(name))
                ids.add(p.getId());
        }
        return ids;
    }

    public final boolean hasProfileNamed(String name) {
        return profileIdsByName(name).size() > 0;
    }

    public final String getNameById(int profileId) {
        TaskerProfile p = getProfile(profileId);
        return p == null ? null : p.getName();
    }

    // a new empty profile, listed in the project at projectIndex
    public final TaskerProfile addProfileToProject(Context context, int projectIndex) {
        // The new profile takes one more than the largest profile id in use.
        TaskerProfile p = new TaskerProfile(context, nextId(profiles));
        profiles.put(p.getId(), p);
        if (projectAt(projectIndex) != null)
            projectAt(projectIndex).addProfile(p.getId());
        return p;
    }

    // the profile leaves the store and every project
    public final void deleteProfile(int profileId) {
        // Also removes the id from every project's profile list.
        profiles.remove(profileId);
        for (Iterator it = projects.iterator(); it.hasNext(); )
            ((Project) it.next()).removeProfile(profileId);
    }

    /**
     * False for an unknown id as well as for a profile with no active context.
     */
    public final boolean isProfileActive(int profileId) {
        TaskerProfile p = getProfile(profileId);
        return p != null && p.countActive() > 0;
    }

    /**
     * Stores a copy of profile under a new id, without the context of type exceptType.
     */
    public final TaskerProfile copyProfileExcept(TaskerProfile profile, int exceptType) {
        // The copy keeps the original's contexts except the one of exceptType and is listed in
        // every project that lists the original.
        TaskerProfile copy = new TaskerProfile(profile, nextId(profiles));
        copy.removeItem(exceptType);
        profiles.put(copy.getId(), copy);
        for (Iterator it = projects.iterator(); it.hasNext(); ) {
            Project p = (Project) it.next();
            if (p.hasProfile(profile.getId()))
                p.addProfile(copy.getId());
        }
        return copy;
    }

    /**
     * Names given to contexts of the type across all profiles.
     */
    public final Set collectUniqueNames(int type) {
        Set names = new HashSet();
        for (Iterator it = profiles.values().iterator(); it.hasNext(); ) {
            // Looks only at the context of that type that findItem returns from each profile; the
            // Set folds names shared by several profiles into one.
            ContextBase c = ((TaskerProfile) it.next()).findItem(type);
            if (c != null && c.hasConnectionName())
                names.add(c.getConnectionName());
        }
        return names;
    }

    /**
     * The first such context in profile store order, or null.
     */
    public final ContextBase getSharedParam(String name, int type) {
        for (Iterator it = profiles.values().iterator(); it.hasNext(); ) {
            ContextBase c = ((TaskerProfile) it.next()).findItem(type);
            if (c != null && c.hasConnectionName() && c.getConnectionName().equals(name))
                return c;
        }
        return null;
    }

    /**
     * An out-of-range project index searches all profiles rather than none.
     */
    public final boolean hasEventNamed(int projectId, int filterType, String name) {
        Project p = projectAt(projectId);
        for (Iterator it = profiles.values().iterator(); it.hasNext(); ) {
            TaskerProfile prof = (TaskerProfile) it.next();
            ContextBase c = prof.findItem(filterType);
            if ((p == null || p.hasProfile(prof.getId())) && c != null && c.hasConnectionName()
                    && c.getConnectionName().equals(name))
                return true;
        }
        return false;
    }

    // ---------------------------------------------------------------------------- scenes

    public final boolean hasScene(String name) {
        // Scenes are looked up by exact name, as the map's key.
        return scenes.containsKey(name);
    }

    public final Scene getScene(String name) {
        return (Scene) scenes.get(name);
    }

    /**
     * A scene with a name already stored replaces the old one.
     */
    public final void addSceneToProject(Scene scene, int projectIndex) {
        scenes.put(scene.getName(), scene);
        Project p = projectAt(projectIndex);
        if (p != null)
            p.addScene(scene.getName());
    }

    /**
     * Also removes the name from every project's scene list.
     */
    public final void deleteScene(String name) {
        scenes.remove(name);
        for (Iterator it = projects.iterator(); it.hasNext(); )
            ((Project) it.next()).removeScene(name);
    }

    /**
     * A scene's id is its place in the store.
     */
    public final int getSceneId(String name) {
        // Copies the keys each call; -1 for an unknown name. Ids shift when an earlier scene is
        // removed: with A, B and C stored, B is 1, and after deleting A it is 0.
        return new ArrayList(scenes.keySet()).indexOf(name);
    }

    /**
     * The inverse of getSceneId; an out-of-range id gives null.
     */
    public final String getSceneName(int sceneId) {
        List names = new ArrayList(scenes.keySet());
        return (sceneId >= 0 && sceneId < names.size()) ? (String) names.get(sceneId) : null;
    }

    public final int getSceneCount() {
        return scenes.size();
    }

    public final DisplayType getDisplayTypeOf(String name) {
        Scene s = getScene(name);
        return s == null ? null : s.getTextElementStyle();
    }

    public final ElementType getElementType(String sceneName, String handlerName) {
        Scene s = getScene(sceneName);
        SceneElementBase e = s == null ? null : s.getElementByName(handlerName);
        return e == null ? null : e.getType();
    }

    /**
     * Turning the flag on stores the value 1 under its name; turning it off removes the variable;
     * false only when no such scene exists.
     */
    public final boolean setSceneFlag(String name, String flag, boolean on) {
        Scene s = getScene(name);
        if (s == null)
            return false;
        if (on)
            s.putVariable(flag, "1");
        else
            s.removeVariable(flag);
        return true;
    }

    public final boolean isSceneFlagged(String name) {
        Scene s = getScene(name);
        return s != null && s.isSelected();
    }

    public final boolean isSceneLocked(String name) {
        Scene s = getScene(name);
        return s != null && s.isLocked();
    }

    /**
     * Scenes of the project (all when projectId is negative), in the project's order or by name.
     */
    public final List listScenesSorted(int projectId, SceneSort sort, boolean all) {
        // Names a project lists but the store lacks are skipped.
        List result = new ArrayList();
        Project p = projectAt(projectId);
        Collection names = p == null ? scenes.keySet() : p.getSceneNames();
        for (Iterator it = names.iterator(); it.hasNext(); ) {
            Scene s = getScene((String) it.next());
            if (s != null)
                result.add(s);
        }
        // Only SceneSort.Alpha reorders; otherwise the project's or store's order is kept.
        if (sort == SceneSort.Alpha)
            Collections.sort(result, new NamedItemComparator(this));
        return result;
    }

    public final ArrayList getSceneNames(int projectId, SceneSort sort, boolean activeFirst) {
        ArrayList names = new ArrayList();
        for (Iterator it = listScenesSorted(projectId, sort, true).iterator(); it.hasNext(); )
            names.add(((Scene) it.next()).getName());
        return names;
    }

    /**
     * Ids in the numbering of getSceneId; an empty prefix matches every scene.
     */
    public final List getSceneIds(String namePrefix) {
        List ids = new ArrayList();
        int id = 0;
        for (Iterator it = scenes.keySet().iterator(); it.hasNext(); id++)
            if (((String) it.next()).startsWith(namePrefix))
                ids.add(id);
        return ids;
    }

    /**
     * Asks SceneManager whether the named scene exists at this moment; unknown ids give false.
     */
    public final boolean isSceneShowing(int sceneId) {
        String name = getSceneName(sceneId);
        return name != null && SceneManager.exists(name);
    }

    public final ActivityWindowType getSceneType(String name) {
        return PropertiesElement.getWindowType(getDisplayTypeOf(name));
    }

    public final boolean isFullscreenCapable(String name) {
        Scene s = getScene(name);
        return s != null && s.isFullscreen();
    }

    public final boolean hasOverlayIssue(String name) {
        Scene s = getScene(name);
        return s != null && s.isOverlay() && !s.supportsOverlay();
    }

    /**
     * With searchAll, any scene that has the element counts.
     */
    public final boolean hasElement(String sceneName, String elementName, boolean searchAll) {
        // Without searchAll, only a scene with exactly sceneName is checked.
        for (Iterator it = scenes.values().iterator(); it.hasNext(); ) {
            Scene s = (Scene) it.next();
            if ((searchAll || s.getName().equals(sceneName)) && s.hasElement(elementName))
                return true;
        }
        return false;
    }

    public final ArrayList getElementNames(String sceneName, int actionCode) {
        Scene s = getScene(sceneName);
        return s == null ? new ArrayList() : s.getElementNames(actionCode);
    }

    /**
     * The first project with the given name wins; if none has it, projectId decides, and an
     * out-of-range id lists all scenes.
     */
    public final List getSceneList(String projectName, int projectId) {
        for (int i = 0; i < projects.size(); i++)
            if (((Project) projects.get(i)).getName().equals(projectName))
                return listScenesSorted(i, SceneSort.User, true);
        return listScenesSorted(projectId, SceneSort.User, true);
    }

    /**
     * A negative handlerId adds the names of all elements; otherwise only the element at that
     * index, and nothing when the index is past the end.
     */
    public final void collectReferencedValues(int sceneId, int handlerId, Collection values) {
        Scene s = getScene(getSceneName(sceneId));
        if (s == null)
            return;
        for (int i = 0; i < s.getElementCount(); i++)
            if (handlerId < 0 || handlerId == i)
                values.add(s.getElementAt(i).getName());
    }

    // ---------------------------------------------------------------------------- exported apps

    /**
     * Checks every item's references against this data and the installed apps before a run.
     */
    public final void prepare() {
        // Needs the context, so a store built by the no-argument constructor must have one set
        // first. Tasks, profiles and scenes are checked in that order.
        PackageManager pm = context.getPackageManager();
        for (Iterator it = tasks.values().iterator(); it.hasNext(); )
            ((Task) it.next()).updateReferences(pm, this);
        for (Iterator it = profiles.values().iterator(); it.hasNext(); )
            ((TaskerProfile) it.next()).relinkItems(pm, this);
        for (Iterator it = scenes.values().iterator(); it.hasNext(); )
            ((Scene) it.next()).validateElements(pm, this);
    }

    /**
     * True when a scene of the project has an element of the feature's type.
     */
    public final boolean usesFeature(int projectIndex, ProjectFeature feature) {
        // Every ProjectFeature name must also be an ElementType constant name, since Enum.valueOf
        // throws for any name it lacks.
        ElementType type = ElementType.valueOf(feature.name());
        for (Iterator it = listScenesSorted(projectIndex, SceneSort.User, true).iterator(); it.hasNext(); )
            if (((Scene) it.next()).hasElementOfType(type))
                return true;
        return false;
    }

    /**
     * Package to name of each plugin that the tasks' plugin actions fire (arg 1 the package, arg 2
     * the name). Callers pass false for conditions, so only actions are scanned.
     */
    public final HashMap getNeededPlugins(boolean withConditions) {
        // The argument is not read. A later action naming the same package replaces the earlier
        // name, and actions with an empty package are skipped.
        HashMap result = new HashMap();
        for (Iterator it = tasks.values().iterator(); it.hasNext(); )
            for (Iterator ai = ((Task) it.next()).getActions().iterator(); ai.hasNext(); ) {
                TaskAction a = (TaskAction) ai.next();
                if (ActionSpecs.isPluginCode(a.getCode()) && a.getStringArg(1).getValue().length() > 0)
                    result.put(a.getStringArg(1).getValue(), a.getStringArg(2).getValue());
            }
        return result;
    }

    public final boolean usesAction(int code) {
        for (Iterator it = tasks.values().iterator(); it.hasNext(); )
            for (Iterator ai = ((Task) it.next()).getActions().iterator(); ai.hasNext(); )
                if (((TaskAction) ai.next()).getCode() == code)
                    return true;
        return false;
    }

    // whether a task sends one of the actions that ExecuteService hands to a Zoom widget
    public final boolean needsZoom() {
        // Each code costs a full scan of all task actions, stopping at the first one found.
        int[] zoomCodes = {721, 740, 741, 742, 760, 761, 762, 793};
        for (int i = 0; i < zoomCodes.length; i++)
            if (usesAction(zoomCodes[i]))
                return true;
        return false;
    }

    /**
     * Scans every item of every profile, matching states and events alike on their code.
     */
    public final boolean usesCondition(int code) {
        for (Iterator it = profiles.values().iterator(); it.hasNext(); ) {
            TaskerProfile p = (TaskerProfile) it.next();
            for (int i = 0; i < p.getItemTotalCount(); i++) {
                ContextBase c = p.getItem(i);
                if ((c instanceof ProfileContext && ((ProfileContext) c).getCode() == code)
                        || (c instanceof TaskerEvent && ((TaskerEvent) c).getCode() == code))
                    return true;
            }
        }
        return false;
    }

    /**
     * A store of the scenes that the project names or reaches through its tasks and scenes.
     */
    public final DataStore getProjectScenes(PackageManager pm, Project project) {
        // The result holds the same Scene objects as this store, not copies, so changes to them
        // show in both.
        DataStore result = new DataStore();
        result.context = context;
        for (Iterator it = project.collectDependencies(pm, this).iterator(); it.hasNext(); ) {
            EntityRef ref = (EntityRef) it.next();
            if (ref.getType() == EntityType2.Scene && hasScene(ref.getName()))
                result.scenes.put(ref.getName(), getScene(ref.getName()));
        }
        return result;
    }

    /**
     * A store of the project, profile, task or scene and of the items that it reaches: what an
     * export file holds.
     */
    public final DataStore exportOf(PackageManager pm, Object item) {
        // The item itself and every reference that resolves here go into the result as the same
        // objects; item must be a Project or an Entity, or the cast fails.
        DataStore result = new DataStore();
        result.context = context;
        Set refs = item instanceof Project ? ((Project) item).collectDependencies(pm, this) : ((Entity) item).getDependencies(pm, this);
        if (item instanceof Project)
            result.projects.add(item);
        else
            result.putEntity((Entity) item);
        for (Iterator it = refs.iterator(); it.hasNext(); ) {
            EntityRef ref = (EntityRef) it.next();
            if (ref.canResolve() && hasEntityRef(ref))
                result.putEntity(resolveEntity(ref));
        }
        return result;
    }

    private void putEntity(Entity e) {
        // Anything that is neither a Task nor a TaskerProfile is taken to be a Scene.
        if (e instanceof Task)
            tasks.put(((Task) e).getTaskId(), e);
        else if (e instanceof TaskerProfile)
            profiles.put(((TaskerProfile) e).getId(), e);
        else
            scenes.put(((Scene) e).getName(), e);
    }

    /**
     * Adds the source's profiles, named tasks or scenes (by type) to the project at projectIndex,
     * with the tasks that they run under new ids; a task or scene whose name is taken here is not
     * added again, and a link to such a task goes to the one here.
     */
    public final void importItems(PackageManager pm, DataStore source, EntityType type, int projectIndex) {
        // Any type other than profile, scene or task gives an empty collection, so nothing is
        // imported.
        Collection items = type == EntityType.Profile ? source.profiles.values() : type == EntityType.Scene ? source.scenes.values()
                : type == EntityType.Task ? source.tasks.values() : new ArrayList();
        HashMap remap = new HashMap();
        for (Iterator it = items.iterator(); it.hasNext(); ) {
            Entity item = (Entity) it.next();
            // Unnamed tasks are not imported on their own; they arrive only through the profiles
            // or scenes that run them.
            if (item instanceof Task && !item.hasName())
                continue;
            Set refs = item.getDependencies(pm, source);
            if (item instanceof Task)
                refs.add(new EntityRef(EntityType.Task, ((Task) item).getTaskId()));
            for (Iterator ri = refs.iterator(); ri.hasNext(); ) {
                EntityRef ref = (EntityRef) ri.next();
                // Resolved in the source store, where the reference's ids and names are valid.
                Task t = ref.getType() == EntityType2.Task ? (Task) source.resolveEntity(ref) : null;
                // The remap keeps each source task imported once even when several items run it.
                if (t != null && !remap.containsKey(t.getTaskId()))
                    remap.put(t.getTaskId(), importTask(t, projectIndex));
            }
            if (item instanceof TaskerProfile) {
                // Profiles are always added under a new id, with their task ids moved by remap;
                // projectIndex must be in range, as the profile is listed there without a check.
                TaskerProfile p = new TaskerProfile((TaskerProfile) item, nextId(profiles));
                p.remapTaskTypes(remap);
                profiles.put(p.getId(), p);
                projectAt(projectIndex).addProfile(p.getId());
            } else if (item instanceof Scene && !hasScene(item.getName())) {
                ((Scene) item).remapTasks(remap);
                addSceneToProject((Scene) item, projectIndex);
            }
        }
    }

    private int importTask(Task task, int projectIndex) {
        // A named task whose name exists here is not copied; its existing id is returned so links
        // go to the task already here.
        if (task.hasName() && hasTaskName(task.getName()))
            return getTaskByName(task.getName()).getTaskId();
        Task copy = task.copyTask();
        // Setting -1 makes addTaskToProject give the copy a new id: with ids 1 to 5 here, a source
        // task 2 becomes 6, and remap records 2 to 6.
        copy.setTaskId(-1);
        addTaskToProject(copy, projectIndex);
        return copy.getTaskId();
    }

    public final ArrayList getSorted(int projectId, SceneSort sort) {
        return new ArrayList(listScenesSorted(projectId, sort, true));
    }

    public final String[] getNames(ArrayList scenes) {
        // Every item must be a Scene, as each is cast.
        String[] names = new String[scenes.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = ((Scene) scenes.get(i)).getName();
        return names;
    }

    // the icon of each listed task that has one; null for the rest, scenes carrying none
    public final IconSource[] getIcons(ArrayList items) {
        // Entries for scenes, and for tasks without an icon, stay null.
        IconSource[] icons = new IconSource[items.size()];
        for (int i = 0; i < icons.length; i++)
            if (items.get(i) instanceof Task && ((Task) items.get(i)).hasIcon())
                icons[i] = ((Task) items.get(i)).getIcon();
        return icons;
    }

    // the scenes of the first project, from which an exported app's start scene is chosen
    public final int getSceneChoiceCount() {
        // 0 when there is no first project.
        Project p = projectAt(0);
        return p == null ? 0 : p.getSceneNames().size();
    }

    // ---------------------------------------------------------------------------- entities

    public final boolean hasEntityRef(EntityRef ref) {
        return resolveEntity(ref) != null;
    }

    public final Entity resolveEntity(EntityRef ref) {
        // Profiles resolve by id and scenes by name; a task reference resolves by name when it has
        // one, else by id; any other type gives null.
        switch (ref.getType()) {
            case Profile:
                return getProfile(ref.getId());
            case Task:
                return ref.getName() == null ? getTask(ref.getId()) : getTaskByName(ref.getName());
            case Scene:
                return getScene(ref.getName());
            default:
                return null;
        }
    }

    /**
     * Marks the item as edited now.
     */
    public final void touchEntity(Entity entity) {
        // Only the entity's edit date changes; nothing is saved here.
        entity.touchEditDate();
    }
}
