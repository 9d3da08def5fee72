/*
 * Lists the stored car groups and, after them, two built-in groups, showing for each its title and
 * a comma-joined list of car names. fillProfileList rebuilds the list on every resume, so changes
 * made in CarGroupEdt show up on return. Tapping a stored group opens CarGroupEdt with its id, and
 * the add menu opens it with id 0 for a new group. The built-in rows carry ids 999 and 1000, and
 * tapping them does nothing.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.db.DBZugriff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CarGroupsList extends Activity {
	/**
	 * Each row map holds "id", "title" and "members" (car names joined with ", "). The adapter
	 * shows title and members, and the click listener reads id by position.
	 */
	private final List<Map<String, ?>> list = new ArrayList<Map<String, ?>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Helper.getApplicationTheme());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_groups_list);
		setTitle(getString(R.string.cars_carGroupsTitle));
		OnItemClickListener itemclick = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Intent i = new Intent(CarGroupsList.this, CarGroupEdt.class);
				// Stored rows put a Long here and the built-in rows an Integer, so the value goes
				// through toString and parseLong to handle both.
				long clickId = Long.parseLong(list.get(pos).get("id").toString());
				//disable auto-groups
				if (clickId != 999 && clickId != 1000) {
					i.putExtra("id", clickId);
					startActivity(i);
				}
			}
		};
		ListView lv = findViewById(R.id.carGroupsLv);
		lv.setOnItemClickListener(itemclick);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.list_edit, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
		case R.id.menu_list_add:
			i = new Intent(this, CarGroupEdt.class);
			// Id 0 tells CarGroupEdt to create a new group.
			i.putExtra("id", (long) 0);
			startActivity(i);

			return true;

		case R.id.menu_list_cancel:
			finish();
			return true;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshing here, not only in onCreate, picks up groups saved or deleted in the editor.
		fillProfileList();
	}

	private void fillProfileList() {
		MyApp.getPrefs();
		// main+virtual
		list.clear();
		// db
		Cursor c = DBZugriff.getCursorRaw(
				String.format("select %s,  %s, %s from %s", BaseColumns._ID, "title", "members",
						"car_groups"));
		// Each stored group needs a second query for its car names, so the work grows with the
		// number of groups.
		while (c.moveToNext()) {
			long id = c.getLong(0);
			String title = c.getString(c.getColumnIndex("title"));
			String ids = c.getString(c.getColumnIndex("members"));
			StringBuilder carNames = new StringBuilder();

			// detect record type
			String sql = String.format("select %s from %s where %s in (%s)", "carname", "cars", BaseColumns._ID, ids);
			// By default members is read as an id list: "3,7" becomes "where _id in (3,7)". The
			// stored values "aktuell" and "verkauft" instead select the cars with spritsub equal
			// to 0 or greater than 0.
			if (ids.equals("aktuell")) {
				sql = String.format("select %s from %s where %s=0", "carname", "cars", "spritsub");
			} else if (ids.equals("verkauft")) {
				sql = String.format("select %s from %s where %s>0", "carname", "cars", "spritsub");
			}

			Cursor cars = DBZugriff.getCursorRaw(sql);
			String glue = "";
			// The separator is empty before the first name, so the result has no leading comma; a
			// group with no matching cars shows an empty string.
			while (cars.moveToNext()) {
				carNames.append(glue);
				carNames.append(cars.getString(0));
				glue = ", ";
			}

			cars.close();

			Map<String, Object> item = new HashMap<String, Object>();
			item.put("id", id);
			item.put("title", title);
			item.put("members", carNames.toString());
			list.add(item);
		}
		c.close();
		//current cars
		StringBuilder carNames = new StringBuilder();
		// First built-in group, id 999: the cars whose spritsub is 0.
		String sql = String.format("select %s from %s where %s=0", "carname", "cars", "spritsub");
		Cursor cars = DBZugriff.getCursorRaw(sql);
		String glue = "";
		while (cars.moveToNext()) {
			carNames.append(glue);
			carNames.append(cars.getString(0));
			glue = ", ";
		}
		cars.close();
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("id", 999);
		item.put("title", getString(R.string.cars_carGroups_autoCurrent));
		item.put("members", carNames.toString());
		list.add(item);
		//sold cars
		carNames = new StringBuilder();
		// Second built-in group, id 1000: the cars whose spritsub is greater than 0.
		sql = String.format("select %s from %s where %s>0", "carname", "cars", "spritsub");
		cars = DBZugriff.getCursorRaw(sql);
		glue = "";
		while (cars.moveToNext()) {
			carNames.append(glue);
			carNames.append(cars.getString(0));
			glue = ", ";
		}
		cars.close();
		item = new HashMap<String, Object>();
		item.put("id", 1000);
		item.put("title", getString(R.string.cars_carGroups_autoSold));
		item.put("members", carNames.toString());
		list.add(item);

		// A new adapter is built over the same list on each refresh.
		ListView lv = findViewById(R.id.carGroupsLv);
		SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.car_group_item,
				new String[] { "title", "members" }, new int[] { R.id.carGroupTitleTv, R.id.carGroupMembersTv });
		lv.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
}
