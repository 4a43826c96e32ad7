/*
 * Shows a two-row list of regions with calling codes and returns the chosen one to the caller.
 * Tapping a row puts region and MCC extras on a RESULT_OK intent and finishes. The back button
 * finishes without setting a result, so the caller receives RESULT_CANCELED and keeps its current
 * code.
 */
package com.quavador.ui.registlogin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockActivity;
import com.quavador.evcs.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SltMccActivity extends SherlockActivity implements View.OnClickListener {
	ListView listView;

	/**
	 * Back-button press feedback sets alpha 150 while pressed and returns it to the nearly
	 * invisible 5 on release. Returning false lets onClick still run.
	 */
	private View.OnTouchListener _TouchListener = new View.OnTouchListener() {
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.getBackground().setAlpha(150);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				v.getBackground().setAlpha(5);
			}
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.evcs_slt_mcc);
		Button goBack = (Button) findViewById(R.id.sltmcc_back);
		goBack.setOnClickListener(this);
		goBack.getBackground().setAlpha(5);
		goBack.setOnTouchListener(_TouchListener);
		showListView();
	}

	// 展示ListView
	private void showListView() {
		// Each map is one row; SimpleAdapter binds its region and MCC keys to the two text views
		// of the item layout.
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("region", getString(R.string.china));
		map.put("MCC", "+86");
		list.add(map);
		HashMap<String, String> map1 = new HashMap<String, String>();
		map1.put("region", getString(R.string.hong_kong));
		map1.put("MCC", "+852");
		list.add(map1);
		SimpleAdapter adapter = new SimpleAdapter(this, list,
				R.layout.evcs_mcc_item, new String[] { "region", "MCC" },
				new int[] { R.id.mcc_item1, R.id.mcc_item2 });
		listView = (ListView) findViewById(R.id.mcc_list);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
				// getItemAtPosition returns the map given to the adapter, so the keys match those
				// put above. A row with a blank region returns nothing and the screen stays open.
				HashMap<String, String> map = (HashMap<String, String>) listView
						.getItemAtPosition(position);
				String region = map.get("region");
				String MCC = map.get("MCC");
				if (region.trim().length() > 0) {
					Intent intent = new Intent();
					intent.putExtra("region", region);
					intent.putExtra("MCC", MCC);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sltmcc_back:
			finish();
			break;
		default:
			break;
		}

	}
}
