/*
 * Lists the cars from table cars, newest purchase first, through MyCarAdapter over a cursor that
 * the activity manages. Photo size is derived from the screen width in onCreate, and the photo
 * file map is reloaded from FotoTbl on every resume. A tap, or Edit in the long-press menu, copies
 * the row's fields into extras for CarEdt. Delete asks for confirmation and then removes the car
 * and its verlauf rows and detaches its posten rows. The button carListGroupsBtn opens
 * CarGroupsList.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.db.CarTbl;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.FotoTbl;

import java.util.HashMap;

public class CarList extends Activity {

	public static Resources res;
	private MyCarAdapter mCarAdapter;
	private ListView carList;
	private Cursor cCar = null;
	/**
	 * Keys are ints; onResume replaces the whole map with the result of FotoTbl.loadCarBitmaps.
	 */
	public static HashMap<Integer, String> bitmapFilenames = new HashMap<Integer, String>();
	/**
	 * Both are set in onCreate from the screen width and stay 0 until then.
	 */
	public static int fotoHeight, fotoWidth;
	public static final int FOTO_STD_WIDTH = 200, FOTO_STD_HEIGHT = 400;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Helper.getApplicationTheme());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.carlist);

		// set foto size (based on screen size)
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		// The photo width is 40% of the screen width and the height is 1.8 times that, truncated:
		// a screen 1080 wide gives 432 by 777.
		fotoWidth = (int) (size.x * 0.4);
		fotoHeight = (int) (1.8 * fotoWidth);

		res = getResources();

		getActionBar().setTitle(getString(R.string.menu_cars));

		carList = (ListView) findViewById(R.id.carList);
		DBZugriff zugriff = new DBZugriff(this);
		cCar = zugriff.getCursor("cars", CarTbl.ALL_COLUMNS, "", "kaufdatum_ms DESC");
		// Ties the cursor to the activity lifecycle, so the activity deactivates and requeries it
		// and this code never closes it.
		startManagingCursor(cCar);
		mCarAdapter = new MyCarAdapter(this, cCar);
		carList.setAdapter(mCarAdapter);
		carList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				// Positions map straight to cursor rows because the adapter is built on cCar.
				startEdt(pos);
			}
		});

		registerForContextMenu(carList);

		findViewById(R.id.carListGroupsBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(CarList.this, CarGroupsList.class);
				startActivity(i);
			}
		});
	}

	@Override
	public void onResume() {
		// bind car photos (from photo table)
		bitmapFilenames.clear();
		// Photos are reloaded on each resume so that changes made in CarEdt show up, and
		// notifyDataSetChanged redraws the rows.
		FotoTbl fototbl = new FotoTbl();
		bitmapFilenames = fototbl.loadCarBitmaps();
		mCarAdapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.list_edit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_list_add:
			// MyApp.backup is cleared before every CarEdt start, here and in startEdt.
			MyApp.backup = false;
			startActivity(new Intent(this, CarEdt.class));

			return true;

		case R.id.menu_list_cancel:
			finish();
			return true;
		case android.R.id.home:
			finish();
			return true;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		// Moves the shared cursor to the long-pressed row to read its name for the menu header.
		cCar.moveToPosition(info.position);
		menu.setHeaderTitle(cCar.getString(cCar.getColumnIndex("carname")));
		menu.add(0, 0, 0, res.getString(R.string.Edit));
		// Delete is offered only while more than one car exists, so this menu can't remove the
		// last car.
		if (cCar.getCount() > 1)
			menu.add(0, 1, 0, res.getString(R.string.Delete));
		menu.add(0, 2, 0, res.getString(R.string.Close));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		// The item ids 0, 1 and 2 match the menu.add calls in onCreateContextMenu.
		int pos = ((AdapterContextMenuInfo) item.getMenuInfo()).position;
		boolean ret = false;
		switch (item.getItemId()) {
		case 0:
			startEdt(pos);
			ret = true;
			break;
		case 1:
			confirmDelete(pos);
			ret = true;
			break;
		case 2:
			// nop
			ret = true;
			break;
		}
		return ret;

	}

	public void deleteEintrag(final int cpos) {
		cCar.moveToPosition(cpos);
		// The id must be read before the requery below, because afterwards the position can point
		// at a different row.
		int car = cCar.getInt(0);

		DBZugriff.deleteDS(CarList.this, "cars", "" + BaseColumns._ID + "=" + cCar.getInt(0));
		// The requery refreshes the list right after the car row is gone.
		cCar.requery();

		// verlauf rows of the car are deleted, but posten rows are kept and only unlinked (car 0,
		// wh "none", wh_aktiv 0).
		DBZugriff.deleteDS(CarList.this, "verlauf", "car=" + car);

		// remove from posten
		ContentValues initialValues = new ContentValues();
		initialValues.put("wh", "none");
		initialValues.put("car", 0);
		initialValues.put("wh_aktiv", 0);
		DBZugriff zugriffDelPos = new DBZugriff(this);
		zugriffDelPos.updateDS("posten", initialValues, "car=" + car);
	}

	private void confirmDelete(final int cpos) {
		cCar.moveToPosition(cpos);
		String name = cCar.getString(cCar.getColumnIndex("carname"));
		// Only the Yes button calls deleteEintrag; No and cancelling the dialog change nothing.
		new AlertDialog.Builder(CarList.this).setTitle(name + " " + res.getString(R.string.delete))
				.setMessage(res.getString(R.string.cars_msg_del))
				.setPositiveButton(res.getString(R.string.dialog_ja), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						deleteEintrag(cpos);
					}
				}).setNegativeButton(res.getString(R.string.dialog_nein), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				}).show();
	}

	private void startEdt(int pos) {
		CarTbl data = new CarTbl();
		cCar.moveToPosition(pos);
		// getDS reads the row the cursor was just moved to, so the moveToPosition must come first.
		data = data.getDS(cCar);
		MyApp.backup = false;
		Intent i = new Intent(CarList.this, CarEdt.class);
		// Each field goes into its own extra; the key "name" is put twice with the same value.
		i.putExtra("id", data.id);
		i.putExtra("name", data.carName);
		i.putExtra("marke", data.marke);
		i.putExtra("modell", data.modell);
		i.putExtra("fgnr", data.fahrgestell);
		i.putExtra("sommerreifen", data.sommerreifen);
		i.putExtra("winterreifen", data.winterreifen);
		i.putExtra("baujahr", data.baujahr);
		i.putExtra("tankinhalt", data.tankinhalt);
		i.putExtra("lpgTankinhalt", data.lpg_tankinhalt);
		i.putExtra("ps", data.ps);
		i.putExtra("name", data.carName);
		i.putExtra("kaufdatum", data.kaufdatum);
		i.putExtra("kaufdatumMS", data.kaufdatumMS);
		i.putExtra("tacho", data.tachoAnfang);
		i.putExtra("preis", data.kaufpreis);
		i.putExtra("notiz", data.notiz);
		i.putExtra("voll", data.vollgetankt);
		i.putExtra("sprit", data.sprit);
		i.putExtra("tachoEnde", data.tachoEnde);
		i.putExtra("verkaufPreis", data.verkaufsPreis);
		i.putExtra("tsmVerkauf", data.verkaufDatumMs);
		startActivity(i);

	}
}
