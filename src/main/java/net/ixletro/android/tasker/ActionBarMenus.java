/*
 * Static helpers that fetch and set up an activity's action bar and add themed items to an options
 * menu. Most add methods go through addMenuItemWithFlags, which turns a string id into a title and
 * a theme attribute into an icon resource id. It then calls addMenuItemRaw, which creates the item
 * and sets its icon and show-as-action flags. The variants differ only in the text, icon attribute
 * and flags they pass; addCustomViewItem and addPlainItem call Menu.add directly. Both action bar
 * getters may return null, so callers must check the result.
 */
package net.ixletro.android.tasker;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

public final class ActionBarMenus {
	/**
	 * Returns the bar unchanged, possibly null. On null it both logs and shows the user a warning,
	 * whereas setupActionBar only logs.
	 */
	public static ActionBar getActionBarOrWarn (Activity act, String logString) {
		final ActionBar ab = act.getActionBar ();
		if (ab == null) {
			TaskerLog.logWarn ("ABU", logString + ": no action bar, using xposed ?");
			FileUtil.showWarning (act, "getting action bar errors, using xposed ?");
		}
		return ab;
	}


	public static ActionBar setupActionBar (Activity act, boolean showTitle) {
		ActionBar ab = act.getActionBar ();
		if (ab == null) {
			TaskerLog.logWarn ("ABU", "setup: no actionbar");
		} else {
			ab.setNavigationMode (ActionBar.NAVIGATION_MODE_STANDARD);
			ab.setHomeButtonEnabled (true);
			// Example: showTitle false gives 0 | DISPLAY_SHOW_HOME | DISPLAY_HOME_AS_UP, so the
			// home icon and up arrow show without a title. setDisplayOptions(int) replaces every
			// display option, not just these.
			ab.setDisplayOptions ((showTitle ? ActionBar.DISPLAY_SHOW_TITLE : 0) | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
		}
		return ab;
	}

    private static MenuItem addMenuItemRaw (int actionId, Menu menu, String title, int iconId, int showFlags) {
		// Group and order are both Menu.NONE, so items keep the order in which these helpers are
		// called.
		MenuItem mi = menu.add (Menu.NONE, actionId, Menu.NONE, title);
		// setIcon returns the same MenuItem, which lets the show-as-action flags be chained onto
		// it.
		mi.setIcon (iconId).setShowAsActionFlags (showFlags);
		return mi;
	}

	public static MenuItem addMenuItem (Context c, int actionId, Menu menu, int textId, int iconAttrId) {
		// Default placement: the item shows in the bar with its text when there is room, otherwise
		// it goes to the overflow.
		return addMenuItemWithFlags (c, actionId, menu, textId, iconAttrId, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	public static MenuItem addMenuItemWithFlags (Context c, int actionId, Menu menu, int textId, int iconAttrId, int flags) {
		// A textId of -1 gives an empty title instead of a resource lookup, which yields an
		// icon-only item.
		final String title = textId == -1 ? "" : ResourceUtil.getString (c, textId);

		return addMenuItemRaw 
			(actionId, menu, title, ThemeUtil.resolveAttr (c, iconAttrId), flags);
	}

	public static MenuItem addExportItem (Context c, int actionId, boolean isMain, Menu menu) {
		return ActionBarMenus.addMenuItem (c, 3, menu, 916, R.attr.iconExportAB);
	}


	public static void addCancelItem (Context c, int actionId, int addFlags, int idTitle, Menu menu) {
		ActionBarMenus.addMenuItemWithFlags 
					(c, actionId, menu, idTitle, R.attr.iconCancelAB, addFlags);

	}

    public static void addReselectItem (Context c, int actionId, int itemTypeTitle, Menu menu) {
		// The title is the bl_switch_x string formatted with the resolved itemTypeTitle text.
		// SHOW_AS_ACTION_ALWAYS keeps the item in the bar even when space is short.
		ActionBarMenus.addMenuItemRaw 
			(8, menu, 
				ResourceUtil.getString (c, R.string.bl_switch_x, ResourceUtil.getString (c, itemTypeTitle)), 
				ThemeUtil.resolveAttr (c, R.attr.iconReselectAB), 
				MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

    public static void addDefaultCancelItem (Context c, int actionId, Menu menu) {
		// Same as addCancelItem, with the standard cancel label and the IF_ROOM | WITH_TEXT
		// default placement.
		ActionBarMenus.addCancelItem (c, actionId, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT, R.string.button_label_cancel, menu);
	}

	public static void addCustomViewItem (Context c, int size, ImageView view, Menu menu) {
		final MenuItem item 
			= menu.add (Menu.NONE, 8, Menu.NONE, ResourceUtil.getString (c, 999));
		// The action view takes the place of the icon in the bar. IF_ROOM lets the item fall back
		// to the overflow, where its title is shown.
		item.setActionView (view)
			.setShowAsActionFlags (MenuItem.SHOW_AS_ACTION_IF_ROOM);			
	}
	
    public static void addSearchItem (Context c, int actionId, Menu menu) {
		// ALWAYS without WITH_TEXT keeps search in the bar as an icon only.
		ActionBarMenus.addMenuItemWithFlags 
			(c, actionId, menu, 1036, R.attr.iconSearchAB, MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

    public static void addLockItem (Context c, int actionId, boolean isMain, Menu menu) {
		ActionBarMenus.addMenuItem (c, 4, menu, 1855, R.attr.iconLockedAB);
	}

    public static void addBackItem (Context c, int actionId, Menu menu) {
		// Uses the default IF_ROOM | WITH_TEXT placement from addMenuItem.
		ActionBarMenus.addMenuItem (c, actionId, menu, R.string.button_label_back, R.attr.iconBackAB);
	}

    public static void addUnlockItem (Context c, int actionId, boolean isMain, Menu menu) {
		ActionBarMenus.addMenuItem (c, 5, menu, 974, R.attr.iconUnlockedAB);
	}

	public static void addCopyItem (Context c, int actionId, Menu menu) {
		ActionBarMenus.addMenuItemWithFlags (c, actionId, menu, 341, R.attr.iconCopyAB, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	public static void addDuplicateItem (Context c, int actionId, Menu menu) {
		ActionBarMenus.addMenuItem (c, 1, menu, 1806, R.attr.iconCopyAB);
	}

	public static void addDeleteItem (Context c, int actionId, Menu menu) {
		ActionBarMenus.addMenuItemWithFlags (c, 2, menu, R.string.button_label_delete, R.attr.iconTrashAB, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	public static void addNameItem (Context c, int actionId, Menu menu) {
		ActionBarMenus.addMenuItemWithFlags (c, 8, menu, 938, R.attr.iconNameAB, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	/**
	 * SHOW_AS_ACTION_NEVER keeps the item in the overflow menu only.
	 */
	public static void addPlainItem (Context c, int actionId, Menu menu) {
		MenuItem item 
			= menu.add (Menu.NONE, actionId, Menu.NONE, ResourceUtil.getString (c, 513));
		item.setShowAsAction (MenuItem.SHOW_AS_ACTION_NEVER);
	}


	public static void addEnableItem (Context c, int actionId, Menu menu) {
		// Enable and disable both use ALWAYS | WITH_TEXT, so the item stays visible in the bar
		// with its label.
		ActionBarMenus.addMenuItemWithFlags (c, actionId, menu, 1816, R.attr.iconEnableAB, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	public static void addDisableItem (Context c, int actionId, Menu menu) {
		ActionBarMenus.addMenuItemWithFlags (c, actionId, menu, 835, R.attr.iconDisableAB, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

    public static void addHelpItem (Context c, int actionId, Menu menu) {
		ActionBarMenus.addMenuItem (c, actionId, menu, R.string.help, R.attr.iconHelpAB);
	}

}
