/*
 * Screen for entering a cost item, or editing one when the intent carries a positive "id", and
 * optionally giving it a recurring schedule. onCreate fills the spinners, loads the stored name,
 * note and category in edit mode, and wires the listeners. The category and recurrence spinners
 * both drive setWhMode, which shows only the rows the chosen recurrence needs. The shared Calendar
 * cal holds the start date picked through the date dialog. Saving from the menu runs saveDS, which
 * validates the input, writes the item through PostenTbl and, for recurring items, builds a
 * VerlaufTbl entry that it hands to the Datum insert method matching the recurrence.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.ClearEdt;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.Werte;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.PostenTbl;
import com.garbenia.carcosts.db.VerlaufTbl;
import com.garbenia.carcosts.gui.common.Help;

import java.util.Calendar;
import java.util.Date;

public class PostenNeu extends Activity
	{
	/**
	 * Moment the screen opened; it is only used to format the initial start-date text.
	 */
	private Date datum;
	/**
	 * Id of the item being edited; 0 means a new item, which also decides whether setWhMode shows
	 * the one-off option, and the value is passed on to saveDS.
	 */
	private long pId = 0;
	/**
	 * Start date as text for the start-date button, refreshed whenever a date is picked.
	 */
	private String ts;
	/**
	 * Year, zero-based month (as Calendar returns it) and day that the date dialog opens with;
	 * onDateSet overwrites them with the last choice.
	 */
	private int startJahr = 0;
	private int startMonat = 0;
	private int startTag = 0;
	/**
	 * Shared recurrence start: set to now in onCreate, moved to midnight of the picked day by the
	 * date listener, and read by saveDS for whStartMs and the Datum insert calls.
	 */
	private Calendar cal;

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		// The theme has to be set before super.onCreate and setContentView so that the inflated
		// views use it.
		setTheme(Helper.getApplicationTheme());
		super.onCreate(savedInstanceState);

		setContentView(R.layout.posten_neu);

		cal=Calendar.getInstance();
		datum = cal.getTime();
		ts = Datum.getDatestamp(datum);
		startJahr = cal.get(Calendar.YEAR);
		startMonat = cal.get(Calendar.MONTH);
		startTag = cal.get(Calendar.DAY_OF_MONTH);

		final Spinner whSp = (Spinner) findViewById(R.id.PostenWhSp);
		final Spinner katSp = (Spinner) findViewById(R.id.postenKatSp);
		final Spinner yearlyTagSp = (Spinner) findViewById(R.id.PostenYearlyTagSp);
		final Spinner yearlyMonatSp = (Spinner) findViewById(R.id.PostenYearlyMonatSp);
		final Spinner monthlyTagSp = (Spinner) findViewById(R.id.PostenMonthlyTagSp);
		final Spinner carSpinner = (Spinner) findViewById(R.id.PostenCarSpinner);
		final Button startDateBtn = (Button) findViewById(R.id.PostenStartDateBtn);
		final TableRow whRow = (TableRow) findViewById(R.id.posten_wh_row);
		final EditText nameEdt = (EditText) findViewById(R.id.PostenNeuName);
		final EditText preisEdt = (EditText) findViewById(R.id.PostenNeuPreis);
		final CheckBox einmalCb = (CheckBox) findViewById(R.id.PostenNeuEinmalCb);
		
		ClearEdt.add(this, R.id.PostenNeuName);
		ClearEdt.add(this, R.id.PostenNeuPreis);

		// Labels "1" to "31" for both day spinners; daysInMonth gives the last valid day for each
		// zero-based month, with February fixed at 28.
		final String[] tage = new String[31];
		final int[] daysInMonth = new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

		EditText notizEd = (EditText) findViewById(R.id.PostenNeuNotiz);
		notizEd.setWidth(1);
		
		TextView tv = (TextView) findViewById(R.id.postenWhPreisTv);
		String whBetrag=getResources().getString(R.string.posten_whbetrag);
		// The amount label ends with the currency code from preferences and falls back to "EUR"
		// when none is stored.
		tv.setText(whBetrag + " [" + MyApp.getPrefs().getString("waehrung", "EUR") + "]:");

		Bundle extras = getIntent().getExtras();
		if (extras != null)
			{
			// A positive id switches to edit mode: the name, note and category rows are hidden but
			// still filled with the stored values, so saveDS reads them from the hidden views.
			pId = extras.getInt("id", 0);
			if (pId > 0)
				{
				((TableRow) findViewById(R.id.postenNeuNameRow)).setVisibility(View.GONE);
				((TableRow) findViewById(R.id.postenNeuNotizRow)).setVisibility(View.GONE);
				((TableRow) findViewById(R.id.postenNeuKatRow)).setVisibility(View.GONE);
				DBZugriff dbZugriff = new DBZugriff(this);
				Cursor c = dbZugriff.getCursor("posten", new String[]{"name", "notiz", "master_kat"}, "_id="+pId, "");
				if (c.moveToFirst())
					{
					setTitle(c.getString(0));
					// The stored category value maps to a spinner position by subtracting one, so
					// master_kat 3 selects position 2.
					katSp.setSelection(c.getInt(c.getColumnIndex("master_kat"))-1);
					((TextView) findViewById(R.id.PostenNeuName)).setText(c.getString(c.getColumnIndex("name")));
					((TextView) findViewById(R.id.PostenNeuNotiz)).setText(c.getString(c.getColumnIndex("notiz")));
					}
				// The cursor can be closed at once because its values were already copied into the
				// views.
				c.close();
				}
			else
				{
				// A new item opened with "reparatur" set starts with category position 3
				// preselected.
				Boolean reparatur=extras.getBoolean("reparatur", false);
				if (reparatur)
					{
					katSp.setSelection(3);
					}
				
				}
			} 
		else
			{
			// The title is set only when no extras arrive at all; a new item started with extras
			// keeps the activity's existing title.
			setTitle(getResources().getString(R.string.posten_titleneu));
			}

		for (int i = 0; i <= 30; i++)
			{
			tage[i] = "" + (i + 1);
			}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tage);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		yearlyTagSp.setAdapter(adapter);
		monthlyTagSp.setAdapter(adapter);

		DBZugriff dbZugriff = new DBZugriff(this);
		String[] from = {"carname"};
		int[] to = {android.R.id.text1};
		String[] cols = {"_id", "carname"};
		// Cars are ordered by _id; SimpleCursorAdapter needs the _id column, and getSelectedItemId
		// in saveDS returns that _id as the car id.
		Cursor mCursor = dbZugriff.getCursor("cars", cols, "", "_id");
		// The activity manages the cursor so it stays valid while the spinner adapter reads from
		// it.
		startManagingCursor(mCursor);
		SimpleCursorAdapter mCarAdapter = new SimpleCursorAdapter(this, 
				android.R.layout.simple_spinner_item, mCursor, from, to);
		mCarAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		carSpinner.setAdapter(mCarAdapter);

		katSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
			@Override
			public void onItemSelected(AdapterView<?> sp, View view, int pos, long id)
			{
			// The position is translated through master_kat_werte. A category value of 4 allows no
			// recurrence, so the row is hidden, the recurrence spinner is reset to position 0 and
			// "none" mode is applied directly.
			int type = getResources().getIntArray(R.array.master_kat_werte)[pos];
			if (type==4)
				{
				whRow.setVisibility(View.GONE);
				whSp.setSelection(0);
				setWhMode("none");
				}
			else
				{
				whRow.setVisibility(View.VISIBLE);
				}
			if (pos==7) //Einnahmen
				{
				einmalCb.setText(getResources().getString(R.string.posten_einnahmen_einmal));
				}
			else
				{
				einmalCb.setText(getResources().getString(R.string.posten_einmal));
				}
			}

			public void onNothingSelected(AdapterView<?> sp)
				{}
			});
		
		whSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
			@Override
			public void onItemSelected(AdapterView<?> sp, View view, int pos, long id)
			{
			// The position maps through wh_werte to a mode string such as "monthly", which
			// setWhMode uses to pick the visible rows.
			String whMode = getResources().getStringArray(R.array.wh_werte)[pos];
			setWhMode(whMode);
			}

			public void onNothingSelected(AdapterView<?> sp)
				{}
			});
		yearlyTagSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
			@Override
			public void onItemSelected(AdapterView<?> sp, View view, int pos, long id)
			{
			// Clamps the yearly day to the month's length: day 31 with month position 1 gives
			// maxDays 28, so position 27 (day 28) is selected.
			int mPos = yearlyMonatSp.getSelectedItemPosition();
			int maxDays = daysInMonth[mPos];
			if (maxDays<(pos+1))
				{
				yearlyTagSp.setSelection(maxDays-1);
				}
			}

			public void onNothingSelected(AdapterView<?> sp)
				{}
			});
		
		yearlyMonatSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
			@Override
			public void onItemSelected(AdapterView<?> sp, View view, int pos, long id)
			{
			// Same clamp when the month changes: switching to position 3 (30 days) while day 31 is
			// chosen moves the day to 30.
			int tPos = yearlyTagSp.getSelectedItemPosition();
			int maxDays = daysInMonth[pos];
			if (maxDays<(tPos+1))
				{
				yearlyTagSp.setSelection(maxDays-1);
				}
			
			}

			public void onNothingSelected(AdapterView<?> sp)
				{}
			});
		
		startDateBtn.setText(ts);
		startDateBtn.setOnClickListener(new View.OnClickListener()
			{
			@Override
			public void onClick(View v)
				{
				// Dialog id 0 is the only one used; onCreateDialog builds the date picker for it.
				showDialog(0);
				}
			}) ;
		
		ImageView help = (ImageView) findViewById(R.id.PostenNeuHelpEinmal);
		help.setOnClickListener(new View.OnClickListener()
		    {
		    public void onClick(View v)
				{
				Intent i = new Intent(PostenNeu.this, Help.class);
				// The "clip" extra selects which help text Help shows.
				i.putExtra("clip", "einmalkosten_checkbox");
				startActivity(i);
		    	}
		    });
		ImageView help2 = (ImageView) findViewById(R.id.postenWhStartHelp);
		help2.setOnClickListener(new View.OnClickListener()
		    {
		    public void onClick(View v)
				{
				Intent i = new Intent(PostenNeu.this, Help.class);
				i.putExtra("clip", "wh_start");
				startActivity(i);
		    	}
		    });
		
		}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
		{
	    // Reuses the history-edit menu and removes its help and delete items so they are not
	    // offered here.
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.verlauf_edit, menu);
	    menu.removeItem(R.id.menu_verlauf_edit_help);
	    menu.removeItem(R.id.menu_verlauf_edit_delete);

		return true;
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	    {
	    switch (item.getItemId()) 
	    	{
	        case R.id.menu_verlauf_edit_save:
	            saveClicked();
	            return true;

	        // Cancel finishes without setting a result, so the caller receives RESULT_CANCELED.
	        case R.id.menu_verlauf_edit_cancel:
	        	finish();
	            return true;
	            
	        default:
	            return super.onOptionsItemSelected(item);
	    	}
	    }

	private void saveClicked()
		{
		// saveDS receives pId and writes only when its error code stays 0, so a code above zero
		// means nothing was stored.
		Werte w=saveDS(pId);
		if (w.error>0)
			{
			String msg="";
			// Code 1 is a missing name and code 2 a zero amount on a recurring item; any other
			// code would show an empty message.
			if (w.error==1)
				{
				msg=getResources().getString(R.string.posten_msg_name);
				}
			else if (w.error==2)
				{
				msg=getResources().getString(R.string.posten_msg_betrag);
				}
			showErrorDialog(msg);
			}
		else
			{
			// The result intent carries only carSpPos 1, and setResult must run before finish for
			// the caller to receive it.
			Intent intent = new Intent((String) null, (Uri) null);
			intent.putExtra("carSpPos", 1);
			setResult(RESULT_OK, intent);
			Datei.autoBackup();
			finish();
			}
		}
	
	/**
	 * Both the OK button and cancelling only close the dialog, leaving the form as it was so it
	 * can be corrected.
	 */
	private void showErrorDialog(String msg)
		{
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.Error))
		.setMessage(msg)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() 
			{
			public void onClick(DialogInterface dialog, int whichButton) 
				{
				}
			})
		.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
			public void onCancel(DialogInterface dialog)
				{
				}
			})
		.show();
		}
	
	@Override
	protected Dialog onCreateDialog(int id) 
		{
		// The managed-dialog mechanism builds this once, on the first showDialog call, and reuses
		// it afterwards, opening at the start values current at that moment.
		return new DatePickerDialog(this, startDateListener, startJahr, startMonat, startTag);
		}

	private DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() 
		{
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
			{
			startJahr = year;
			startMonat = monthOfYear;
			startTag = dayOfMonth;			
			// The time of day is set to 00:00:00 so the stored start is the beginning of the
			// chosen day.
			cal.set(startJahr, startMonat, startTag,0,0,0);
			ts = Datum.getDatestamp(cal.getTime());
			Button datumBtn = (Button) findViewById(R.id.PostenStartDateBtn);
			datumBtn.setText(ts);
			}
		};

	/**
	 * Shows the rows the recurrence mode needs: "none" hides all schedule and amount rows; yearly,
	 * quarterly, halfyearly, 2month and 4month show the month and day rows, with the multi-month
	 * modes labelling the month as a start month; monthly shows the day-of-month row and weekly
	 * the weekday row. Any other string changes only the one-off table.
	 */
	void setWhMode(String mode)
		{
		TableRow ll = (TableRow)findViewById(R.id.posten_auto_row);
		TableRow ll2 = (TableRow)findViewById(R.id.posten_wh_monthly_row);
		TableRow ll3 = (TableRow)findViewById(R.id.posten_wh_weekly_row);
		TableRow ll4a = (TableRow)findViewById(R.id.posten_wh_yearly_row_monat);
		TableRow ll4 = (TableRow)findViewById(R.id.posten_wh_yearly_row_tag);
		TableRow llbetrag = (TableRow)findViewById(R.id.posten_preis_row);
		TableRow llstart = (TableRow)findViewById(R.id.posten_wh_start_row);
		TableLayout einmal = (TableLayout)findViewById(R.id.PostenNeuEinmalTl);
		TextView whMonatTv = (TextView) findViewById(R.id.postenneu_wh_monat_tv);
		
		// The one-off option appears only for new items without recurrence and never while
		// editing.
		if ((pId==0)&&(mode.equals("none")))
			{
			einmal.setVisibility(View.VISIBLE);
			}
		else
			{
			einmal.setVisibility(View.GONE);
			}
		
		if (mode.equals("none"))
			{
			ll.setVisibility(View.GONE);
			ll2.setVisibility(View.GONE);
			ll3.setVisibility(View.GONE);
			ll4a.setVisibility(View.GONE);
			ll4.setVisibility(View.GONE);
			llbetrag.setVisibility(View.GONE);
			llstart.setVisibility(View.GONE);
			}
		else if (mode.equals("yearly"))
			{
			ll.setVisibility(View.VISIBLE);
			ll2.setVisibility(View.GONE);
			ll3.setVisibility(View.GONE);
			ll4a.setVisibility(View.VISIBLE);
			ll4.setVisibility(View.VISIBLE);
			llbetrag.setVisibility(View.VISIBLE);
			llstart.setVisibility(View.VISIBLE);
			whMonatTv.setText(R.string.posten_whmonat);
			}
		else if ((mode.equals("quarterly"))||(mode.equals("halfyearly"))||
				(mode.equals("2month"))||(mode.equals("4month")))
			{
			ll.setVisibility(View.VISIBLE);
			ll2.setVisibility(View.GONE);
			ll3.setVisibility(View.GONE);
			ll4a.setVisibility(View.VISIBLE);
			ll4.setVisibility(View.VISIBLE);
			llbetrag.setVisibility(View.VISIBLE);
			llstart.setVisibility(View.VISIBLE);
			whMonatTv.setText(R.string.posten_whstartmonat);
			}
		else if (mode.equals("monthly"))
			{
			ll.setVisibility(View.VISIBLE);
			ll2.setVisibility(View.VISIBLE);
			ll3.setVisibility(View.GONE);
			ll4a.setVisibility(View.GONE);
			ll4.setVisibility(View.GONE);
			llbetrag.setVisibility(View.VISIBLE);
			llstart.setVisibility(View.VISIBLE);
			}
		else if (mode.equals("weekly"))
			{
			ll.setVisibility(View.VISIBLE);
			ll2.setVisibility(View.GONE);
			ll3.setVisibility(View.VISIBLE);
			ll4a.setVisibility(View.GONE);
			ll4.setVisibility(View.GONE);
			llbetrag.setVisibility(View.VISIBLE);
			llstart.setVisibility(View.VISIBLE);
			}
			
		}
	
	/**
	 * Reads every input, validates it, and writes the item only when error stays 0; the returned
	 * Werte carries that code back to saveClicked. id goes to PostenTbl.saveDS, and the id it
	 * returns links the history entry.
	 */
	public Werte saveDS(long id)
    	{
		final Spinner whSp = (Spinner) findViewById(R.id.PostenWhSp);
		final Spinner carSpinner = (Spinner) findViewById(R.id.PostenCarSpinner);
		final Spinner yearlyMonatSp = (Spinner) findViewById(R.id.PostenYearlyMonatSp);
		final Spinner yearlyTagSp = (Spinner) findViewById(R.id.PostenYearlyTagSp);
		final Spinner monthlyTagSp = (Spinner) findViewById(R.id.PostenMonthlyTagSp);
		final Spinner weeklyTagSp = (Spinner) findViewById(R.id.PostenWeeklyTagSp);
		final Spinner katSp = (Spinner) findViewById(R.id.postenKatSp);
		final EditText nameEdt = (EditText) findViewById(R.id.PostenNeuName);
		final EditText notizEdt=(EditText)findViewById(R.id.PostenNeuNotiz);
		final EditText betragEdt = (EditText) findViewById(R.id.PostenNeuPreis);
		final CheckBox einmalCb = (CheckBox) findViewById(R.id.PostenNeuEinmalCb);

    	
		String whMode = getResources().getStringArray(R.array.wh_werte)[whSp.getSelectedItemPosition()];
		int masterKat = getResources().getIntArray(R.array.master_kat_werte)[katSp.getSelectedItemPosition()];
		double betrag = Werte.StringToDouble(betragEdt.getText().toString());
		String name = nameEdt.getText().toString();
		String notiz = notizEdt.getText().toString();
		// The weekday value comes from wh_woche_werte, while the day and month spinners simply add
		// one to the position, so month position 0 gives jahr_monat 1.
		int woche_tag = getResources().getIntArray(R.array.wh_woche_werte)[weeklyTagSp.getSelectedItemPosition()];
		int monat_tag = monthlyTagSp.getSelectedItemPosition()+1;
		int jahr_tag = yearlyTagSp.getSelectedItemPosition()+1;
		int jahr_monat = yearlyMonatSp.getSelectedItemPosition()+1;
		int carId = (int) carSpinner.getSelectedItemId();
		int einmalZahlung=(einmalCb.isChecked())?1:0;
    
		Werte w=new Werte();

		// The name is checked first, so an empty name reports 1 even when the amount is also 0; a
		// zero amount is accepted only in mode "none".
		if (name.length()<1)
			{
			w.error=1;
			}
		else if (!whMode.equals("none"))
			{
			if (betrag==0)
				{
				w.error=2;
				}
			}
		
		if (w.error==0)
			{
			PostenTbl p = new PostenTbl();
			p.master_kat=masterKat;
			p.posten_name=name;
			p.notiz=notiz;
			p.wh = whMode;
			// Every saved item gets wh_aktiv 1 and tacho_erf 0, whatever was entered.
			p.wh_aktiv = 1;
			p.tacho_erf = 0;
			p.einmalZahlung=einmalZahlung;
			p.jahr_monat=jahr_monat;
			p.jahr_tag=jahr_tag;
			p.monat_tag=monat_tag;
			p.woche_tag=woche_tag;
			p.car=carId;
			p.kosten=betrag;
			// The start comes from the shared cal, so if no date was picked it is the moment
			// onCreate ran.
			p.whStartMs = cal.getTimeInMillis();
			p.whStart = Datum.getIntDatestampFromMs(p.whStartMs);
			// The returned id becomes the history entry's kat, tying the entry to this item.
			long newId = p.saveDS(this, id);
			
			if (!whMode.equals("none"))
				{
				//VERLAUF-Datensatz erstellen:
				VerlaufTbl t = new VerlaufTbl();
				
				t.isWh=1;
				t.kat=(int)newId;
				t.kosten = p.kosten;
				// Category 8 is stored with a negated amount, so 50.0 becomes -50.0.
				if (p.master_kat==8)
					{
					t.kosten*=-1;
					}
				t.car = p.car;
				t.notiz=p.notiz;
				// The fuel, odometer and station fields are zeroed because nothing on this screen
				// supplies them.
				t.fahrer=0;
				t.sprit=0;
				t.spritSub=0;
				t.tacho=0;
				t.entfernung=0;
				t.vol=0;
				t.teilBetankung=0;
				t.tankstelle=0;

				// Each mode passes cal as the start along with its own schedule fields: monthly
				// uses monat_tag, weekly uses woche_tag, and the others use jahr_monat and
				// jahr_tag.
				if (whMode.equals("yearly"))
					{
					Datum.insertPostenYearly(this, t, cal, p.jahr_monat, p.jahr_tag);
					}
				else if (whMode.equals("halfyearly"))
					{
					Datum.insertPostenHalfYearly(this, t, cal, p.jahr_monat, p.jahr_tag);
					}
				else if (whMode.equals("quarterly"))
					{
					Datum.insertPostenQuarterly(this, t, cal, p.jahr_monat, p.jahr_tag);
					}
				else if (whMode.equals("monthly"))
					{
					Datum.insertPostenMonthly(this, t, cal, p.monat_tag);
					}
				else if (whMode.equals("weekly"))
					{
					Datum.insertPostenWeekly(this, t, cal, p.woche_tag);
					}
				else if (whMode.equals("2month"))
					{
					Datum.insertPosten2month(this, t, cal, p.jahr_monat, p.jahr_tag);
					}
				else if (whMode.equals("4month"))
					{
					Datum.insertPosten4month(this, t, cal, p.jahr_monat, p.jahr_tag);
					}
				}
			}
		return w;
    	}
	}
