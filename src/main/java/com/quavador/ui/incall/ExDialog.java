/*
 * Lists a directory as ".." (when it has a parent) followed by its sorted entries, with "/" added
 * after folder names. Picking a folder lists that folder; picking a file ends the activity with
 * RESULT_OK and that file's Uri.
 */
package com.quavador.ui.incall;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A file chooser: starts in the folder of the data Uri, titled by the "explorer_title" extra, and
 * returns the chosen file's Uri.
 */
public class ExDialog extends ListActivity {
	/**
	 * Holds one File per list row in the same order as the adapter's names. It is cleared and
	 * refilled on each show, so a click position maps straight to its file.
	 */
	private final List<File> entries = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("explorer_title"));
		show(new File(getIntent().getData().getPath()));
	}

	private void show(File dir) {
		entries.clear();
		List<String> names = new ArrayList<String>();
		if (dir.getParentFile() != null) {
			entries.add(dir.getParentFile());
			names.add("..");
		}
		// listFiles returns null for a path that is not a directory or cannot be read, which
		// leaves only the ".." row.
		File[] files = dir.listFiles();
		if (files != null) {
			// File sorts by path name, case-sensitively on Android, so "B" comes before "a" and
			// folders are mixed in with files.
			Arrays.sort(files);
			for (File f : files) {
				entries.add(f);
				names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File chosen = entries.get(position);
		if (chosen.isDirectory()) {
			show(chosen);
		} else {
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
			finish();
		}
	}
}
