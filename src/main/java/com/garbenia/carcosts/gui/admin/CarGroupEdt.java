/*
 * Edits one car group in table car_groups: a title plus the ticked cars, stored as a
 * comma-separated list of car ids in column members. onCreate reads the "id" extra, where 0 or a
 * missing extra means a new group. It then calls loadGroup to fill the title and, on a fresh
 * start, the ticks, and loadCars to build one checkbox per car. The ticked ids live in the static
 * map checked between those two calls and across recreation. save turns the checkboxes back into
 * the id list and inserts or updates the row.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.db.DBZugriff;

import java.util.ArrayList;
import java.util.HashMap;

public class CarGroupEdt extends Activity {
	/**
	 * Keys are car ids written as decimal strings and values are always true; loadCars only tests
	 * whether a key is present. The map is static, so every instance of the screen shares it.
	 */
	static HashMap<String, Boolean> checked = new HashMap<String, Boolean>();
	/**
	 * Stays 0 when the intent has no extras; 0 marks a new group both here and in the menu and
	 * save logic.
	 */
	long groupId;
	EditText titleEdt;
	LinearLayout cbLl;
	/**
	 * Parallel to carCbs: carIds.get(i) is the database id of the car shown by carCbs.get(i).
	 * loadCars fills both lists together in cursor order.
	 */
	ArrayList<Integer> carIds = new ArrayList<Integer>();
	ArrayList<CheckBox> carCbs = new ArrayList<CheckBox>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Helper.getApplicationTheme());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_group_edit);

		titleEdt = findViewById(R.id.CarGroupNameEdt);
		cbLl = findViewById(R.id.carGroupCbLl);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			groupId = extras.getLong("id", 0);

		}

		if (groupId > 0) {
			setTitle(getString(R.string.cars_carGroupEditTitle));
		} else {
			setTitle(getString(R.string.cars_carGroupNewTitle));
		}

		// Must run before loadCars, which reads checked. On recreation the map holds the ticks
		// captured in onSaveInstanceState, taken from the saved state, so it is not refilled from
		// the database.
		if (savedInstanceState != null && savedInstanceState.getSerializable("checked") != null) {
			checked = (HashMap<String, Boolean>) savedInstanceState.getSerializable("checked");
		}
		// On a fresh start the ticks come from the stored members. On recreation only the title is
		// reloaded, and checked keeps the restored ticks.
		loadGroup(savedInstanceState == null);
		loadCars();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Rebuilds checked from the live checkboxes so ticks not yet saved survive recreation; the
		// bundle gets a separate copy of the map.
		checked.clear();
		for (int i = 0; i < carCbs.size(); ++i) {
			if (carCbs.get(i).isChecked()) {
				checked.put("" + carIds.get(i), true);
			}
		}
		outState.putSerializable("checked", new HashMap<String, Boolean>(checked));
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.removeGroup(0);
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.verlauf_edit, menu);
		menu.removeItem(R.id.menu_verlauf_edit_help);
		// A new group has no row yet, so the delete item is dropped.
		if (groupId == 0)
			menu.removeItem(R.id.menu_verlauf_edit_delete);

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_verlauf_edit_save:
			// The screen stays open when save rejects the input, because save has already shown a
			// toast explaining why.
			if (save()) {
				finish();
			}

			return true;

		case R.id.menu_verlauf_edit_cancel:
			finish();
			return true;

		case R.id.menu_verlauf_edit_delete:
			// Deletes the group row at once, with no confirmation, and closes the screen.
			DBZugriff.deleteDS(this, "car_groups", "" + BaseColumns._ID + "=" + groupId);
			finish();
			return true;

		}
		return super.onOptionsItemSelected(item);
	}

	private void loadGroup(boolean loadCheckbox) {
		// sql
		String sql = String.format("select %s,  %s from %s where %s=%d", "title", "members",
				"car_groups", BaseColumns._ID, groupId);
		// With no matching row (for example groupId 0) both stay null, so the title field is left
		// as it is and no ticks are loaded.
		String title = null;
		String members = null;

		Cursor c = DBZugriff.getCursorRaw(sql);
		if (c.moveToNext()) {
			title = c.getString(0);
			members = c.getString(1);

		}
		c.close();

		if (title != null) {
			titleEdt.setText(title);
		}

		// Replaces the ticks with the stored ids: members "3,7" gives the keys "3" and "7".
		if (loadCheckbox) {
			checked.clear();
			try {
				if (members != null) {
					String[] idsStr = members.split(",");
					for (String s : idsStr) {
						checked.put(s, true);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void loadCars() {
		// sql
		String sql = String.format("select %s,  %s from %s", BaseColumns._ID, "carname", "cars");
		// Each car gets a checkbox in table order, appended below any already in cbLl, and it is
		// ticked when its id string is a key in checked.
		Cursor c = DBZugriff.getCursorRaw(sql);
		while (c.moveToNext()) {
			int id = c.getInt(0);
			String name = c.getString(1);
			carIds.add(id);
			CheckBox cb = new CheckBox(this);
			cb.setText(name);
			if (checked.containsKey("" + id)) {
				cb.setChecked(true);
			}
			carCbs.add(cb);
			cbLl.addView(cb);
		}
		c.close();
	}

	private boolean save() {
		// generate list of ids
		StringBuilder sb = new StringBuilder();
		// Joins the ids of the ticked cars in checkbox order with commas: ticks on cars 3 and 7
		// give "3,7". Validation happens only after this loop.
		boolean atLeastOne = false;
		String title = titleEdt.getText().toString();

		String glue = "";
		for (int i = 0; i < carCbs.size(); ++i) {
			if (carCbs.get(i).isChecked()) {
				atLeastOne = true;
				sb.append(glue).append("" + carIds.get(i));
				glue = ",";
			}
		}

		// validation
		if (title.length() == 0) {
			// An empty title or no ticked car shows a toast and returns false, and nothing is
			// written.
			Toast.makeText(this, getString(R.string.cars_groups_err_grouptitle), Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!atLeastOne) {
			Toast.makeText(this, getString(R.string.cars_groups_err_noselection), Toast.LENGTH_SHORT).show();
			return false;
		}

		// save
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("members", sb.toString());


		DBZugriff zugriff = new DBZugriff(this);
		// groupId 0 inserts a new row; any other value updates the row with that _id.
		if (groupId == 0) {			
			zugriff.insertDS("car_groups", values);
		} else {
			zugriff.updateDS("car_groups", values, "" + BaseColumns._ID + "=" + groupId);
		}
		return true;
	}
}
