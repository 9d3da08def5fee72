/*
 * Shows a filtered list of rows from the verlauf table and lets the user open, edit or delete
 * them. requeryDatabase is the central refresh path. It rebuilds the public static lookup maps
 * from the posten, cars, tankstellen and fotos tables and inserts due recurring posten rows
 * through syncPosten. It then builds a new cursor in holeVerlauf from the current car, category,
 * posten, period and search text, and hands that cursor to MyAdapter. The selection arrives from
 * the VerlaufAuswahl activity in onActivityResult, or from stored defaults through getZeitraum.
 * The static flags activityPaused and periodLoaded let onPause and onResume decide whether to
 * reload the period, requery and restore the selection. Clicks and context-menu actions are passed
 * to the parent fragment through OnItemSelectedListener.
 */
package com.garbenia.carcosts.gui.verlauf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Cars;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.MyDecimalFormat;
import com.garbenia.carcosts.common.StartStopMillis;
import com.garbenia.carcosts.common.Verbrauch;
import com.garbenia.carcosts.common.Zeitraum;
import com.garbenia.carcosts.common.ZeitraumDefault;
import com.garbenia.carcosts.common.ZeitraumParam;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.Datenbank;
import com.garbenia.carcosts.db.FotoTbl;
import com.garbenia.carcosts.db.PostenTbl;
import com.garbenia.carcosts.db.VerlaufTbl;
import com.garbenia.carcosts.gui.admin.Verwaltung;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

public class VerlaufFragment extends Fragment implements OnClickListener {

    /**
     * Set true in onPause and read in onResume, so the list is rebuilt and the selection restored
     * only when returning from a pause. Because it is static, every instance of the fragment
     * shares it.
     */
    private static boolean activityPaused;
    private View fragmentView;
    /**
     * Width in pixels, measured by the global layout listener registered in onActivityCreated; it
     * stays 0 until a layout with a nonzero width happens.
     */
    private int fragWidth;
    private static final int ID_REQUEST_INVITE = 999;

    public static HashMap<Integer, String> postenNamen = new HashMap<Integer, String>(); // mapping der kat-id´s auf posten namen
    public static HashMap<Integer, Integer> postenTyp = new HashMap<Integer, Integer>(); // 0=normal, 1=income, 2=spar-posten ( kznfz-steuer,versicherung)
    public static HashMap<Integer, String> carNamen = new HashMap<Integer, String>(); // mapping der car-id´s auf auto namen
    /**
     * Car id mapped to true when the Helper.car_sprit_auswahl entry for that car's sprit value has
     * more than one element; filled by holeCarSprit.
     */
    public static HashMap<Integer, Boolean> showCarSprit = new HashMap<Integer, Boolean>();
    /**
     * Verlauf entry id mapped to its number of fotos rows with entry_type 'verlauf'; ids without
     * photos have no entry. Filled by holeBilderAnzahl.
     */
    public static HashMap<Integer, Integer> bilder = new HashMap<Integer, Integer>();
    public static HashMap<Integer, String> tankstellen = new HashMap<Integer, String>(); // mapping der tankstellen-id´s auf tankstellen namen
    private ListView verlaufList;
    MyAdapter mListAdapter;
    OnItemSelectedListener listener;
    static boolean carListenerActivated = false;
    static boolean katListenerActivated = false;
    public static boolean showSpritSorte = false;
    /**
     * These patterns are only initial values; each onResume replaces all four formats with the
     * preference-based ones from MyDecimalFormat.
     */
    public static DecimalFormat dfVerbr = new DecimalFormat("0.0");
    public static DecimalFormat dfTankKosten = new DecimalFormat("0.00");
    public static DecimalFormat dfVol = new DecimalFormat("0.0");
    public static DecimalFormat dfEntf = new DecimalFormat("0");
    /**
     * Restored from saved state; setupUI applies it only when it is above 0, so 0 means no
     * selection.
     */
    private long selectedItemId = 0;
    /**
     * First visible list position from saved state; -1 means nothing to restore.
     */
    private int scrollPos = -1;
    public static boolean markFotos = true;
    public static boolean showFuelDetails = true;
    public static boolean showTacho = true;
    public static boolean showStrecke = true;
    public static boolean showLiter = true;
    public static boolean showTankstelle = true;
    public static boolean showFuelNotes = true;
    public static boolean showRepairNotes = true;
    public static boolean showOtherNotes = true;
    /**
     * Overwritten in every onResume by loadConvPref, whose default is true, so this false holds
     * only until the first resume.
     */
    public static boolean showOrigAmount = false;
    /**
     * Recomputed from the measured fragment width on the first layout; 40 is used until then.
     */
    public static int maxTextLength = 40;
    /**
     * Closed and replaced in every holeVerlauf call; the adapter receives each new cursor through
     * changeCursor.
     */
    private Cursor cVerlauf = null;
    private TextView datenAuswahlTv;
    private ImageView selectBtn, adminBtn;
    /**
     * Both arrays are refilled by getCars on each requery and passed to
     * Zeitraum.verlaufAuswahlString for the selection text.
     */
    String[] carNames = null; // Array für Verlaufsauswahl
    int carIds[] = null;
    /**
     * In holeVerlauf a selKatId of -1 means no category filter. selPostenId narrows the list only
     * when it is above 0 and selKatId is 1 or more.
     */
    private int selKatId = -1, selPostenId = -1;
    /**
     * Stripped of double quotes in holeVerlauf before it is placed into LIKE patterns.
     */
    private String searchText = "";
    /**
     * Shares the value 111 with the permission request code; the two are read in different
     * callbacks, onActivityResult and onRequestPermissionsResult, so they are kept apart.
     */
    private static final int AUSWAHL_ID = 111; // unique id for selection (data)
    private static final int MY_PERMISSION_REQUEST_STORAGE_IMPORT = 111;

