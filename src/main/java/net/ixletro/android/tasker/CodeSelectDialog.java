package net.ixletro.android.tasker;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * A dialog that lists the categories of a kind of code, then the codes of a category; typing in
 * its filter lists the codes whose names match instead. Subclasses give the lists and take the
 * picked code.
 */
public abstract class CodeSelectDialog extends ItemListDialog implements AdapterView.OnItemClickListener, TextWatcher, TextView.OnEditorActionListener {

	final ActionCategory category;
	BaseAdapter categoryAdapter;
	BaseAdapter codeAdapter;
	final ListView listView;
	final TextView pluginInfoView;
	private final TextView headingView;
	private final EditText filterView;
	private boolean categoryMode = true;

	public CodeSelectDialog(Activity activity, ActionCategory category) {
		super(activity);
		this.category = category;
		setTitle(ResourceUtil.getString(activity, getTitleId()));
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		headingView = new TextView(activity);
		filterView = new EditText(activity);
		filterView.setSingleLine(true);
		filterView.setHint(ResourceUtil.getString(activity, getHintId(0)));
		filterView.addTextChangedListener(this);
		filterView.setOnEditorActionListener(this);
		pluginInfoView = new TextView(activity);
		pluginInfoView.setText(ResourceUtil.getString(activity, getHintId(75)));
		listView = new ListView(activity);
		layout.addView(headingView);
		layout.addView(filterView);
		layout.addView(pluginInfoView);
		layout.addView(listView);
		setContentView(layout);
	}

	public abstract int getTitleId();

	// the hint for a category code
	public abstract int getHintId(int category);

	// the names of the codes that match the text
	public abstract List loadList(String text);

	public abstract void setItems(List names);

	// -1 for a name that names no code
	public abstract int lookupCode(String name);

	public abstract void selectCode(int code);

	public abstract void switchMode(boolean categories);

	final void setCategoryMode(boolean categories) {
		categoryMode = categories;
	}

	final boolean isCategoryMode() {
		return categoryMode;
	}

	final void onCategoriesShown() {
		setHeading(ResourceUtil.getString(activity, getTitleId()));
	}

	final void setHeading(String text) {
		headingView.setText(text);
	}

	final boolean isFiltering() {
		return filterView.length() > 0;
	}

	final void clearFilter() {
		filterView.setText("");
	}

	// the plugin at the position, offered in a popup at the row
	final void showPluginPopup(ActionCategory cat, int position, View anchor, ChoiceListener listener) {
		new AnchoredPopup(activity, anchor)
			.addItem(BundleUtil2.getPluginIdAt(cat, position), BundleUtil2.getPluginNames(cat)[position])
			.setListener(listener).show();
	}

	final void setTextEnabled(TextView label, boolean enabled) {
		label.setEnabled(enabled);
		label.setAlpha(enabled ? 1f : 0.5f);
	}

	// codes are listed smaller than categories; groups are bold
	static void setupItemViews(boolean code, boolean group, TextView label, ImageView icon) {
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, code ? 16 : 18);
		if (group)
			label.setTypeface(label.getTypeface(), android.graphics.Typeface.BOLD);
		if (icon != null)
			icon.setPadding(4, 4, 4, 4);
	}

	@Override
	public final void afterTextChanged(Editable text) {
		if (text.length() == 0)
			setItems(null);
		else {
			setItems(loadList(text.toString()));
			if (categoryMode)
				switchMode(false);
		}
		codeAdapter.notifyDataSetChanged();
	}

	@Override
	public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence text, int start, int before, int count) {
	}

	// the done key picks the code that the typed name names
	@Override
	public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		int code = lookupCode(FileUtil.getText(view).trim());
		if (code != -1)
			selectCode(code);
		return code != -1;
	}
}
