/*
 * Builds a dialog fragment that shows names in a list or grid and reports the pick to a Handler.
 * Optional icons, subtitles and colours are held in arrays that run parallel to names. newInstance
 * creates the arguments Bundle, so every fluent setter that writes to getArguments must run after
 * it. The setters fill the parallel arrays and the flags that onCreateDialog later reads to build
 * the view. sendPicked turns a chosen row into a Message carrying the arguments plus the picked
 * text and index. The arrays survive recreation through onSaveInstanceState and onCreate, which
 * use the same short keys.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Provides a dialog that offers a list of strings for selection
 */
public final class ListPickerDialog extends BaseDialog {

    // no args constructor for when dialog restored
    public ListPickerDialog() {
        super();
    }

    /**
     * Reached only through newInstance, which attaches the arguments Bundle that the setters write
     * to.
     */
    private ListPickerDialog(Handler resultHandler) {
        super(resultHandler);
    }

    /**
     * The title resource is resolved to a string first, because only the string is kept in the
     * arguments.
     */
    public final static ListPickerDialog newInstanceWithTitleRes(Context context, Handler resultHandler, int titleRes) {
        return newInstance(resultHandler, ResourceUtil.getString(context, titleRes));
    }

    public final static ListPickerDialog newInstance(Handler resultHandler, String title) {
        ListPickerDialog f = new ListPickerDialog(resultHandler);

        Bundle args = new Bundle();
        // The title sits in the arguments so it outlives recreation; sendPicked also copies it
        // into every result.
        args.putString("title", title);
        f.setArguments(args);

        return f;
    }

    // sends the picked item to the result handler and closes the dialog
    static void sendPicked(ListPickerDialog picker, Dialog dialog, int what, AdapterView parent, int position) {
        // Without a handler nothing is sent, and the dialog is not dismissed here. The message
        // keeps the caller's what code. Its data holds every argument (title and flags) plus
        // "text" and "index".
        if (picker.handler != null) {
            Message message = picker.handler.obtainMessage();
            message.what = what;

            // The adapter's item id, not the row position, indexes names. Rows can therefore
            // appear as any subset or order, as long as each id is that name's array index.
            int index = (int) parent.getAdapter().getItemId(position);

            Bundle data = new Bundle();
            data.putAll(picker.getArguments());
            data.putString("text", picker.names[index]);
            // After reorderToOriginal, the reported index is the name's place in originalNames.
            // For example, if names became ["a","b"] while originalNames is ["b","a"], picking "a"
            // reports 1. Otherwise the index into names is reported directly.
            data.putInt("index", picker.originalNames != null ? FileUtil.indexOfString(picker.names[index], picker.originalNames) : index);
            message.setData(data);
            picker.handler.sendMessage(message);

            // The filter field exists only when the filter was shown. The soft keyboard is set for
            // that field before the dialog is dismissed.
            if (picker.filterEdit != null)
                FileUtil.setSoftKeyboard(picker.getActivity(), picker.filterEdit, false, 2, -1L);

            dialog.dismiss();
        }
    }

    /**
     * The presence of wantLongClicks turns on the long-click listener in onCreateDialog. Any value
     * other than -1 is also passed to UsageCounter when the dialog is built.
     */
    public final ListPickerDialog enableLongClicks(int addItemId) {
        getArguments().putInt("wantLongClicks", addItemId);
        return this;
    }

    public final ListPickerDialog setItems(Context context, List names, List idList) {
        String [] names2 = new String [names.size() ];
        // items is sized from idList but filled once per name, so idList needs at least as many
        // entries as names.
        items = new IconSource [idList.size() ];

        for (int i = 0; i < names.size(); i++) {
            names2[i] = (String)(names.get(i));

            int id = (Integer)(idList.get(i));
            // Each id goes through ThemeUtil.resolveResId with the context before an icon is made
            // from the resulting resource id.
            int resId = ThemeUtil.resolveResId(context, id);
            items[i] = new IconSource(context.getResources(), resId);
        }

        setNamesAndItems(names2, items);
        return this;
    }

    public final ListPickerDialog setItemsWithResources(Resources res, List names, List idList) {
        String [] names2 = new String [names.size() ];

        // A null idList means no icons. In that case res is never read, which lets setItemNames
        // pass null for it.
        if (idList == null)
            items = null;
        else
            items = new IconSource [idList.size() ];

        for (int i = 0; i < names.size(); i++) {
            names2[i] = (String)(names.get(i));
            if (items != null)
                items[i] = new IconSource(res, (Integer)(idList.get(i)));
        }

        setNamesAndItems(names2, items);
        return this;
    }

    public final ListPickerDialog setItemNames(List names) {
        setItemsWithResources(null, names, null);
        return this;
    }