    /**
     * Period selection read by holeVerlauf; replaced by getZeitraum or by the result of
     * VerlaufAuswahl.
     */
    ZeitraumParam zeitraumParam = new ZeitraumParam();
    /**
     * While true, the next onResume skips getZeitraum. onResume and onPause both reset it to
     * false.
     */
    private static boolean periodLoaded; // ist param beim start neu zu laden?

    /**
     * Implemented by the parent fragment, which is cast to this type in onViewCreated. After a
     * delete, deleteEintrag calls itemSelected(-1, null).
     */
    public interface OnItemSelectedListener {
        public void itemSelected(int id, VerlaufContainerFragment.itemType type);
    }

    /**
     * Returns a plain new fragment; args is not attached to it.
     */
    public static VerlaufFragment newInstance(Bundle args) {
        VerlaufFragment fragment = new VerlaufFragment();

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // periodLoaded is static, so it is reset at each lifecycle step that rebuilds the view.
        super.onActivityCreated(savedInstanceState);
        periodLoaded = false;

        final View myView = getView();
        ViewTreeObserver vto = myView.getViewTreeObserver();
        // Before the first layout the view width is 0, so the listener keeps running until a
        // positive width appears and then removes itself.
        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                fragWidth = 0;
                if (myView != null) {
                    fragWidth = myView.getWidth();
                }
                if (fragWidth > 0) {
                    WindowManager wm = getActivity().getWindowManager();
                    Display display = wm.getDefaultDisplay();
                    DisplayMetrics outMetrics = new DisplayMetrics();
                    display.getMetrics(outMetrics);
                    float logicalDensity = getResources().getDisplayMetrics().xdpi;
                    // Zeichen pro Zeile bei ca. 0,055 Zoll pro Zeichen
                    maxTextLength = (int) (fragWidth / logicalDensity / 0.055);
                    // Removed after the first valid measurement so later layout passes do not
                    // recompute the value.
                    getView().getViewTreeObserver().removeGlobalOnLayoutListener(this); // remove listener
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reads back the keys written in onSaveInstanceState; selectedItemId and scrollPos default
        // to "none" when absent.
        periodLoaded = false;
        if (savedInstanceState != null) {
            selKatId = savedInstanceState.getInt("katId");
            searchText = savedInstanceState.getString("searchText");
            selectedItemId = savedInstanceState.getLong("selectedItemId", 0);
            scrollPos = savedInstanceState.getInt("scrollPos", -1);
        }
        // fragmentView is needed by setupUI, which runs from onViewCreated after this method
        // returns.
        fragmentView = inflater.inflate(R.layout.verlauf_fragment, container, false);
        setHasOptionsMenu(true);
        return fragmentView;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // The parent fragment must implement OnItemSelectedListener, or the cast throws; startEdt
        // and deleteEintrag call through this reference.
        super.onViewCreated(v, savedInstanceState);
        periodLoaded = false;
        // implement interface-listener
        listener = (OnItemSelectedListener) getParentFragment();
        // activityPaused is cleared so the first onResume does not requery again; setupUI already
        // loads the list.
        activityPaused = false;
        setupVars();
        setupUI();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("katId", selKatId);
        outState.putString("searchText", searchText);
        // The adapter and list may not exist yet if state is saved before the view is set up,
        // hence the null checks.
        if (mListAdapter != null) outState.putLong("selectedItemId", mListAdapter.getSelectedItemId());
        if (verlaufList != null) outState.putInt("scrollPos", verlaufList.getFirstVisiblePosition());
    }

    // invoked from data-editing-fragments
    public void finishedSignal() { // method to update listView after changes where made
        // Rebuilds the maps and the cursor, then clears the highlighted row. The adapter must
        // already exist, so this works only after setupUI.
        requeryDatabase();
        mListAdapter.setSelectedItemId(0);
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The extras keys mirror those sent in starteDatenAuswahl. The list itself is
            // refreshed by the following onResume, not here.
            case AUSWAHL_ID:
                if (resultCode == Activity.RESULT_OK) {
                    selKatId = data.getIntExtra("katId", -1);
                    selPostenId = data.getIntExtra("postenId", -1);
                    searchText = data.getStringExtra("searchText");
                    zeitraumParam.period = data.getStringExtra("period");
                    zeitraumParam.selectedPosition = data.getIntExtra("periodPos", 0);
                    zeitraumParam.msFrom = data.getLongExtra("fromMs", 0);
                    zeitraumParam.msTo = data.getLongExtra("toMs", 0);
                    // Publishes the new period through MyApp as well as keeping it in this
                    // fragment.
                    MyApp.zeitraumParamVerlauf = zeitraumParam;
                    periodLoaded = true; // wird in VerlaufAuswahl geändert, deshalb nun nicht mehr neu laden
                    zeigeDatenAuswahl();
                }
                // Set even when the user cancels, so the onResume that follows the return keeps
                // the current period instead of reloading the stored defaults.
                periodLoaded = true; // gegen mehrfaches lesen d. vorgaben
                break;
        }
    }

    @Override
    public void onResume() {
        // The receiver requeries whenever a "syncCompleted" broadcast arrives while the fragment
        // is resumed; onPause unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("syncCompleted");
        // receiver for sync with remote server
        if (Build.VERSION.SDK_INT < 33)
            getActivity().registerReceiver(receiver, filter);
        else
            getActivity().registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);

        loadDisplayPrefs();
        showOrigAmount = loadConvPref();
        MyApp.getPrefs();

