/*
 * Lists the current project's profiles, tasks, scenes and user variables, one action bar tab per
 * EntityType in enum order, and routes edits made in popups, dialogs and editor activities back
 * into the DataStore. Selecting a tab sets currentType; rebuildList swaps in that type's adapter
 * and item click listener, and refreshList refills it from the store for the current page. Edit
 * handlers call onEntitiesChanged, which saves and then refills the shown type or updates the
 * other tabs' counts. Context editors are started with their context type, 0 to 7, as request
 * code, and project exports with 100 plus the project index; onActivityResult tells the two apart
 * by that code. The current page and each tab's selected id persist in preferences.
 */
package net.ixletro.android.tasker;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The launcher screen: tabs of the current project's profiles, tasks and scenes, and the
 * variables, each listing what the DataStore holds.
 */
public class Main extends Activity implements ActionBar.TabListener, ItemPressListener {
    /**
     * The editing store that every list reads; reloadData saves it and then reassigns this field
     * from DataStore.getForEditing.
     */
    DataStore dataStore;
    /**
     * The profile that popups, context editors and deletion act on; null means a context returned
     * by an editor makes a new profile in onActivityResult.
     */
    TaskerProfile selected;
    /**
     * After a profile row press: the task slot (subPosition minus MAX_ITEMS) or the pressed
     * context's type; clearSelection resets it to 0.
     */
    int subMode;
    /**
     * Its ordinal is also the tab position, because setTabsDisplay adds tabs in EntityType order
     * and onTabSelected maps a position back through EntityType.values().
     */
    EntityType currentType = EntityType.Profile;
    ProfileListAdapter profileList;
    TaskListAdapter taskList;
    SceneListAdapter sceneList;
    VariableAdapter adapter;
    /**
     * Project page selection; selectIndex sends an index to its listener after the listener's
     * check, and showProject resets its index.
     */
    Pages callback;
    View overlay;
    /**
     * The dragged row's position while a drag is under way, -1 otherwise; resetDrag sets this and
     * both coordinates back to -1.
     */
    int dragState = -1;
    int dragX = -1;
    int dragY = -1;