    public final ListPickerDialog setItemsFromList(List names, List items2) {
        String [] names2 = new String [names.size() ];

        if (items2 == null)
            items = null;
        else
            items = new IconSource [items2.size() ];

        for (int i = 0; i < names.size(); i++) {
            names2[i] = (String)(names.get(i));
            if (items != null) {
                items[i] = (IconSource)(items2.get(i));
                // An empty icon source is stored as null. The row is then treated as having no
                // icon and is saved as null by onSaveInstanceState.
                if (items[i].isEmpty())
                    items[i] = null;
            }
        }

        setNamesAndItems(names2, items);
        return this;
    }

    public final ListPickerDialog setSortedNames(Set names) {
        String [] nameStrings = new String [names.size() ];
        int nameNo = 0;
        Iterator it = names.iterator();
        while (it.hasNext()) {
            String s = (String)(it.next());
            // Null elements are skipped with a warning, and copyOf trims the array to the kept
            // count. For example, {"b", null, "A"} keeps two names; Arrays.sort then yields ["A",
            // "b"], since String ordering puts uppercase before lowercase.
            if (s == null)
                TaskerLog.logWarn("RDF", "null list element" );
            else
                nameStrings[nameNo++] = s;
        }
        nameStrings = Arrays.copyOf(nameStrings, nameNo);
        Arrays.sort(nameStrings);
        setNames(nameStrings);

        return this;
    }

    public final ListPickerDialog setColors(int [] colors) {
        this.colors = colors;
        return this;
    }

    /**
     * Drops any previously set icons, because null is passed for them.
     */
    public final ListPickerDialog setNames(String [] names) {
        setNamesAndItems(names, null);
        return this;
    }

    public final ListPickerDialog setNamesAndItems(String [] names, IconSource [] icons) {
        // Any earlier reorderToOriginal mapping is discarded, so reorderToOriginal must be called
        // after the names are set.
        originalNames = null;

        // The names are copied element by element, so later changes to the caller's array do not
        // reach the dialog.
        this.names = new String [names.length];
        for (int i=0; i < names.length; i++ )
            this.names[i] = names[i];

        items = icons;

        // Thirty or more names switch on the filter field. The flag is never cleared here, so a
        // shorter list set afterwards keeps it.
        if (this.names.length >= 30)
            getArguments().putBoolean("wantFilter", true);

        return this;
    }

    public final void show(Activity activity) {
        showFragment(activity, "radio");
    }

    public final ListPickerDialog reorderToOriginal() {
        // The current order is kept in originalNames so that sendPicked can report indexes in that
        // order.
        originalNames = new String [names.length];
        for (int i = 0; i < names.length; i++)
            originalNames[i] = names[i];

        FileUtil.sort(names, null, null);

        // Icons, colours and subtitles run parallel to names, so each must follow its name into
        // the new order. Each array present must be at least as long as names. Arrays set after
        // this call are not reordered.
        if (items != null || colors != null || subtitles != null) {
            IconSource [] sourceItems = null;
            int [] sourceColors = null;
            String [] sourceSubtitles = null;

            if (items != null) {
                sourceItems = items;
                items = new IconSource [sourceItems.length];
            }

            if (colors != null) {
                sourceColors = colors;
                colors = new int [sourceColors.length];
            }

            if (subtitles != null) {
                sourceSubtitles = subtitles;
                subtitles = new String [sourceSubtitles.length];
            }

            for (int i = 0; i < names.length; i++) {
                // For the name now at position i, its old position is looked up by value, and the
                // same slot of each source array is copied to i.
                int origIndex = FileUtil.indexOfString(names[i], originalNames);

                if (sourceItems != null)
                    items[i] = sourceItems[origIndex];

                if (sourceColors != null)
                    colors[i] = sourceColors[origIndex];

                if (sourceSubtitles != null)
                    subtitles[i] = sourceSubtitles[origIndex];
            }
        }
        return this;
    }

    public final ListPickerDialog setSubtitleList(List list) {
        // The strings are copied in the list's iteration order and line up with names by position.
        subtitles = new String[list.size()];

        int i = 0;
        Iterator it = list.iterator();
        while (it.hasNext())
            subtitles[i++] = (String)(it.next());

        return this;
    }

    public final ListPickerDialog setSubtitles(String [] subtitles) {
        // The array is kept as given, not copied.
        this.subtitles = subtitles;
        return this;
    }

    public final ListPickerDialog setSelection(int selected) {
        // Read only for the single-column ListView; the grid ignores it.
        getArguments().putInt("selected", selected);
        return this;
    }