        // Formats are reloaded on every resume so that changes made in preferences take effect on
        // return.
        MyDecimalFormat mdf = new MyDecimalFormat();
        mdf.getPrefFormats();
        dfVerbr = mdf.statDfVerbr;
        dfTankKosten = mdf.statDfKostenTank;
        dfVol = mdf.statDfSpritmenge;
        dfEntf = mdf.statDfStrecke;

        // Only after a pause; on the first resume after creation setupUI has already loaded
        // everything.
        if (activityPaused) {
            if (!periodLoaded) {
                getZeitraum(); // aktuell gespeicherte Vorgaben holen
            }
            zeigeDatenAuswahl();
            requeryDatabase();
            // When the parent's view contains editFragContainer, the selection stored in onPause
            // is restored; otherwise it is cleared.
            View detailsContainer = getParentFragment().getView().findViewById(R.id.editFragContainer);
            if (detailsContainer == null) {
                mListAdapter.setSelectedItemId(0);
            }
            else {
                mListAdapter.setSelectedItemId(MyApp.verlaufSelectedItemId);
            }
            // nach Rückkehr von details
            verlaufList.setSelection(MyApp.verlaufScrollPos);
        }
        activityPaused = false;
        periodLoaded = false;
        // The flag is cleared before anything else, so the import is attempted at most once per
        // setting of MyApp.autoImport. On API 30 and later nothing is imported.
        if (MyApp.autoImport) {
            MyApp.autoImport = false;
            if (Build.VERSION.SDK_INT < 30) {
                // only import when permission is granted
                if (storagePermissionGranted()) {
                    autoImport();
                }
                else {
                    requestStoragePermission(MY_PERMISSION_REQUEST_STORAGE_IMPORT);
                }
            }
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume.
        if (receiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(receiver);
        }
        activityPaused = true;
        periodLoaded = false;
        // Auswahl und Scrollposition zwischenspeichern
        MyApp.verlaufSelectedItemId = mListAdapter.getSelectedItemId();
        MyApp.verlaufScrollPos = verlaufList.getFirstVisiblePosition();
        super.onPause();
    }

