/*
 * onCreate reads the mode and the wanted ending from the intent and opens the storage root. show
 * rebuilds the rows and keeps files in step with the visible names that follow the fixed rows.
 * onItemClick maps a tapped position back into files by subtracting the number of fixed rows.
 * Every folder change goes through show, which resets dir, the title and both lists together.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks a file, or with type Dir a folder, from storage; the result carries it under "path".
 * The first row goes up a folder; in Dir mode the second row takes the folder shown. With "ext"
 * only files of that ending are listed.
 */
public class FileSelect extends Activity implements AdapterView.OnItemClickListener
{
	private File dir;
	private boolean pickDir;
	private String ext;
	/**
	 * Holds only the entries that are listed, in row order, so position minus the fixed rows
	 * indexes it directly.
	 */
	private final List files = new ArrayList();
	private ListView list;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		pickDir = SelectType.Dir.toString().equals(getIntent().getStringExtra("type"));
		ext = getIntent().getStringExtra("ext");
		list = new ListView(this);
		list.setOnItemClickListener(this);
		setContentView(list);
		show(Environment.getExternalStorageDirectory());
	}

	private void show(File folder)
	{
		dir = folder;
		setTitle(dir.getPath());
		files.clear();
		List names = new ArrayList();
		names.add("..");
		if (pickDir)
			names.add(".");
		File[] entries = dir.listFiles();
		if (entries != null)
		{
			Arrays.sort(entries);
			for (int i = 0; i < entries.length; i++)
			{
				File f = entries[i];
				// Folders are always listed so the user can go down into them; files only outside
				// Dir mode, and then only with the wanted ending when one is set.
				if (f.isDirectory() || (!pickDir && (ext == null || f.getName().endsWith(ext))))
				{
					files.add(f);
					names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
				}
			}
		}
		list.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, names));
	}

	private void finishWith(File f)
	{
		Intent result = new Intent();
		result.putExtra("path", f.getPath());
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		// Number of fixed rows ahead of the entries: ".." alone, or ".." and "." in Dir mode; e.g.
		// in Dir mode position 4 is files[2].
		int top = pickDir ? 2 : 1;
		if (position == 0)
		{
			// At the top of the tree the parent is null and the tap does nothing.
			if (dir.getParentFile() != null)
				show(dir.getParentFile());
		}
		else if (position < top)
			finishWith(dir);
		else
		{
			File f = (File) files.get(position - top);
			if (f.isDirectory())
				show(f);
			else
				finishWith(f);
		}
	}
}
