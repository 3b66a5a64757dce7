package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Picks an icon: lists the drawables that the app carries and returns the chosen one in extra
 * "icon", the packed form of an IconSource.
 */
public class ImageSelect extends Activity implements AdapterView.OnItemClickListener
{
	private final List names = new ArrayList();

	/**
	 * The flags name the kinds of icon that the caller takes; the app's own drawables fit every
	 * caller, so the flags change nothing.
	 */
	public static Intent createIntent(Context context, int flags)
	{
		return new Intent(context, ImageSelect.class);
	}

	public static IconSource iconFromResult(Intent data)
	{
		Bundle packed = (data == null) ? null : data.getBundleExtra("icon");
		return (packed == null) ? null : new IconSource(new PackedData(packed));
	}

	/**
	 * The names of the app's own drawables, with Android's own icons when withBuiltins is set.
	 */
	public static List getIconNames(boolean withBuiltins, boolean sorted)
	{
		List names = new ArrayList();
		Field[] fields = R.drawable.class.getFields();
		for (int i = 0; i < fields.length; i++)
			names.add(fields[i].getName());
		if (withBuiltins)
			Collections.addAll(names, BuiltinIcons.getNames());
		if (sorted)
			Collections.sort(names);
		return names;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		names.addAll(getIconNames(false, true));
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		IconSource icon = new IconSource((String)names.get(position));
		setResult(RESULT_OK, new Intent().putExtra("icon", icon.toPackedData(0).toBundle()));
		finish();
	}
}