    public final ListPickerDialog setIconRes(int iconRes) {
        getArguments().putInt("icon", iconRes);
        return this;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null state means a fresh dialog whose arrays were set by the setters before showing.
        // Otherwise the arrays are rebuilt from what onSaveInstanceState stored.
        if (savedInstanceState != null) {
            IconSource [] icons = null;
            if (savedInstanceState.containsKey("itr")) {
                // Each packed icon string is turned back into an IconSource; null entries stay
                // null, meaning no icon.
                String [] iconStrings = savedInstanceState.getStringArray("itr");
                icons = new IconSource[iconStrings.length];
                for (int i = 0; i < iconStrings.length; i++)
                    icons[i] = iconStrings[i] == null ? null : new IconSource(new PackedData(iconStrings[i]));
            }
            // setNamesAndItems clears originalNames, so originalNames is restored only after this
            // call.
            setNamesAndItems(savedInstanceState.getStringArray("icn"), icons);
            originalNames = savedInstanceState.containsKey("ico") ? savedInstanceState.getStringArray("ico") : null;
            subtitles = savedInstanceState.containsKey("de") ? savedInstanceState.getStringArray("de") : null;
            colors = savedInstanceState.containsKey("col") ? savedInstanceState.getIntArray("col") : null;
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle icicle) {
        prepareDialog();
        ListView lv = null;
        GridView gv = null;

        Bundle args = getArguments();

        String title = args.getString("title");
        Activity activity = getActivity();

        // A missing noCols reads as 0, so a ListView is used unless more than one column was
        // requested.
        int noCols = args.getInt("noCols");
        boolean haveColumns = noCols > 1;

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Zero height with weight 1 lets the list take only the space left over, which keeps the
        // filter field added below it visible under a long list.
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
                                                   ViewGroup.LayoutParams.FILL_PARENT,
                                                   0);
        listParams.weight = 1.0f;

        // One adapter serves either view and the filter watcher, so filtering acts on the
        // displayed rows.
        ListPickerAdapter listPickerAdapter = new ListPickerAdapter(ListPickerDialog.this);

        if (haveColumns) {
            gv = new GridView(activity);
            gv.setNumColumns(noCols);
            gv.setAdapter(listPickerAdapter);
            gv.setLayoutParams(listParams);
            layout.addView(gv);
        }
        else {
            lv = new ListView(activity);
            lv.setAdapter(listPickerAdapter);
            lv.setPadding(10, 10, 10, 10);
            lv.setDividerHeight(1);
            lv.setLayoutParams(listParams);

            // Sets the initial selection; only the ListView branch applies it.
            if (args.containsKey("selected"))
                lv.setSelection(args.getInt("selected"));
            layout.addView(lv);
        }

        // filterEdit is created only here, so it stays null unless wantFilter was set; sendPicked
        // checks for that.
        if (args.containsKey("wantFilter")) {
            filterEdit = new EditText(activity);
            filterEdit.setHint(ResourceUtil.getString(activity, 1236));
            filterEdit.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            filterEdit.addTextChangedListener(new FilterTextWatcher(ListPickerDialog.this, listPickerAdapter));
            layout.addView(filterEdit);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);

        registerList(haveColumns ? gv : lv);

        builder.setView(layout);

        if (args.containsKey("icon"))
            builder.setIcon(args.getInt("icon"));

        AlertDialog dialog = builder.create();

        // Long clicks are wired only when wantLongClicks is present, while normal clicks are wired
        // on the same view for every dialog. Both listeners receive this picker and the built
        // AlertDialog.
        if (args.containsKey("wantLongClicks")) {
            (haveColumns ? gv : lv).setOnItemLongClickListener(new ListPickerLongClickListener(ListPickerDialog.this, dialog));

            // A value of -1 skips the usage count.
            int actionXmlId = args.getInt("wantLongClicks");
            if (actionXmlId != -1)
                UsageCounter.countUse(getActivity(), actionXmlId);
        }

        (haveColumns ? gv : lv).setOnItemClickListener(new ListPickerClickListener(ListPickerDialog.this, dialog));

        return dialog;
    }

    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Icons are saved as packed text, with null kept for rows without an icon, under the itr
        // key that onCreate reads.
        if (items != null) {
            String [] itemStrings = new String[items.length];
            for (int i = 0; i < items.length; i++)
                itemStrings[i] = items[i] == null ? null
                        : items[i].toPackedData(0).toText(0);
            savedInstanceState.putStringArray("itr", itemStrings);
        }

        // names is saved unconditionally. The keys used here must stay in step with those read in
        // onCreate.
        savedInstanceState.putStringArray("icn", names);

        if (originalNames != null)
            savedInstanceState.putStringArray("ico", originalNames);

        if (subtitles != null)
            savedInstanceState.putStringArray("de", subtitles);

        if (colors != null)
            savedInstanceState.putIntArray("col", colors);
    }

    /**
     * The order the caller supplied. It is set only by reorderToOriginal (or restored) and is null
     * otherwise.
     */
    String [] originalNames = null;
    /**
     * Display order; items, subtitles and colors are indexed in step with it.
     */
    String [] names = null;
    IconSource [] items;
    String [] subtitles = null;
    int [] colors = null;
    /**
     * Non-null only while the filter field is shown.
     */
    EditText filterEdit = null;
}