    private void setupUI() {
        // The period must be loaded before requeryDatabase, because holeVerlauf reads
        // zeitraumParam.period.
        getZeitraum();
        periodLoaded = true;
        verlaufList = (ListView) fragmentView.findViewById(R.id.VerlaufList);// item list in the Benzinverlauf-Fragment
        verlaufList.setCacheColorHint(getResources().getColor(android.R.color.transparent));
        verlaufList.setSelector(R.drawable.listitem_background);
        // cVerlauf is still null here; requeryDatabase supplies the first cursor through
        // changeCursor.
        mListAdapter = new MyAdapter(getActivity(), cVerlauf);
        verlaufList.setAdapter(mListAdapter);
        verlaufList.setOnItemClickListener(new OnItemClickListener() {

            public void onItemClick(AdapterView<?> av, View v, int cpos, long id) {
                handleItemClick(cpos);
            }
        });
        requeryDatabase();
        registerForContextMenu(verlaufList);
        // set the saved selection after onSavedInstanceState
        if (selectedItemId > 0) mListAdapter.setSelectedItemId(selectedItemId);
        if (scrollPos >=0 )verlaufList.setSelection(scrollPos);
        // zeigeDatenAuswahl writes into this view, so it can only be called after this assignment,
        // as at the end of this method.
        datenAuswahlTv = (TextView) fragmentView.findViewById(R.id.verlaufSelectTv);
        datenAuswahlTv.setOnClickListener(this);
        selectBtn = (ImageView) fragmentView.findViewById(R.id.verlaufSelectBtn);
        selectBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                starteDatenAuswahl();
            }
        });
        adminBtn = (ImageView) fragmentView.findViewById(R.id.verlaufAdminIv);
        adminBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApp.sync = false;
                Intent intent = new Intent(getActivity(), Verwaltung.class);
                startActivity(intent);
            }
        });
        zeigeDatenAuswahl();
    }

    @Override
    public void onClick(View view) {
        if (view == datenAuswahlTv || view == selectBtn) {
            starteDatenAuswahl();
        }
    }

    /**
     * The order matters. holePostenTyp must run before syncPosten, which unboxes
     * postenTyp.get(kat) and fails on a missing id. syncPosten runs before holeVerlauf so newly
     * inserted recurring rows appear. getCars may reset MyApp.selectedCarId to 0 before
     * holeVerlauf reads it. holeVerlauf takes its time bounds from zeitraumParam.
     */
    private void requeryDatabase() { // reload data after change
        holePostenNamen();
        holeBilderAnzahl();
        holeAutoNamen();
        holeCarSprit();
        holePostenTyp();
        holeTankstellen();
        syncPosten();
        getCars();
        holeVerlauf(MyApp.selectedCarId, selKatId, selPostenId, MyApp.verlaufFromMs, MyApp.verlaufToMs, searchText);
        cVerlauf.requery();
        // changeCursor lets the adapter switch to the cursor built by holeVerlauf.
        mListAdapter.changeCursor(cVerlauf);
    }

    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The item ids 0, 1 and 2 are the cases handled in onContextItemSelected.
        menu.add(0, 0, 0, getString(R.string.Edit));
        menu.add(0, 1, 0, getString(R.string.Delete));
        menu.add(0, 2, 0, getString(R.string.cancel));
        String kat = getString(R.string.betankung); // part of contextmenu title (kat not in contextmenuInfo)

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The row's category is read from the cursor, because the context-menu info carries only
        // the position. A kat of 0 or below keeps the betankung title.
        cVerlauf.moveToPosition(info.position);
        int katpos = cVerlauf.getColumnIndex("kat");
        int katId = cVerlauf.getInt(katpos);
        if (katId > 0) {
            kat = postenNamen.get(katId);
        }
        menu.setHeaderTitle(kat);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info != null) {
            int cpos = info.position;
            // 0 opens the row as a click does, 1 asks before deleting, and 2 only closes the menu.
            switch (item.getItemId()) {
                case 0:
                    handleItemClick(cpos);
                    return true;
                case 1:
                    confirmDelete(cpos);
                    return true;
                case 2:
                    return true;
            }
        }
        return false;
    }

    private boolean testBivalent() { // are there bivalent cars?
        boolean bivalent = false;
        // Counts cars whose sprit column is 2; the last argument limits the result to one row.
        Cursor car_cursor = DBZugriff.getCursor("cars", false, new String[]{"count(*)"}, "sprit=2","","1");
        if (car_cursor.moveToFirst()) {
            int cnt = car_cursor.getInt(0);
            if (cnt > 0) bivalent = true;
        }
        car_cursor.close();
        return bivalent;
    }

    private void startEdt(int id, VerlaufContainerFragment.itemType itt) {
        // The parent fragment decides how to show the editor for this id and type.
        listener.itemSelected(id, itt);
    }

    private void handleItemClick(int cpos) {
        VerlaufTbl ds = new VerlaufTbl();
        cVerlauf.moveToPosition(cpos);
        ds=ds.getDS(cVerlauf);
        // The row is highlighted before editing starts; notifyDataSetChanged redraws the list so
        // the highlight shows.
        mListAdapter.setSelectedItemId(ds.id);
        mListAdapter.notifyDataSetChanged();

        // kat 0 opens the fuel editor and kat -2 opens the note editor. Any other value, such as a
        // posten id of 12, opens the posten editor.
        if(ds.kat==0){
            startEdt((int)ds.id, VerlaufContainerFragment.itemType.tanken);
        }else if(ds.kat==-2){
            startEdt((int)ds.id, VerlaufContainerFragment.itemType.notiz);
        }else{
            startEdt((int)ds.id, VerlaufContainerFragment.itemType.posten);
        }
    }

    private void holeVerlauf(int carId, int kat, int posId, long fromMs, long toMs, String searchText) {
        long start = 0;
        long stop = 0;
        // For "custom", the stored bounds are used, and a missing end (0) becomes the current
        // time. Otherwise StartStopMillis derives the bounds from the period for this car and may
        // return an end in the future.
        if(zeitraumParam.period.equals("custom")){ // benutzerdefiniert (kein Zeitraum)
            start = zeitraumParam.msFrom;
            stop = zeitraumParam.msTo;
            if(stop == 0) stop = System.currentTimeMillis();
        }else{
            StartStopMillis ssm = new StartStopMillis();
            ssm.setFutureDatePossible(true);
            ssm.getStartStopMillis(zeitraumParam,carId);
            start = ssm.start;
            stop = ssm.stop;
        }
        String selPostenC = "";
        // The text is placed inside double-quoted LIKE patterns, so double quotes are removed
        // before it is embedded.
        searchText = searchText.replace("\"", "");
        // The previous cursor is closed before it is replaced.
        if(cVerlauf != null) cVerlauf.close();
        DBZugriff zugriff = new DBZugriff(getActivity());
        String carWhere = Cars.getCarWhere(carId,"verlauf","");
        String where = "verlauf.tsm>="+start+" AND verlauf.tsm<="+stop;
        String textSearch = "";
        if(searchText.length()>0){
            // SQLite's LIKE folds case only for ASCII letters. The replace chain lowercases the
            // listed accented capitals in the column, so a stored "Ö" also matches a search for
            // "ö".
            String localSearch = createReplaceExpression("verlauf.notiz");
            String titleSearch = createReplaceExpression("verlauf.notiz_titel");
            // For the search text "öl", with matching stations 3 and 7 and matching posten 12,
            // this builds: AND (titleExpr like "%öl%" OR notizExpr like "%öl%" OR tankstelle in
            // (3,7) OR kat in (12)).
            textSearch = " AND (" + titleSearch + " like \"%" + searchText + "%\" OR " + localSearch + " like \"%" + searchText + "%\"";
            String tankstellen = getTankstellenIds(searchText);
            if (!tankstellen.equals("")) textSearch += " OR tankstelle in (" + tankstellen + ")";
            String kategorien = getPostenIds(searchText);
            if (!kategorien.equals("")) textSearch += " OR kat in (" + kategorien + ")";
            textSearch += ")";
        }
        // The entry after the last master_kat_anzeige item stands for notes. With 9 items, a kat
        // of 10 becomes -2.
        if(kat == getResources().getStringArray(R.array.master_kat_anzeige).length+1) kat = -2; // =Notizen
        // Values below 1 filter on verlauf.kat directly: -1 matches every category through the
        // always-true "1", and 0 or -2 match that exact kat.
        if(kat < 1){
            String katC = "";
            if(kat == -1)katC = "1";
            else{
                katC = "verlauf.kat=" + kat;
            }
            String clause = carWhere;
            // For all categories and for notes, rows with car 0 and kat -2 are also included when
            // the car clause does not match them.
            if(kat == -1 || kat == -2)
                clause = "(" + carWhere + " OR (verlauf.car=0 AND verlauf.kat=-2 AND NOT " + carWhere + "))";
            clause += " AND "+ katC + " AND " + where + textSearch;
            cVerlauf = zugriff.getCursor("verlauf", VerlaufTbl.ALL_COLUMNS, clause, VerlaufTbl.DEFAULT_SORT_ORDER);
        }else{
            if (posId > 0) selPostenC = " AND verlauf.kat=" + posId;
            String prefVerlauf, prefPosten;
            prefVerlauf = "verlauf";
            prefPosten = "posten";
            String clause = carWhere + " AND " + prefPosten + ".master_kat=" + kat;
            String[] cols = new String[VerlaufTbl.ALL_COLUMNS.length];
            // Both tables have columns such as _id, car, kosten and notiz, so every selected
            // column is prefixed with "verlauf." to keep the join unambiguous.
            for (int i=0; i<VerlaufTbl.ALL_COLUMNS.length;i++) {
                cols[i] = ""+prefVerlauf + "." + VerlaufTbl.ALL_COLUMNS[i]+"";
            }
            // include the table posten here
            cVerlauf = DBZugriff.getCursor(prefVerlauf+" INNER JOIN "+prefPosten+" ON "+prefVerlauf+".kat="+prefPosten+"._id",
            false, cols, clause + " AND " + where + textSearch + selPostenC
            ,VerlaufTbl.DEFAULT_SORT_ORDER,null);
        }
        // Reset after the reload, so a later check of MyApp.databaseChanged sees the list as
        // current.
        MyApp.databaseChanged=false;
    }

    public void deleteEintrag(int cpos) { // delete posten data
        // All values are read before the delete, because the row is gone once the cursor is
        // requeried. Column 0 is taken as the row id.
        cVerlauf.moveToPosition(cpos);
        int kat_pos = cVerlauf.getColumnIndex("kat");
        int kat = cVerlauf.getInt(kat_pos);

        int tsm_pos = cVerlauf.getColumnIndex("tsm");
        long tsm = cVerlauf.getLong(tsm_pos);

        int car_pos = cVerlauf.getColumnIndex("car");
        int car = cVerlauf.getInt(car_pos);
        int sprit_pos = cVerlauf.getColumnIndex("sprit");
        int sprit = cVerlauf.getInt(sprit_pos);
        int tachoPos = cVerlauf.getColumnIndex("tacho");
        double tacho = cVerlauf.getDouble(tachoPos);
        int id = cVerlauf.getInt(0);
        DBZugriff.deleteDS(getActivity(), "verlauf", "_id=" + id);
        // The entry's photos are removed together with the row.
        new FotoTbl().deleteAllWithId(id);

        DBZugriff zugriff;
        Cursor tmp_cursor = null;
        // Only fuel entries (kat 0) trigger this work. The latest earlier fuel entry of the same
        // car, found by tsm desc with limit 1, supplies the odometer value passed to
        // Verbrauch.setNextFuelStop.
        if(kat == 0){// entfernungen neu setzen nach delete
            zugriff = new DBZugriff(getActivity());
            tmp_cursor = zugriff.getCursor("verlauf",false, new String[]{"tacho","tsm"}, "kat=0 AND car="+car+" AND tsm<"+tsm, "tsm desc","1");
            if(tmp_cursor.moveToFirst()){
                double next_tacho = tmp_cursor.getDouble(tmp_cursor.getColumnIndex("tacho"));
                long next_tsm = tmp_cursor.getLong(tmp_cursor.getColumnIndex("tsm"));
                Verbrauch.setNextFuelStop(tsm, car, next_tacho);
            }
            tmp_cursor.close();
            Verbrauch.setNextVollBetankung(tsm,car,sprit);
        }
        zugriff = new DBZugriff(getActivity());
        // The car's starting odometer and its vollgetankt value are passed to
        // Verbrauch.setFirstBetankung for every deleted entry, not just fuel entries.
        tmp_cursor = zugriff.getCursor("cars", false, new String[]{"tacho_anfang","vollgetankt"}, "_id="+car,"","");
        if(tmp_cursor.moveToFirst()){
            int befvoll_pos = tmp_cursor.getColumnIndex("vollgetankt");
            int befvoll = tmp_cursor.getInt(befvoll_pos);
            int tach_anf_pos = tmp_cursor.getColumnIndex("tacho_anfang");
            double tach_anf = tmp_cursor.getDouble(tach_anf_pos);
            Verbrauch.setFirstBetankung(car, befvoll, tach_anf,sprit);
        }
        tmp_cursor.close();
        // Only the current cursor is refreshed; the lookup maps are not rebuilt here.
        cVerlauf.requery();
        // -1 with a null type tells the parent fragment that no item is selected any more.
        listener.itemSelected(-1, null);
    }

    private void confirmDelete(final int cpos) {
        // Title choice: posten rows (kat above 0) use the posten name, notes (kat -2) use
        // notiz_delete, and the rest keep betankung plus the delete text.
        String title = getString(R.string.betankung);
        title +=" "+ getString(R.string.delete);
        cVerlauf.moveToPosition(cpos);
        int kat_pos = cVerlauf.getColumnIndex("kat");
        final int katId = cVerlauf.getInt(kat_pos);
        if(katId >0){
            title = postenNamen.get(katId);
            title += " " + getString(R.string.delete);
        }else if(katId == -2){
            title = getString(R.string.notiz_delete);
        }
        // Only the positive button deletes; the negative button and cancelling the dialog do
        // nothing.
        new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(getString(R.string.verl_dialog_delmsg)).setPositiveButton(getString(R.string.dialog_ja), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteEintrag(cpos);
            }}).setNegativeButton(getString(R.string.dialog_nein), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }}).setOnCancelListener(new DialogInterface.OnCancelListener() {  // listener
            public void onCancel(DialogInterface dialog) {
            }}).show();
    }

    /** Checks for new postens to insert. */
    void syncPosten(){
        // check if new postens have to be inserted, get the last insert and see if something is to be added( = new postens created)
        final Calendar cal = Calendar.getInstance();
        // Posten rows with a wh mode other than 'none' and wh_aktiv set to 1 are processed one by
        // one.
        final DBZugriff zugriff = new DBZugriff(getActivity());
        Cursor pCursor = zugriff.getCursor("posten", PostenTbl.ALL_COLUMNS,"wh!='none' AND wh_aktiv=1","");
        while(pCursor.moveToNext()){
            int car = pCursor.getInt(pCursor.getColumnIndex("car"));
            long kat = pCursor.getLong(pCursor.getColumnIndex("_id"));
            String searchStr = "kat="+kat+" AND car="+car;
            // max(master_kat) finds the most recent booking of this posten for this car.
            Cursor vCursor = zugriff.getCursor("verlauf",  new String[]{"max(master_kat)"}, searchStr, "");
            long maxid;
            if(vCursor.moveToFirst()){
                // An aggregate over no rows still returns one row holding NULL, which getLong
                // reads as 0. That leads to the maxid == 0 branch below.
                maxid = vCursor.getLong(0);
                // master_kat holds the last booking's day as UTC midnight (Datum.getUTCMillis)
                Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                utc.setTimeInMillis(maxid);
                // The UTC calendar date is copied to local midnight and moved one day ahead. A
                // last booking on 15 March UTC gives a start of 16 March 00:00 local time.
                cal.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DATE), 0, 0, 0);
                cal.add(Calendar.DATE, 1);
            }else{
                maxid = 0;
            }
            vCursor.close();
            if(maxid == 0){ // no entry, set now
                // With no earlier booking, the start is today's local midnight. cal is set again
                // here because it was changed above.
                cal.setTimeInMillis(System.currentTimeMillis());
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0); // no time
                maxid = cal.getTimeInMillis();
            }
            if(maxid > 0){
                VerlaufTbl vTbl = new VerlaufTbl();
                vTbl.kat = (int) kat;
                double kosten = pCursor.getDouble(pCursor.getColumnIndex("kosten"));
                vTbl.kosten= kosten;
                vTbl.car= pCursor.getInt(pCursor.getColumnIndex("car"));
                vTbl.notiz= pCursor.getString(pCursor.getColumnIndex("notiz"));
                vTbl.fahrer= 0;
                vTbl.sprit= 0;
                vTbl.spritSub= 0;
                vTbl.tacho= 0;
                vTbl.entfernung= 0;
                vTbl.entfernung0 = 0;
                vTbl.vol = 0;
                vTbl.vol0 = 0;
                vTbl.teilBetankung= 0;
                vTbl.tankstelle= 0;

                String whMode = pCursor.getString(pCursor.getColumnIndex("wh"));
                // Savings posten (type 2) are stored with a negated cost, so a kosten of 120
                // becomes -120.
                int typ = postenTyp.get(vTbl.kat);
                if(typ == 2)
                    vTbl.kosten = vTbl.kosten*-1;

                // The wh mode picks the Datum insert method. Yearly, quarterly, halfyearly, 2month
                // and 4month pass jahr_monat and jahr_tag; monthly passes monat_tag and weekly
                // passes woche_tag. Any other mode inserts nothing.
                if(whMode.equals("yearly")) {
                    Datum.insertPostenYearly(getActivity(),vTbl,cal, pCursor.getInt(pCursor.getColumnIndex("jahr_monat")), pCursor.getInt(pCursor.getColumnIndex("jahr_tag")));
                }else if(whMode.equals("quarterly")) {
                    Datum.insertPostenQuarterly(getActivity(),vTbl,cal, pCursor.getInt(pCursor.getColumnIndex("jahr_monat")), pCursor.getInt(pCursor.getColumnIndex("jahr_tag")));
                }else if(whMode.equals("halfyearly")) {
                    Datum.insertPostenHalfYearly(getActivity(),vTbl,cal, pCursor.getInt(pCursor.getColumnIndex("jahr_monat")), pCursor.getInt(pCursor.getColumnIndex("jahr_tag")));
                }else if(whMode.equals("monthly")) {
                    Datum.insertPostenMonthly(getActivity(),vTbl,cal, pCursor.getInt(pCursor.getColumnIndex("monat_tag")));
                }else if(whMode.equals("weekly")) {
                    Datum.insertPostenWeekly(getActivity(),vTbl,cal, pCursor.getInt(pCursor.getColumnIndex("woche_tag")));
                }else if(whMode.equals("2month")) {
                    Datum.insertPosten2month(getActivity(),vTbl,cal, pCursor.getInt(pCursor.getColumnIndex("jahr_monat")), pCursor.getInt(pCursor.getColumnIndex("jahr_tag")));
                }else if(whMode.equals("4month")) {
                    Datum.insertPosten4month(getActivity(),vTbl,cal, pCursor.getInt(pCursor.getColumnIndex("jahr_monat")), pCursor.getInt(pCursor.getColumnIndex("jahr_tag")));
                }
            }
        }
        pCursor.close();
    }

    void holePostenNamen() {
        // Each map loader clears its map first, so ids of deleted rows drop out on every requery.
        postenNamen.clear();
        DBZugriff zugriff = new DBZugriff(getActivity());
        Cursor c = zugriff.getCursor("posten", new String[]{"_id", "name"}, "", "");
        while (c.moveToNext()) {
            int posten_kat = c.getInt(0);
            String posten_name = c.getString(1);
            postenNamen.put(posten_kat, posten_name);
        }
        c.close();
    }

    void holeBilderAnzahl() {
        bilder.clear();
        DBZugriff zugriff = new DBZugriff(getActivity());
        // Counts are grouped per entry_id and limited to photos that belong to verlauf entries.
        Cursor c = DBZugriff.getCursorRaw("select entry_id,count(*) from fotos where entry_type='verlauf' group by entry_id");
        while (c.moveToNext()) {
            int eintrag = c.getInt(0);
            int anzahl = c.getInt(1);
            bilder.put(eintrag, anzahl);
        }
        c.close();
    }

    void holePostenTyp() {
        //0=normal, 1=income, 2=spar-posten ( kznfz-steuer,versicherung)
        postenTyp.clear();
        DBZugriff zugriff = new DBZugriff(getActivity());
        Cursor c = zugriff.getCursor("posten", new String[]{"_id", "master_kat"}, "", "");
        while (c.moveToNext()) {
            int posten_kat = c.getInt(0);
            int tmp_master = c.getInt(1);
            int typ = 0;
            // Only master_kat 4 and 8 give special types; every other value is type 0.
            if (tmp_master == 4) {
                typ = 1; // income
            } else if (tmp_master == 8) {
                typ = 2; // sparen
            }
            postenTyp.put(posten_kat, typ);
        }
        c.close();
    }

    void holeAutoNamen() {
        carNamen.clear();
        DBZugriff zugriff = new DBZugriff(getActivity());
        Cursor c = zugriff.getCursor("cars", new String[]{"_id", "carname"}, "", "");
        while (c.moveToNext()) {
            int car_id = c.getInt(0);
            String car_name = c.getString(1);
            carNamen.put(car_id, car_name);
        }
        c.close();
    }

    void holeTankstellen() {
        tankstellen.clear();
        DBZugriff zugriff = new DBZugriff(getActivity());
        Cursor c = zugriff.getCursor("tankstellen", new String[]{"_id", "name"}, "", "");
        while (c.moveToNext()) {
            int station = c.getInt(0);
            String name = c.getString(1);
            tankstellen.put(station, name);
        }
        c.close();
    }

    void holeCarSprit() {
        showCarSprit.clear();
        boolean show;
        DBZugriff zugriff = new DBZugriff(getActivity());
        Cursor c = zugriff.getCursor("cars", new String[]{"_id", "sprit"}, "", "");
        while (c.moveToNext()) {
            show = false;
            int car_id = c.getInt(0);
            int sprit_pos = c.getInt(1);
            // The car's sprit value is used as an index into Helper.car_sprit_auswahl, so it must
            // lie within that array.
            if (Helper.car_sprit_auswahl[sprit_pos].length > 1) {
                show = true;
            }
            showCarSprit.put(car_id, show);
        }
        c.close();
    }

    /**
     * gets the Preference for showing the original amounts
     */
    private boolean loadConvPref() { // returns showOrigAmounts
        return MyApp.getPrefs().getBoolean("conv_showOrigAmounts", true);
    }

    private boolean loadMarkFotos(){
        return MyApp.getPrefs().getBoolean("history_mark_fotos",true);
    }
    /**
     * loads from Preferences what data to show in Verlauf
     */
    private void loadDisplayPrefs() {
        // Every display flag defaults to true when its key is missing.
        SharedPreferences sharedPreferences = MyApp.getPrefs();
        markFotos = sharedPreferences.getBoolean("history_mark_fotos", true); // mark if picture is associated to posten
        showFuelDetails = sharedPreferences.getBoolean("history_showFuelDetails", true);
        showFuelNotes = sharedPreferences.getBoolean("history_showFuelNotes", true);
        showRepairNotes = sharedPreferences.getBoolean("history_showRepairNotes", true);
        showOtherNotes = sharedPreferences.getBoolean("history_showPostenNotes", true);
        // fuel details
        showTacho = sharedPreferences.getBoolean("history_showTacho", true);
        showStrecke = sharedPreferences.getBoolean("history_showStrecke", true);
        showLiter = sharedPreferences.getBoolean("history_showLiter", true);
        showTankstelle = sharedPreferences.getBoolean("history_showTankstelle",true);

    }

    private void zeigeDatenAuswahl() {
        // Needs datenAuswahlTv, so it works only after setupUI has run.
        datenAuswahlTv.setText(Zeitraum.verlaufAuswahlString(carIds,carNames, postenNamen, selKatId, selPostenId, searchText, zeitraumParam));
    }

    private void starteDatenAuswahl() {
        MyApp.sync = false;
        Intent intent = new Intent(getActivity(), VerlaufAuswahl.class);
        // The current selection is passed with the same keys that onActivityResult reads back
        // under AUSWAHL_ID.
        intent.putExtra("katId", selKatId);
        intent.putExtra("postenId", selPostenId);
        intent.putExtra("searchText", searchText);
        // aktuelle Vorgaben mitgeben
        intent.putExtra("periodPos", zeitraumParam.selectedPosition);
        intent.putExtra("period", zeitraumParam.period);
        intent.putExtra("fromMs", zeitraumParam.msFrom);
        intent.putExtra("toMs", zeitraumParam.msTo);
        startActivityForResult(intent, AUSWAHL_ID);
    }

    private String createReplaceExpression(String rep) {
        // Each step wraps the previous expression. For "name", the first two steps give
        // replace(replace(name,'Ä','ä'),'Ö','ö'), and the chain ends seven levels deep.
        String rp = "replace(" + rep + ",'Ä','ä')";
        rp = "replace(" + rp + ",'Ö','ö')";
        rp = "replace(" + rp + ",'Ü','ü')";
        rp = "replace(" + rp + ",'À','à')";
        rp = "replace(" + rp + ",'É','é')";
        rp = "replace(" + rp + ",'È','è')";
        rp = "replace(" + rp + ",'Ç','ç')";
        return rp;
    }

    private int getTankstelleId(String searchstring) {
        // Returns the id of the first matching station, or 0 when none matches.
        int station = 0;
        Cursor rCursor = DBZugriff.getCursorRaw("select _id from tankstellen where " + createReplaceExpression("name") + " like \"%" + searchstring + "%\"");
        if (rCursor.moveToFirst()) {
            station = rCursor.getInt(0);
        }
        return station;
    }

    private String getTankstellenIds(String searchstring) {
        String ids = "";
        String divider = "";
        Cursor rCursor = DBZugriff.getCursorRaw("select _id from tankstellen where " + createReplaceExpression("name") + " like \"%" + searchstring + "%\"");
        while(rCursor.moveToNext()){
            int tId = rCursor.getInt(0);
            // Builds a comma-separated list such as "3,7". An empty string means no match, and
            // holeVerlauf then leaves out the IN clause.
            ids = ids +divider + tId;
            divider =",";
        }
        rCursor.close();
        return ids;
    }

    private String getPostenIds(String searchstring) {
        String ids = "";
        String divider = "";
        // Works like getTankstellenIds, but matches posten names; the result feeds the "kat in
        // (...)" condition.
        Cursor rCursor = DBZugriff.getCursorRaw("select _id from posten where " + createReplaceExpression("name") + " like \"%" + searchstring + "%\"");
        while(rCursor.moveToNext()){
            int tId = rCursor.getInt(0);
            ids = ids +divider + tId;
            divider =",";
        }
        rCursor.close();
        return ids;
    }

    // get car id´s and names into arrays for period box
    private void getCars() {
        Cars cars = new Cars();
        // When the selected car is not among the loaded entries (selectedPosition below 0), the
        // selection falls back to car 0.
        cars.loadData(true,true,MyApp.selectedCarId);
            carIds = cars.ids;
            carNames = cars.titles;
            if (cars.selectedPosition < 0) MyApp.selectedCarId = 0;
    }

    //region admin-functions
    /**
     * receiver for sync with remote server
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A completed sync reloads every lookup map and the list cursor.
            requeryDatabase();
        }
    };

    private void setupVars() {
    }

    private static boolean showAddonButton(int rang, boolean shownDialog) {
        // rang must be a multiple of 3 between 1 and 15. The odd values 3, 9 and 15 give true; the
        // even values 6 and 12 give true only when shownDialog is set.
        return (rang > 0 && rang <= 15 && rang % 3 == 0 && (rang % 2 != 0 || shownDialog));
    }

    private static boolean showInviteButton(int rang, boolean shownDialog) {
        // rang must be a multiple of 3 between 1 and 18. The even values 6, 12 and 18 give true;
        // the odd values 3, 9 and 15 need shownDialog.
        return (rang > 0 && rang <= 18 && rang % 3 == 0 && (rang % 2 == 0 || shownDialog));
    }

    private void inviteClicked() {
    }

    //endregion
    private void getZeitraum() {
        // Defaults are loaded when either zeitraumParam.isSet or MyApp.verlaufZeitraumLoaded is
        // false. Once both are true, the current period is kept.
        if (!zeitraumParam.isSet || !MyApp.verlaufZeitraumLoaded) {
            ZeitraumDefault zeitraumDefault = new ZeitraumDefault();
            zeitraumParam = zeitraumDefault.load(MyApp.selectedCarId, ZeitraumDefault.Categories.history.toString(), "-");
            MyApp.verlaufZeitraumLoaded = true;
        }
    }

    //region auto-import
    private void autoImport() {
        // Cleared here too, because this method is also reached from the permission result.
        MyApp.autoImport = false;
        if (Datei.isSdPresent()) {
            Datenbank mydb = new Datenbank(MyApp.getAppCtx());
            SQLiteDatabase db = mydb.getWritableDatabase();
            db.close();
            mydb.close();
            // Fallback order: the newest backup, then demo_backup.db, then auto_backup_demo.db.
            // Only the first one found is restored, followed by a toast and a requery.
            String newestBackup = Datei.getLastBackup();
            if (!newestBackup.equals("")) {
                Datei.restoreDatabase(newestBackup);
                Toast.makeText(getActivity(), getString(R.string.start_msg_dataimported), Toast.LENGTH_LONG).show();
                // update the datafields
                requeryDatabase();
            } else if (Datei.testFileExists("demo_backup.db")) {
                Datei.restoreDatabase("demo_backup.db");
                Toast.makeText(getActivity(), getString(R.string.start_msg_backupdataimported), Toast.LENGTH_LONG).show();
                // update the datafields
                requeryDatabase();
            } else if (Datei.testFileExists("auto_backup_demo.db")) {
                Datei.restoreDatabase("auto_backup_demo.db");
                Toast.makeText(getActivity(), getString(R.string.start_msg_backupdataimported), Toast.LENGTH_LONG).show();
                // update the datafields
                requeryDatabase();
            }
        }
    }

    public boolean storagePermissionGranted() {
        // onResume checks this permission only below API 30.
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestStoragePermission(final int request_code) {
        // The explanation dialog is shown first; the system prompt follows its button. For request
        // codes other than the import code, msg stays null.
        MyApp.permissionRequestInProgress = true;
        String msg = null;
        if (request_code == MY_PERMISSION_REQUEST_STORAGE_IMPORT) msg = getString(R.string.perm_request_import);
        showMessageOK(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runtime permission requests exist only from API 23.
                        if (Build.VERSION.SDK_INT >= 23) {
                            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, request_code);
                        }
                    }
                });
    }

    private void showMessageOK(String message, DialogInterface.OnClickListener okListener) {
        // The dialog has a single button, and its listener is the caller's okListener.
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(getString(R.string.dropbox_upgradeFailedCancelBtn), okListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_STORAGE_IMPORT:
                // The import runs only when the first result is granted; an empty result, which
                // happens when the request is interrupted, counts as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    autoImport();
                }
                else {
                    String toastMsg = getString(R.string.perm_missing_import);
                    Helper.showMessageDialog(getActivity(), toastMsg);
                }
                break;
        }
    }
    //endregion

    @Override
    public void onCreateOptionsMenu(Menu menuHost, MenuInflater menuInflater) {
    }
}
