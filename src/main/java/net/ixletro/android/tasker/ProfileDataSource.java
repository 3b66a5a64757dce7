/*
 * Declares queries about stored tasks, profiles, scenes, projects and variables, plus a few
 * operations that change data, such as remapping task ids and setting scene flags. Lists, sets and
 * maps are raw types, so callers cast the elements themselves. TaskerProfile.relinkItems passes an
 * implementation to each item's onPackageChanged. Nothing in the declaration fixes the element
 * types, so implementations and callers must agree on them.
 */
package net.ixletro.android.tasker;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public interface ProfileDataSource
{
    /**
     * Both listing methods are scoped by a project id and take a sort choice. getSceneNames also
     * takes a flag for putting active scenes first.
     */
    ArrayList listTasks (int projectId, TaskSort sort);
    ArrayList getSceneNames (int projectId, SceneSort sort, boolean activeFirst);

    ArrayList taskNames(ArrayList taskIds);
    boolean hasTaskId (int taskId);
    boolean hasTask (String name);
    boolean hasTask (int taskId);
    ArrayList taskIdsOf (ArrayList taskNames);
    Task getTask (int taskId);
    Task getTask(String name);

    List profileIdsByName (String name);
    ArrayList getProfileNames ();
    boolean hasProfileNamed(String name);
    boolean hasProfileId (int profileId);
    String getNameById(int profileId);

    Scene getScene(String name);
    boolean hasScene(String name);
    DisplayType getDisplayTypeOf(String name);

    List getSceneList(String projectName, int projectId);
    IconSource getHandler(String name);

    int findProjectOfTask (int taskId);
    int countProjects ();
    String getProjectName (int projectId);


    Set getVariableNames(int max, boolean local);
    void addVariableNames(int scopeId, int max, Set names);
    void collectReferencedValues(int sceneId, int handlerId, Collection values);
    /**
     * The only member that takes a Context. The remap argument is a raw HashMap, so the key and
     * value types are a contract between the caller and the implementation.
     */
    void remapTaskIds(Context context, int projectId, HashMap remap);

    boolean isProfileActive(int profileId);
    boolean setSceneFlag(String name, String flag, boolean on);
    boolean hasEventNamed (int projectId, int filterType, String name);
    boolean hasEntityRef(EntityRef entityRef);
    boolean isSceneFlagged(String name);
    boolean isSceneLocked(String name);
    int getSceneId (String name);
    ElementType getElementType(String sceneName, String handlerName);
    boolean hasElement(String sceneName, String elementName, boolean searchAll);
    ArrayList getElementNames(String sceneName, int actionCode);
    ActivityWindowType getSceneType(String name);
    List getSceneIds(String namePrefix);
    boolean isSceneShowing(int sceneId);
    boolean isFullscreenCapable(String name);
    boolean hasOverlayIssue(String name);
    boolean hasDataSource(int code, int index, String name);


    ArrayList getSortedTasks();
}