    /**
     * Index of the current project in the data store; showProject stores it under the "page"
     * preference and onCreate selects it again.
     */
    private int page = 0;
    /**
     * Adapter position of the lifted row, -1 when none; a drop only moves an item while this is
     * set.
     */
    private int dragFrom = -1;
    /**
     * Bits added by setAllowBack; any set bit lets the next back press leave even while the search
     * box shows, and every back press clears them.
     */
    private int backFlags = 0;
    private ListView list;
    private EditText search;
    private ProgressBar progress;
    private SharedPreferences prefs;
    /**
     * One entry per EntityType, indexed by ordinal, filled from preferences in onCreate and read
     * for the tab icons.
     */
    private final TabInfo[] tabInfos = new TabInfo[EntityType.values().length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageUtil.initLanguage(this);
        setContentView(R.layout.main);
        prefs = FileUtil.getPrefs(this);
        dataStore = DataStore.getForEditing(this);

        list = (ListView) findViewById(R.id.list);
        search = (EditText) findViewById(R.id.search);
        progress = (ProgressBar) findViewById(R.id.progress);
        overlay = findViewById(R.id.overlay);
        View empty = findViewById(R.id.empty);

        profileList = new ProfileListAdapter(this, dataStore);
        profileList.pressListener = this;
        taskList = new TaskListAdapter(this);
        sceneList = new SceneListAdapter(this);
        adapter = new VariableAdapter(this);
        callback = new Pages(new SelectionListener(this));

        // The empty view also takes long presses and drops below, so a tab with no rows still
        // reacts to them.
        list.setEmptyView(empty);
        list.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Only task and scene rows of an unlocked project get the rename, clone and delete
                // menu; returning false leaves the long press unhandled for profiles, variables
                // and locked projects.
                if (isLocked() || currentType == EntityType.Profile || currentType == EntityType.Variable)
                    return false;
                showItemMenu(view, list.getAdapter().getItem(position));
                return true;
            }
        });
        list.setOnTouchListener(new ListTouchListener(this, list));
        list.setOnDragListener(new ListDragListener(this, list));
        overlay.setOnClickListener(new ClickListener(this));
        empty.setOnLongClickListener(new MainLongClickListener(this));
        empty.setOnDragListener(new DragListener(this));
        findViewById(R.id.search_button).setOnClickListener(new ClickRunListener(this));
        search.addTextChangedListener(new SearchTextWatcher(this));

        // Tab data has to be loaded before setTabsDisplay, which reads tabInfos for the tab icons.
        TabInfo.loadFromPrefs(prefs, tabInfos);
        setTabsDisplay();
        // Posted to the list's queue, so the stored page is selected on the UI thread after
        // onCreate returns; the finish check is queued to run a second later.
        list.post(new SelectIndexRunnable(this, prefs.getInt("page", 0)));
        list.postDelayed(new DeferredFinishCheck(this), 1000);
    }

    // editors opened from here may have changed the data
    @Override
    protected void onResume() {
        super.onResume();
        // The message makes the refresh run after onResume returns rather than inside it.
        new RefreshHandler(this).sendEmptyMessage(0);
    }

    // on leaving, the monitor watches the profiles as they were left
    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so edits made on this screen are written out before the activity
        // can be stopped.
        dataStore.save(this);
        if (MonitorService.isEnabled(this))
            MonitorService.dispatchIntent(this, new Intent(), 9995);
    }

    @Override
    protected void onDestroy() {
        taskList.release();
        sceneList.release();
        super.onDestroy();
    }

    // ------------------------------------------------------------------ tabs

    final void setTabsDisplay() {
        // Without an action bar no tabs are built; the list is still rebuilt for the current type.
        ActionBar ab = ActionBarMenus.getActionBarOrWarn(this, "setTabsDisplay");
        if (ab == null) {
            rebuildList();
            return;
        }
        // Existing tabs are removed first, so a second call (refreshTabs with rebuild) replaces
        // the tabs instead of adding a second set.
        ab.removeAllTabs();
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        for (EntityType type : EntityType.values()) {
            // position serves as both the tab index and the tabInfos index, since tabs are added
            // in enum order.
            final int position = type.ordinal();
            final ActionBar.Tab tab = ab.newTab().setTabListener(this);
            TextView label = new TextView(this);
            // A click on the custom label selects its tab; a long click opens the tab's sort,
            // clear all and import menu, handled by TabMenuListener with that tab and position.
            label.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    tab.select();
                }
            });
            label.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    new AnchoredPopup(Main.this, v).addItem(TabMenuAction.SetSort.ordinal(), R.string.sort)
                            .addItem(TabMenuAction.ClearAll.ordinal(), R.string.clear_all)
                            .addItem(TabMenuAction.Import.ordinal(), R.string.import_data)
                            .setListener(new TabMenuListener(Main.this, tab, position)).show();
                    return true;
                }
            });
            tab.setCustomView(label);
            if (tabInfos[position].hasTabData())
                tab.setIcon(tabInfos[position].getTabData().toDrawable(this));
            // Only the tab of currentType is added as selected.
            ab.addTab(tab, type == currentType);
            // The count is set right after the tab is added, because setTabBadgeForType returns
            // early for any type whose tab index does not exist yet.
            setTabBadgeForType(type);
        }
    }

    // the tab shows its type's name and how many items it lists
    final void setTabBadgeForType(EntityType type) {
        ActionBar ab = getActionBar();
        // Returns without an action bar, or when the type's ordinal is not yet below the tab
        // count.
        if (ab == null || ab.getTabCount() <= type.ordinal())
            return;
        // Counts follow the current page: the project's profile ids (0 when the page has no
        // project), its tasks and scenes as listed in user order, and for any other type all user
        // variable names; a Task tab of a project with 3 tasks reads the type name, a space and 3.
        int count;
        switch (type) {
            case Profile:
                Project p = dataStore.getProject(page);
                count = p == null ? 0 : p.getProfileIds().size();
                break;
            case Task:
                count = dataStore.listTasks(page, TaskSort.User).size();
                break;
            case Scene:
                count = dataStore.listScenesSorted(page, SceneSort.User, true).size();
                break;
            default:
                count = VariableStore.getUserVarNames(this).size();
                break;
        }
        ((TextView) ab.getTabAt(type.ordinal()).getCustomView())
                .setText(ResourceUtil.getString(this, Entity.getTypeNameId(type)) + " " + count);
    }

    /**
     * tab.select runs first, so currentType is already the long-pressed tab's type when the sort
     * names are chosen.
     */
    final void setTabSort(ActionBar.Tab tab, int position) {
        tab.select();
        // Profile tabs offer the ProfileSort values and every other tab the TaskSort values; each
        // popup item's id is the enum ordinal, handled by ViewTypeListener.
        String[] names = new String[currentType == EntityType.Profile ? ProfileSort.values().length : TaskSort.values().length];
        AnchoredPopup popup = new AnchoredPopup(this, tab.getCustomView());
        for (int i = 0; i < names.length; i++)
            popup.addItem(i, (currentType == EntityType.Profile ? ProfileSort.values()[i] : TaskSort.values()[i]).toString());
        popup.setListener(new ViewTypeListener(this)).show();
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // The tab position indexes EntityType.values(), matching the order setTabsDisplay adds
        // tabs in.
        currentType = EntityType.values()[tab.getPosition()];
        // The selection and the search box belong to the old tab, so both are cleared before the
        // new adapter goes in; the options menu is then rebuilt for the new type.
        clearSelection();
        hideMenus();
        rebuildList();
        invalidateOptionsMenu();
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Reselecting only refills the current adapter and keeps the selection.
        refreshList();
    }

    final int currentTab() {
        return currentType.ordinal();
    }

    final EntityType currentDataType() {
        return currentType;
    }

    final int currentPageIndex() {
        return page;
    }

    /**
     * -1 when no profile is selected.
     */
    final int currentId() {
        return selected == null ? -1 : selected.getId();
    }

    // ------------------------------------------------------------------ lists

    // the current tab's adapter, filled from the store
    final void rebuildList() {
        // Each case sets both the adapter and the item click listener, so a row click reaches the
        // handler for the type on screen.
        switch (currentType) {
            case Profile:
                list.setAdapter(profileList);
                list.setOnItemClickListener(new ProfileItemClickListener(this));
                break;
            case Task:
                list.setAdapter(taskList);
                list.setOnItemClickListener(new TaskItemClickListener(this));
                break;
            case Scene:
                list.setAdapter(sceneList);
                // A scene click drops any profile selection and opens the scene editor unless the
                // project is locked.
                list.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                    public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                        clearSelection();
                        if (!isLocked())
                            editScene(((Scene) sceneList.getItem(position)).getName());
                    }
                });
                break;
            default:
                list.setAdapter(adapter);
                list.setOnItemClickListener(new VariableItemClickListener(this));
                break;
        }
        // refreshList then fills the adapter just set.
        refreshList();
    }

    final void refreshList() {
        // Task and scene lists use the project's own sort, or user order when the page has no
        // project.
        Project p = dataStore.getProject(page);
        switch (currentType) {
            case Profile:
                // Profiles refresh with the selected profile's id, -1 when none is selected.
                profileList.refresh(page, currentId(), true);
                break;
            case Task:
                taskList.setList(dataStore, page, p == null ? TaskSort.User : p.getTaskSort());
                break;
            case Scene:
                sceneList.setScenes(dataStore, page, p == null ? SceneSort.User : p.getSceneSort());
                break;
            default:
                // Variables are read again from the store and filtered by the current search text.
                adapter.applyFilter();
                break;
        }
        // Every refresh also updates the count on the current tab.
        setTabBadgeForType(currentType);
    }

    final void refreshAll(boolean save) {
        refreshTypes(save, EntityType.values());
    }

    /**
     * Saves first when asked; the shown type is fully refilled, and the other listed types only
     * get their tab count updated.
     */
    final void refreshTypes(boolean save, EntityType[] types) {
        if (save)
            dataStore.save(this);
        for (EntityType type : types) {
            if (type == currentType)
                refreshList();
            else
                setTabBadgeForType(type);
        }
    }

    final void refreshTabs(boolean save, boolean rebuild, EntityType[] types) {
        // rebuild recreates all tabs first, which also rebuilds the list.
        if (rebuild)
            setTabsDisplay();
        refreshTypes(save, types);
    }

    /**
     * The edit handlers in this class call this to save and then refresh the types they touched.
     */
    final void onEntitiesChanged(EntityType[] types) {
        refreshTypes(true, types);
    }

    final void reloadData() {
        // Unsaved edits in the old store are written out before the field is replaced with what
        // getForEditing returns.
        dataStore.save(this);
        dataStore = DataStore.getForEditing(this);
    }

    final void clearSelection() {
        selected = null;
        subMode = 0;
    }

    /**
     * Each tab's selection is kept under "sel" plus the tab index and written synchronously by
     * commit; tab 0 with id 5 stores sel0 = 5.
     */
    final void setCurrentSelectionId(int tab, int id) {
        prefs.edit().putInt("sel" + tab, id).commit();
    }

    final void clearStoredSelection(EntityType type, String caller) {
        // Logs the caller's name, then removes the same "sel" key that setCurrentSelectionId
        // writes for this type's ordinal.
        TaskerLog.logInfo("Main", caller + ": clear selection " + type);
        prefs.edit().remove("sel" + type.ordinal()).commit();
    }

    final void setAllowBack(int flag) {
        backFlags |= flag;
    }

    @Override
    public void onBackPressed() {
        // Back leaves the activity when a flag allows it or the search box is not shown; otherwise
        // it only hides the search box and the options menu.
        if (backFlags != 0 || search.getVisibility() != View.VISIBLE)
            super.onBackPressed();
        else
            hideMenus();
        // Flags last for one back press only.
        backFlags = 0;
    }

    final boolean isLocked() {
        Project p = dataStore.getProject(page);
        // A page with no project counts as unlocked.
        return p != null && p.isLocked();
    }

    final void setProgress(boolean on, boolean keepVisible) {
        // When turned off, keepVisible keeps the bar's space (INVISIBLE) instead of collapsing it
        // (GONE).
        progress.setVisibility(on ? View.VISIBLE : (keepVisible ? View.INVISIBLE : View.GONE));
    }

    final void hideMenus() {
        closeOptionsMenu();
        search.setVisibility(View.GONE);
    }

    final void enableWifi() {
        ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        overlay.setVisibility(View.GONE);
    }

    // ------------------------------------------------------------------ options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBarMenus.addMenuItem(this, 10, menu, R.string.add, R.attr.iconAddAB);
        ActionBarMenus.addSearchItem(this, 11, menu);
        ActionBarMenus.addExportItem(this, 3, true, menu);
        menu.add(Menu.NONE, 18, Menu.NONE, R.string.backup);
        menu.add(Menu.NONE, 12, Menu.NONE, R.string.restore);
        menu.add(Menu.NONE, 13, Menu.NONE, R.string.clear_data);
        menu.add(Menu.NONE, 14, Menu.NONE, R.string.delete_backup);
        menu.add(Menu.NONE, 17, Menu.NONE, R.string.project);
        menu.add(Menu.NONE, 15, Menu.NONE, R.string.settings);
        menu.add(Menu.NONE, 16, Menu.NONE, R.string.licence);
        return true;
    }

    /**
     * The item ids used in onCreateOptionsMenu: 10 add, 11 search, 3 export, 18 backup, 12
     * restore, 13 clear data, 14 delete backup, 17 project, 15 settings, 16 licence.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The branch order matters: id 10 in a locked project matches no later branch and goes to
        // the superclass; id 18 first writes userbackup.xml and toasts on success, and only a
        // failed write reaches the second 18 test, which shows the error. Ids 12 to 14 share one
        // prompt titled by the menu item, with BackupHandler for 12, ClearDataHandler for 13 and
        // DeleteFileHandler for 14.
        if (item.getItemId() == 11)
            showSearch();
        else if (item.getItemId() == 17)
            selectProject();
        else if (item.getItemId() == 3)
            exportItem();
        else if (item.getItemId() == 10 && !isLocked())
            addItem(findViewById(R.id.search_button));
        else if (item.getItemId() == 18 && writeData(new File(FileUtil.getExternalDir(), "userbackup.xml"), dataStore))
            FileUtil.showToast(this, R.string.button_label_ok, new Object[0]);
        else if (item.getItemId() == 18)
            FileUtil.showError(this, 26, new Object[] { "userbackup.xml" });
        else if (item.getItemId() == 15 || item.getItemId() == 16)
            startActivity(new Intent(this, item.getItemId() == 15 ? Settings.class : Licence.class));
        else if (item.getItemId() >= 12 && item.getItemId() <= 14)
            PromptDialog.createDialog(this, item.getItemId() == 12 ? new BackupHandler(this)
                    : item.getItemId() == 13 ? (Handler) new ClearDataHandler(this) : new DeleteFileHandler(this),
                    -1, item.getTitle().toString(), R.string.button_label_ok, R.string.button_label_cancel, -1, 0).show(this);
        else
            return super.onOptionsItemSelected(item);
        return true;
    }

    // a new item of the current tab's type
    private void addItem(View anchor) {
        // Profiles begin by picking a context type, tasks go through the new-task name popup,
        // scenes are named inline, and the variable tab prompts for text handled by
        // TextResultHandler.
        if (currentType == EntityType.Profile)
            startContextMenu(anchor);
        else if (currentType == EntityType.Task)
            editTaskTitle(anchor, null, true, 0);
        else if (currentType == EntityType.Scene)
            askName(anchor, null, new NameHandler() {
                void onName(String name) {
                    // A name that is already a scene shows an error and creates nothing; otherwise
                    // the scene joins the current page, is saved through onEntitiesChanged and
                    // opens in the editor.
                    if (dataStore.hasScene(name))
                        FileUtil.showError(Main.this, 1354, new Object[] { name });
                    else {
                        Scene scene = new Scene();
                        scene.setName(name);
                        dataStore.addSceneToProject(scene, page);
                        onEntitiesChanged(new EntityType[] { EntityType.Scene });
                        editScene(name);
                    }
                }
            });
        else
            PromptDialog.createDialog(this, new TextResultHandler(this), 1280, null, R.string.button_label_ok, R.string.button_label_cancel, -1, 1).show(this);
    }

    // ------------------------------------------------------------------ search

    final void showSearch() {
        // The variable tab filters in place through the search box; the other tabs pick a name
        // from the current list in a dialog.
        if (currentType == EntityType.Variable) {
            search.setVisibility(View.VISIBLE);
            search.requestFocus();
        } else
            new SearchDialog(this, currentNames()).show();
    }

    /**
     * Names in adapter order, so an index into this list is a list position, as lookup and select
     * rely on.
     */
    private List currentNames() {
        List names = new ArrayList();
        android.widget.ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            names.add(nameOf(a.getItem(i)));
        return names;
    }

    /**
     * An item that is neither a profile nor a task is cast to Scene.
     */
    private String nameOf(Object item) {
        if (item instanceof TaskerProfile)
            return ((TaskerProfile) item).getLabel(getResources());
        if (item instanceof Task)
            return ((Task) item).getLabel();
        return ((Scene) item).getName();
    }

    final int lookup(String name) {
        // -1 when the name is not in the current list.
        return currentNames().indexOf(name);
    }

    final void select(int position) {
        // Negative positions, such as a lookup that found nothing, are ignored.
        if (position < 0)
            return;
        list.setSelection(position);
        // Profiles are selected and opened, tasks open in MacroEdit, and any other position is
        // taken as a scene row.
        if (currentType == EntityType.Profile)
            openItem(position);
        else if (currentType == EntityType.Task)
            openTask(position);
        else
            editScene(((Scene) sceneList.getItem(position)).getName());
    }

    // ------------------------------------------------------------------ projects (pages)

    /**
     * The project pages: taps and long presses on a page index go to the selection callback.
     */
    static final class Pages {
        final SelectionCallback listener;
        int index = 0;

        Pages(SelectionCallback listener) {
            this.listener = listener;
        }

        /**
         * -1 skips the check and goes straight to onSelected; any other index must pass onCheck
         * first.
         */
        final void selectIndex(int i) {
            if (i == -1 || listener.onCheck(i))
                listener.onSelected(i);
        }

        /**
         * Records the index without notifying the listener.
         */
        final void reset(int i) {
            index = i;
        }
    }

    final boolean hasItem(int code) {
        // Valid project indices run from 0 to countProjects minus 1.
        return code >= 0 && code < dataStore.countProjects();
    }

    /**
     * Switches the page, stores it for the next onCreate, syncs the pages index, then refreshes
     * every type without saving.
     */
    final void showProject(int code) {
        page = code;
        prefs.edit().putInt("page", code).commit();
        callback.reset(code);
        refreshAll(false);
    }

    // the project pages to pick from, the last entry adding one
    final void selectProject() {
        // The extra Add entry sits at index countProjects, so hasItem rejects it: with 3 projects,
        // a tap on Add (index 3) reaches selectIndex as -1, and a long press on it does nothing.
        List names = new ArrayList();
        for (Project p : projects())
            names.add(p.getName());
        names.add(getString(R.string.add));
        ListPickerDialog.newInstanceWithTitleRes(this, new Handler() {
            public void handleMessage(Message m) {
                // Message 1 picks a page and message 2 opens the project's menu.
                if (m.what == 1)
                    callback.selectIndex(hasItem(m.getData().getInt("index")) ? m.getData().getInt("index") : -1);
                else if (m.what == 2 && hasItem(m.getData().getInt("index")))
                    showProjectMenu(m.getData().getInt("index"));
            }
        }, R.string.project).enableLongClicks(-1).setItemNames(names).show(this);
    }

    // a project's menu, from a long press in the picker: its settings as an app of its own (KidConfig)
    final void showProjectMenu(final int index) {
        ListPickerDialog.newInstance(new Handler() {
            public void handleMessage(Message m) {
                // The single entry sends the project's export, serialised, packed and encoded, as
                // the "d" extra to KidConfig; the request code 100 plus the index lets
                // onActivityResult find the project again.
                if (m.what == 1)
                    startActivityForResult(new Intent(Main.this, KidConfig.class).putExtra("d",
                            Bytes.encode(dataStore.exportOf(getPackageManager(), dataStore.getProject(index)).serialise(0).pack(0))), 100 + index);
            }
        }, dataStore.getProjectName(index)).setNames(new String[] { getString(R.string.export_app) }).show(this);
    }

    // the project menu: add a project after the last
    final void askNewProject(boolean add, boolean refresh, boolean ask) {
        // The new project is appended, saved and shown as the last page; with 2 projects it
        // becomes index 2.
        askName(list, null, new NameHandler() {
            void onName(String name) {
                dataStore.addProject(new Project(name));
                dataStore.save(Main.this);
                showProject(dataStore.countProjects() - 1);
            }
        });
    }

    // true when the action may run now; a locked project first asks for confirmation
    final boolean checkUnlocked(int code, Object[] args) {
        // Unlocked projects go ahead at once; in a locked one a prompt carries code and args to a
        // CallbackHandler, and the caller gets false.
        if (!isLocked())
            return true;
        PromptDialog.createDialog(this, new CallbackHandler(this, true, code, args), -1, getString(R.string.unlock),
                R.string.button_label_ok, R.string.button_label_cancel, -1, 0).show(this);
        return false;
    }

    /**
     * Code 11 shows the project whose index is args[0]; any other code rebuilds the tabs.
     */
    final void runDeferred(boolean locked, int code, Object[] args) {
        if (code == 11)
            showProject((Integer) args[0]);
        else
            setTabsDisplay();
    }

    final void showDialog(boolean error, String name) {
        // The string is found by resource name at run time; getIdentifier gives 0 when there is no
        // string of that name.
        int id = getResources().getIdentifier(name, "string", getPackageName());
        if (error)
            FileUtil.showError(this, id, new Object[0]);
        else
            PromptDialog.showResource(this, null, id);
    }

    final boolean deleteSelectedProfile() {
        // false when nothing is selected; otherwise the profile is deleted by id, marked touched
        // and the selection cleared, without saving or refreshing here.
        if (selected == null)
            return false;
        dataStore.deleteProfile(selected.getId());
        dataStore.touchEntity(selected);
        selected = null;
        return true;
    }

    /**
     * A new list on each call, in data store order.
     */
    private List<Project> projects() {
        List<Project> ps = new ArrayList<Project>();
        for (int i = 0; i < dataStore.countProjects(); i++)
            ps.add(dataStore.getProject(i));
        return ps;
    }

    // ------------------------------------------------------------------ profiles

    final void openItem(int position) {
        // Selects the row's profile and stores its id for this tab; MainHandler then gets a
        // message that is handled after this call returns.
        selected = (TaskerProfile) profileList.getItem(position);
        setCurrentSelectionId(currentTab(), selected.getId());
        new MainHandler(this).sendEmptyMessage(0);
    }

    // the profile row's press: a context line or a task line (enter, exit)
    @Override
    public void onItemPress(View view, int position, int subPosition, boolean select) {
        // Sub-positions from MAX_ITEMS up are task lines, the slot being subPosition minus
        // MAX_ITEMS (MAX_ITEMS + 1 is slot 1); lower ones index the profile's contexts.
        selected = (TaskerProfile) profileList.getItem(position);
        if (subPosition >= ProfileListAdapter.MAX_ITEMS) {
            subMode = subPosition - ProfileListAdapter.MAX_ITEMS;
            // select opens the slot's task menu; a plain press edits the task linked in that slot.
            if (select) {
                AnchoredPopup popup = new AnchoredPopup(this, view);
                for (TaskMenuAction a : TaskMenuAction.values())
                    popup.addItem(a.ordinal(), a.toString());
                popup.setListener(new ExitMenuListener(this, view, selected, subMode, 0)).show();
            } else
                editTask(selected.getTaskId(subMode));
        } else if (select) {
            // For a context, subMode becomes its type; a plain press reopens that context's editor
            // for the type.
            subMode = selected.getItem(subPosition).getType();
            AnchoredPopup popup = new AnchoredPopup(this, view);
            for (ProfileMenuAction a : ProfileMenuAction.values())
                popup.addItem(a.ordinal(), a.toString());
            popup.setListener(new ItemMenuListener(this, view, selected, subMode)).show();
        } else
            addProfileContext(selected, selected.getItem(subPosition).getType(), false);
    }

    final void displayEntityContents(int[] ids) {
        // Only the first id is used, as the profile passed to the refresh.
        profileList.refresh(page, ids[0], true);
    }

    final void editEntity(Entity entity, boolean focus) {
        // Anything that is not a task or a scene is taken as a profile and renamed.
        if (entity instanceof Task)
            editTask(((Task) entity).getTaskId());
        else if (entity instanceof Scene)
            editScene(((Scene) entity).getName());
        else
            editProfileTitle((TaskerProfile) entity, null, list);
    }

    // the context types to add: the popup choice is the type
    final void startContextMenu(View view) {
        AnchoredPopup popup = new AnchoredPopup(this, view);
        // Types 0 to 7 match the request codes that addProfileContext and onActivityResult use, so
        // the chosen item id is the context type.
        for (int type = 0; type <= 7; type++)
            popup.addItem(type, ContextBase.getNameFor(getResources(), type));
        popup.setListener(new ProfileMenuListener(this, view)).show();
    }

    final void showSelectConfigurableTask(View view) {
        List<String> names = new ArrayList<String>(dataStore.collectUniqueNames(3));
        AnchoredPopup popup = new AnchoredPopup(this, view);
        for (int i = 0; i < names.size(); i++)
            popup.addItem(i, names.get(i));
        // Names take ids from 0 and up; Add has its own fixed id, handled by SelectTaskListener.
        popup.addItem(9535435, R.string.add);
        popup.setListener(new SelectTaskListener(this, names)).show();
    }

    // opens the editor of a context of the type, for the profile (a new one when null)
    final void addProfileContext(TaskerProfile profile, int type, boolean isNew) {
        // The type picks the editor: 7 EventEdit, 1 TimeSelect, 2 DaySelect, 0 AppSelect, 3
        // LocationEdit, any other StateEdit; the type is also the request code.
        Intent intent = new Intent(this, type == 7 ? EventEdit.class : type == 1 ? TimeSelect.class : type == 2 ? DaySelect.class
                : type == 0 ? AppSelect.class : type == 3 ? LocationEdit.class : StateEdit.class)
                .putExtra("type", type).putExtra("new", isNew);
        if (profile != null)
            intent.putExtra("pid", profile.getId());
        // When editing an existing profile that already has a context of this type, that context
        // goes along packed under "scntxt"; otherwise the editor starts empty.
        if (profile != null && !isNew && profile.findItem(type) != null)
            intent.putExtra("scntxt", ((ActionSerializable) profile.findItem(type)).pack(0).toBundle());
        startActivityForResult(intent, type);
    }

    // the edited context goes into the profile, a new one in this project when none is selected,
    // which is then offered its entry task; the app picker's app ("ssc") makes an app list
    @Override
    protected void onActivityResult(int type, int resultCode, Intent data) {
        // Codes from 100 come back from the project menu's KidConfig: its "b" bundle becomes the
        // extras of project code minus 100, and the store is saved.
        if (type >= 100 && resultCode == RESULT_OK && hasItem(type - 100)) {
            dataStore.getProject(type - 100).setExtras(new KidData(new PackedData(data.getBundleExtra("b"))));
            dataStore.save(this);
            return;
        }
        // Context editors answer under "scntxt" and the app picker under "ssc"; a cancel, missing
        // data or a code past 7 ends here.
        Bundle bundle = (resultCode == RESULT_OK && data != null) ? data.getBundleExtra(type == 0 ? "ssc" : "scntxt") : null;
        if (bundle == null || type > 7)
            return;
        PackedData pd = new PackedData(bundle);
        // The app picker's bundle is wrapped as child "app" index 0 of a new ItemList container.
        if (type == 0) {
            pd = new PackedData(ItemList.NAME, 1);
            pd.putChild(PackedData.indexedKey("app", 0), new PackedData(bundle));
        }
        // The same type-to-class mapping as addProfileContext; any type other than 0, 1, 2, 3 and
        // 7 becomes a ProfileContext.
        ContextBase item = type == 7 ? new TaskerEvent(pd) : type == 1 ? new TimeCondition(pd) : type == 2 ? new DayRepeat(pd)
                : type == 0 ? new ItemList(pd) : type == 3 ? new LocationTask(pd) : new ProfileContext(pd);
        item.setType(type);
        boolean isNew = selected == null;
        if (isNew)
            selected = dataStore.addProfileToProject(this, page);
        selected.putItem(item);
        dataStore.touchEntity(selected);
        onEntitiesChanged(new EntityType[] { EntityType.Profile });
        // Only a newly made profile goes on to the task picker, whose pick is linked into slot 0.
        if (isNew)
            onAction(ProfileAction.ProfileAddOfType, list, selected, 0);
    }

    // the location editor opens on the named location; what it returns goes into the profile
    final void editLocation(ContextBase entry) {
        // A null entry opens nothing; the request code is the entry's type, so the result is taken
        // in like any other context edit.
        if (entry != null)
            startActivityForResult(new Intent(this, LocationEdit.class).putExtra("scntxt", ((ActionSerializable) entry).pack(0).toBundle()), entry.getType());
    }

    final void editProfileTitle(final TaskerProfile profile, ContextBase item, View view) {
        // The current name is prefilled; a cancelled or empty entry keeps the old name, since
        // askName then calls nothing.
        askName(view, profile.getName(), new NameHandler() {
            void onName(String name) {
                profile.setName(name);
                onEntitiesChanged(new EntityType[] { EntityType.Profile });
            }
        });
    }

    final void onAction(ProfileAction action, View view, final TaskerProfile profile, final int slot) {
        // Every task name is offered; the picked name is resolved back to its task, whose id is
        // linked into the profile's slot and saved through onEntitiesChanged.
        final List names = dataStore.getTaskNames();
        ListPickerDialog.newInstanceWithTitleRes(this, new Handler() {
            public void handleMessage(Message m) {
                // A null profile makes the pick do nothing.
                if (m.what == 1 && profile != null) {
                    profile.setTaskId(slot, dataStore.getTaskByName(m.getData().getString("text")).getTaskId());
                    dataStore.touchEntity(profile);
                    onEntitiesChanged(new EntityType[] { EntityType.Profile });
                }
            }
        }, R.string.task).setItemNames(names).show(this);
    }

    final void unlinkTask(TaskerProfile profile, int slot) {
        // -1 leaves the slot with no task.
        profile.setTaskId(slot, -1);
        dataStore.touchEntity(profile);
        onEntitiesChanged(new EntityType[] { EntityType.Profile });
    }

    // ------------------------------------------------------------------ tasks and scenes

    final void openTask(int position) {
        editTask(((Task) taskList.getItem(position)).getTaskId());
    }

    final void editTask(int taskId) {
        startActivity(new Intent(this, MacroEdit.class).putExtra("tid", taskId));
    }

    // renames the task, or makes a new task when task is null, else a copy of it, under the typed name
    final void editTaskTitle(View view, final Task task, boolean isNew, int flags) {
        // Renaming refuses a name another task already has and shows an error instead.
        if (!isNew) {
            askName(view, task.getName(), new NameHandler() {
                void onName(String name) {
                    if (dataStore.hasTaskName(name))
                        FileUtil.showError(Main.this, 1660, new Object[0]);
                    else {
                        task.setName(name);
                        onEntitiesChanged(new EntityType[] { EntityType.Task });
                    }
                }
            });
            return;
        }
        NameInputPopup popup = new NameInputPopup(this, task == null ? null : task.getName());
        // A new task gets a fresh DataStore.newTask() when none was given; the popup's dismiss
        // listener receives it along with the popup.
        popup.showAt(view, new TaskDismissListener(this, popup, task == null ? DataStore.newTask() : task));
    }

    final void editScene(String sceneName) {
        startActivity(new Intent(this, SceneEdit.class).putExtra("sc", sceneName));
    }

    // rename, clone or delete a task or scene
    private void showItemMenu(final View view, final Object item) {
        AnchoredPopup popup = new AnchoredPopup(this, view);
        // Only tasks get Name; scenes get Clone and Delete. The choice comes back as the
        // ProfileMenuAction ordinal.
        if (item instanceof Task)
            popup.addItem(ProfileMenuAction.Name.ordinal(), R.string.name);
        popup.addItem(ProfileMenuAction.Clone.ordinal(), R.string.clone);
        popup.addItem(ProfileMenuAction.Delete.ordinal(), R.string.button_label_delete);
        popup.setListener(new ChoiceListener() {
            public void onChoice(AnchoredPopup p) {
                if (p.isCancelled())
                    return;
                ProfileMenuAction choice = ProfileMenuAction.values()[p.getChoice()];
                // For tasks, Name renames in place (isNew false) and Clone goes through the
                // new-task popup with this task.
                if (item instanceof Task) {
                    // Profiles are refreshed along with tasks, as profiles link tasks by id.
                    if (choice == ProfileMenuAction.Delete) {
                        dataStore.deleteTask(((Task) item).getTaskId());
                        onEntitiesChanged(new EntityType[] { EntityType.Task, EntityType.Profile });
                    } else
                        editTaskTitle(view, (Task) item, choice == ProfileMenuAction.Clone, 0);
                } else if (choice == ProfileMenuAction.Clone)
                    cloneScene(view, (Scene) item);
                else {
                    dataStore.deleteScene(((Scene) item).getName());
                    onEntitiesChanged(new EntityType[] { EntityType.Scene });
                }
            }
        }).show();
    }

    final void cloneScene(View view, Scene scene) {
        // The clone is named in a popup prefilled with the source scene's name.
        NameInputPopup popup = new NameInputPopup(this, scene.getName());
        popup.showAt(view, new SceneDismissListener(this, popup, scene));
    }

    // adds the items of the tab's type in the picked file to the current project
    final void importEntities(final EntityType type) {
        // Only .xml names in the external directory are offered; a null listing gives an empty
        // picker.
        final File[] files = FileUtil.getExternalDir().listFiles();
        final List names = new ArrayList();
        if (files != null)
            for (File f : files)
                if (f.getName().endsWith(".xml"))
                    names.add(f.getName());
        ListPickerDialog.newInstanceWithTitleRes(this, new Handler() {
            public void handleMessage(Message m) {
                if (m.what != 1)
                    return;
                // The file is loaded into a separate store first, so a file that fails to load
                // leaves the current data untouched; only items of the given type go into the
                // current page.
                DataStore source = new DataStore();
                if (source.load(Main.this, "Main", FileUtil.readFile(new File(FileUtil.getExternalDir(), m.getData().getString("text"))))) {
                    dataStore.importItems(getPackageManager(), source, type, page);
                    refreshAll(true);
                } else
                    FileUtil.showError(Main.this, 26, new Object[] { m.getData().getString("text") });
            }
        }, R.string.import_data).setItemNames(names).show(this);
    }

    // the current project or an item of the tab, picked, to a file that the tab's import reads
    final void exportItem() {
        final List names = new ArrayList();
        // Entry 0 is the project; the later entries are the list's rows shifted by one, so index
        // minus 1 is the adapter position.
        names.add(dataStore.getProject(page).getName());
        if (currentType != EntityType.Variable)
            names.addAll(currentNames());
        ListPickerDialog.newInstanceWithTitleRes(this, new Handler() {
            public void handleMessage(Message m) {
                if (m.what != 1)
                    return;
                int index = m.getData().getInt("index");
                Object item = index == 0 ? dataStore.getProject(page) : list.getAdapter().getItem(index - 1);
                // The file is named after the picked entry: a task shown as Alarm goes to
                // Alarm.xml in the external directory.
                File file = new File(FileUtil.getExternalDir(), names.get(index) + ".xml");
                if (writeData(file, dataStore.exportOf(getPackageManager(), item)))
                    FileUtil.showInfoText(Main.this, "%s", file.getPath());
            }
        }, 916).setItemNames(names).show(this);
    }

    // restores a backup: the data in the file (or the named file in the directory) in place of the current data
    final void restoreData(Activity activity, File file, String name, boolean confirm) {
        // A directory argument means the named file inside it.
        File source = file.isDirectory() ? new File(file, name) : file;
        // On success the loaded data is saved and every tab refreshed; a failure shows an error
        // naming the file.
        if (dataStore.load(activity, "Main", FileUtil.readFile(source)))
            refreshAll(true);
        else
            FileUtil.showError(activity, 26, new Object[] { source.getName() });
    }

    // ------------------------------------------------------------------ variables

    final void openVariable(ListItem item, View valueView, ListView listView, int position) {
        final String name = item.getLabel();
        // The prompt is prefilled with the variable's value; message 0 stores the typed text under
        // the same name and refreshes the list.
        PromptDialog dialog = PromptDialog.newInstance(new Handler() {
            public void handleMessage(Message m) {
                if (m.what == 0) {
                    VariableStore.storeVariable(Main.this, name, m.getData().getString("text"), true, null, "Main");
                    refreshList();
                }
            }
        }, name, VariableStore.getVariable(this, name), getString(R.string.button_label_ok), getString(R.string.button_label_cancel), null, 1);
        dialog.show(this);
    }

    /**
     * The user's variables, name and value, those whose name holds the filter text.
     */
    static final class VariableAdapter extends BaseListAdapter {
        /**
         * Held in lower case, as is each name when matched, so matching ignores case; the empty
         * filter matches every name.
         */
        private String filterText = "";
        private final List items = new ArrayList();

        VariableAdapter(Context c) {
            super(c, "VariableAdapter");
        }

        final void setFilterText(String text) {
            filterText = text.toLowerCase();
        }

        final void applyFilter() {
            items.clear();
            // Rebuilt from the variable store on each call, so added or removed variables show
            // after a refresh.
            for (Object name : VariableStore.getUserVarNames(ctx))
                if (((String) name).toLowerCase().contains(filterText))
                    items.add(new ListItem((String) name, null, null));
            notifyDataSetChanged();
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View view, ViewGroup parent) {
            // Recycled rows are reused; each drawn row reads its value from the store afresh.
            if (view == null)
                view = LayoutInflater.from(ctx).inflate(R.layout.variable_list_item, null);
            String name = ((ListItem) items.get(position)).getLabel();
            ((TextView) view.findViewById(R.id.name)).setText(name);
            ((TextView) view.findViewById(R.id.value)).setText(VariableStore.getVariable(ctx, name));
            return view;
        }
    }

    // ------------------------------------------------------------------ drag to reorder

    final void setDragState(int state) {
        dragState = state;
    }

    // the row at pos is lifted for dragging
    final void startRowDrag(ListView listView, int pos) {
        // While a row is lifted, dragState holds its position as well.
        dragFrom = pos;
        setDragState(pos);
        // Child views only cover visible rows, so the position is offset by the first visible one:
        // position 12 with row 10 at the top is child 2. An off-screen row starts no drag.
        View row = listView.getChildAt(pos - listView.getFirstVisiblePosition());
        if (row != null)
            row.startDragAndDrop(ClipData.newPlainText("pos", String.valueOf(pos)), new View.DragShadowBuilder(row), null, 0);
    }

    // a drag that ends where it began, or is dropped, resets the drag state
    final void resetDrag(boolean dropped) {
        // dragFrom is kept unless the drag was dropped.
        dragState = -1;
        dragX = -1;
        dragY = -1;
        if (dropped)
            dragFrom = -1;
    }

    final boolean handleListDrag(ListView listView, View view, DragEvent event) {
        // A drop on another row moves the item; a drop outside any row or on its own row only ends
        // the drag.
        if (event.getAction() == DragEvent.ACTION_DROP && dragFrom != -1) {
            int to = DragListHelper.findDropPosition(listView, (int) event.getX(), (int) event.getY());
            if (to != android.widget.AdapterView.INVALID_POSITION && to != dragFrom)
                moveItem(dragFrom, to);
            resetDrag(true);
        }
        // true keeps drag events coming to the list while a row is lifted or when a drag starts.
        return dragFrom != -1 || event.getAction() == DragEvent.ACTION_DRAG_STARTED;
    }

    // a drop outside the list cancels the drag
    final boolean handleDrag(View view, DragEvent event) {
        if (event.getAction() == DragEvent.ACTION_DROP)
            resetDrag(true);
        // Always true, so the empty view keeps receiving the drag and its drop.
        return true;
    }

    private void moveItem(int from, int to) {
        // Reorders within the project: the dragged row's profile id, task id or scene name moves
        // to the target position; with no project nothing moves.
        Project p = dataStore.getProject(page);
        if (p == null)
            return;
        if (currentType == EntityType.Profile)
            p.moveProfile(((TaskerProfile) profileList.getItem(from)).getId(), to);
        else if (currentType == EntityType.Task)
            p.moveTask(((Task) taskList.getItem(from)).getTaskId(), to);
        else
            p.moveScene(((Scene) sceneList.getItem(from)).getName(), to);
        onEntitiesChanged(new EntityType[] { currentType });
    }

    // ------------------------------------------------------------------ files

    // keeps an automatic backup of the data, one a day, dated, where the restore lists them
    final void writeDailyBackup() {
        // The US locale keeps the date digits the same whatever the device language; a file
        // already there for today is left alone, and only a failed write is logged.
        File backup = new File(DataStore.getBackupDir(), new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".xml");
        if (!backup.exists() && !writeData(backup, dataStore))
            TaskerLog.logError("Main", "writeDailyBackup: " + backup);
    }

    // the data into the file, in the form that the restore and the tab's import read; false without storage
    final boolean writeData(File file, DataStore data) {
        // The parent directory is created when needed; a file with no parent fails at once.
        return file.getParentFile() != null && FileUtil.ensureDir(file.getParentFile(), true) && FileUtil.writeText(file, data.serialise(0).toText(0));
    }

    final void selectBackupFile() {
        // Backups are keyed by a long and listed in the order sortedKeys gives with its true flag;
        // only file names are shown.
        Map backups = DataStore.listBackups(DataStore.getBackupDir());
        List names = new ArrayList();
        for (Long key : FileUtil.sortedKeys(backups.keySet(), true))
            names.add(((File) backups.get(key)).getName());
        ListPickerDialog.newInstanceWithTitleRes(this, new BackupFileHandler(this), R.string.backup).setItemNames(names).show(this);
    }

    final void storeKeystoreForUser(String fileName, String alias, String password) {
        // Stored in a private preferences file named fileName, with the alias as key.
        getSharedPreferences(fileName, MODE_PRIVATE).edit().putString(alias, password).commit();
    }

    final void finishLoading() {
        // Hides the progress bar entirely and refreshes every tab without saving.
        setProgress(false, false);
        refreshAll(false);
    }

    // ------------------------------------------------------------------ names

    abstract static class NameHandler {
        /**
         * Called only from askName, with a non-empty name from a popup that was not cancelled.
         */
        abstract void onName(String name);
    }

    private void askName(View anchor, String text, final NameHandler handler) {
        final NameInputPopup popup = new NameInputPopup(this, text);
        popup.showAt(anchor, new android.widget.PopupWindow.OnDismissListener() {
            public void onDismiss() {
                // A cancelled popup or empty text calls nothing.
                if (!popup.isCancelled() && popup.getText().length() > 0)
                    handler.onName(popup.getText());
            }
        });
    }
}
