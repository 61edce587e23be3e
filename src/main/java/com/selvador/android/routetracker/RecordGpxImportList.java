package com.selvador.android.routetracker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Lists the .gpx files in the import folder. The chosen file's full path goes back to the caller
 * as the result data with RESULT_OK.
 */
public class RecordGpxImportList extends SherlockListActivity {

	private ListView lv;
	private String importPath;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		importPath = Environment.getExternalStorageDirectory() + File.separator
				+ this.getString(R.string.app_path_import);

		getSupportActionBar().setSubtitle(importPath);

		File path = new File(importPath);
		// If the folder is missing, no adapter is set and there is nothing to pick.
		if (path.exists()) {
			// recordFiles is final so the click listener can index it by list position.
			final String[] recordFiles = path.list(new GPXFilter());
			// this is the array to be displayed

			// To display the Array data in the ListActivity we
			// Need an ArrayAdapter
			// Simple_List_Item_1 is a ListView

			setListAdapter(new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, recordFiles));
			// We get the ListView component
			// from the layout
			lv = getListView();
			lv.setTextFilterEnabled(true);

			// draw the scrollbars over the list content, outside the padding
			lv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

			// When a user clicks on the listItem
			// return the selected file path to the caller
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The data Uri is a file Uri, encoded like the picker's.
					RecordGpxImportList.this
							.setResult(
									/* result code */RESULT_OK,
									/* intent data */new Intent()
											.setData(Uri
													.fromFile(new File(importPath
															+ File.separator
															+ recordFiles[position]))));
					RecordGpxImportList.this.finish();

				}

			});

		}
	}

	class GPXFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			// The suffix check is case-sensitive, so "ROUTE.GPX" is not listed.
			return (name.endsWith(".gpx"));
		}
	}
}
