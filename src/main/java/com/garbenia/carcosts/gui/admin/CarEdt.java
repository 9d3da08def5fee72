/*
 * Lets the user create or edit one car record: base data, fuel type, purchase and sale details,
 * and one photo. onCreate fills the form from intent extras; a missing extras bundle means a new
 * car with carID 0. Date pickers, camera, gallery and the system photo picker return through
 * onActivityResult, which updates the shared fields cal, tsmVerkauf, tmpFotoFile and fotoAction.
 * Nothing is written to the database until saveDatensatz runs: it validates, saves the CarTbl row,
 * rewrites the fuel codes of the car's history rows when the drive type changed, and then applies
 * the pending photo action. The photo path is kept in static fields and also in shared
 * preferences, so the camera round trip can recover it.
 */
package com.garbenia.carcosts.gui.admin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Antrieb;
import com.garbenia.carcosts.common.ClearEdt;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.ImageHelper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.Sprit;
import com.garbenia.carcosts.common.Verbrauch;
import com.garbenia.carcosts.common.Werte;
import com.garbenia.carcosts.db.CarTbl;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.FotoTbl;
import com.garbenia.carcosts.gui.common.DateTimePicker;
import com.garbenia.carcosts.gui.common.Help;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Edit screen that handles its own clicks and long clicks for the photo views. Every photo change
 * made in the UI only records a pending fotoAction, which saveDatensatz applies after the car row
 * has been saved.
 */
@SuppressWarnings("FieldCanBeLocal")
public class CarEdt extends Activity implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Request code for the storage permission asked before taking a photo; a grant goes straight
     * on to dispatchTakePictureIntent.
     */
    final static int MY_PERMISSION_REQUEST_STORAGE = 111;
    /**
     * Request code for the permission asked before picking from the gallery; a grant opens
     * selectFotoFromGallery.
     */
    final static int REQUEST_GALLERY_PERMISSION = 112;
    private final static int DATEPICKER_ID = 0;
    private final static int SELLDATEPICKER_ID = 1;
    /**
     * Request codes for the activity results, checked in onActivityResult; each must differ from
     * the date picker codes 0 and 1 and from PHOTOPICKER_ID.
     */
    private static final int SELECT_PHOTO = 3;
    private static final int TAKE_PHOTO = 2;
    /**
     * Pending photo actions stored in fotoAction; 0 means nothing to do at save time.
     */
    private static final int ACTION_NEWFOTO = 1;
    private static final int ACTION_REPLACEFOTO = 2;
    private static final int ACTION_REMOVEFOTO = 3;
    /**
     * Target size passed to the bitmap loaders in showFoto for the preview in carIv.
     */
    static final int FOTO_WIDTH = 150;
    static final int FOTO_HEIGHT = 180;
    private static final int PHOTOPICKER_ID = 21;

    private ImageView carIv;
    private ImageButton addPicBtn;
    private LinearLayout fotoLl;

    /**
     * Context menu ids are assigned by list position plus MENU_TAKEFOTO, so take, gallery and
     * remove get 10, 11 and 12 and must stay consecutive in that order.
     */
    private static final int MENU_TAKEFOTO = 10;
    private static final int MENU_SELECTFOTO = 11;
    private static final int MENU_DELFOTO = 12;

    /**
     * Static, so the path survives the camera activity replacing this one while the process lives;
     * saveTmpFoto also writes it to preferences for when it does not. It holds either a file path
     * or, with a SAF directory, a content Uri string.
     */
    private static String tmpFotoFile = null;
    private static String tmpFotoFileName = null;
    static final String PREFS_KEY = "tmpCarFotoFile";
    /**
     * Name of the app's default preference file (package name plus "_preferences"). It is
     * evaluated at class load, so MyApp's context must already exist.
     */
    private static final String ACCOUNT_PREFS_NAME = MyApp.getAppCtx().getPackageName() + "_preferences";
    /**
     * Path of the photo shown when the screen opened. onActivityResult compares it with
     * tmpFotoFile to tell whether the camera path still has to be restored from preferences.
     */
    private static String loadedFotoFile = null;
    private int fotoAction = 0;
    /**
     * True when the car already had a photo at load time; on save a new photo then replaces the
     * existing FotoTbl row instead of adding one.
     */
    boolean fotoInUse = false;

    /**
     * Zero for a new car; after the first save it holds the new row id, so photo rows are linked
     * to the right car.
     */
    long carID = 0;

    /**
     * Holds the purchase date and time; it starts at now and is overwritten by the extras and by
     * the date picker. saveDatensatz reads it directly.
     */
    private final Calendar cal = Calendar.getInstance();
    private Date datum = cal.getTime();
    /**
     * Sale time in milliseconds; 0 means not sold. It is set by the sold checkbox and the sale
     * date picker.
     */
    private long tsmVerkauf = 0;
    private Button pickDateBtn = null;
    private Button pickSellDateBtn = null;
    private String ts = Datum.getTimestamp(datum);

    /**
     * Drive type the car had when the screen opened. saveDatensatz compares it with the new
     * selection to decide whether history rows need their fuel codes rewritten.
     */
    private int spritOld = 0;

    @Override
    public void onCreate(Bundle b) {
        // The theme has to be set before super.onCreate and setContentView, or the inflated views
        // ignore it.
        setTheme(Helper.getApplicationTheme());

        super.onCreate(b);

        setContentView(R.layout.car_edit);

        // Makes sure the local photo directory exists before any photo is loaded or taken.
        Helper.createFotoDir();

        Resources res = getResources();
        carIv = findViewById(R.id.carsIv);
        addPicBtn = findViewById(R.id.carsAddFotoBtn);
        fotoLl = findViewById(R.id.carsFotoLl);
        // The photo views only get listeners and context menus when the SAF directory value is "0"
        // or its permission is still granted; otherwise tapping them does nothing.
        if (Datei.getSafDirAsString().equals("0") || Datei.safHasPermission()) {
            registerForContextMenu(carIv);
            registerForContextMenu(addPicBtn);
            carIv.setOnClickListener(this);
            carIv.setOnLongClickListener(this);
            addPicBtn.setOnClickListener(this);
        }

        final EditText nameEdt = findViewById(R.id.CarEdtName);
        final EditText tachoEdt = findViewById(R.id.CarEdtTacho);
        EditText preisEdt = findViewById(R.id.CarEdtPreis);
        EditText notizEdt = findViewById(R.id.CarEdtNotiz);
        EditText markeEdt = findViewById(R.id.CarEdtMarke);
        EditText modellEdt = findViewById(R.id.CarEdtModell);
        EditText jahrEdt = findViewById(R.id.CarEdtJahr);
        EditText tankEdt = findViewById(R.id.CarEdtTank);
        EditText lpgTankEdt = findViewById(R.id.CarEdtLpgTank);
        EditText psEdt = findViewById(R.id.CarEdtPS);
        EditText fgnrEdt = findViewById(R.id.CarEdtFgnr);
        EditText winterreifenEdt = findViewById(R.id.CarEdtWinterreifen);
        EditText sommerreifenEdt = findViewById(R.id.CarEdtSommerreifen);

        final EditText tachoEndeEdt = findViewById(R.id.carTachoEndeEdt);
        final EditText verkaufPreisEdt = findViewById(R.id.carVerkaufpreisEdt);
        final TextView tachoBez = findViewById(R.id.CarTachoBez);
        TextView preisBez = findViewById(R.id.CarPreisBez);
        TextView tankBez = findViewById(R.id.CarTankBez);
        TextView lpgTankBez = findViewById(R.id.CarLpgTankBez);
        final TextView tachoEndeTv = findViewById(R.id.carTachoEndeTv);
        final TextView verkaufPreisTv = findViewById(R.id.carVerkaufpreisTv);
        final Spinner spritSp = findViewById(R.id.CarSpritSpinner);
        final CheckBox voll = findViewById(R.id.CarTankVollChk);

        final CheckBox soldCb = findViewById(R.id.CarSoldCb);
        pickDateBtn = findViewById(R.id.CarPickDateBtn);
        pickSellDateBtn = findViewById(R.id.carPickSellDateBtn);

        final View soldRow = findViewById(R.id.carSoldRow);

        // fill clear buttons
        ClearEdt.add(this, R.id.CarEdtName);
        ClearEdt.add(this, R.id.CarEdtTacho);
        ClearEdt.add(this, R.id.CarEdtPreis);
        ClearEdt.add(this, R.id.CarEdtMarke);
        ClearEdt.add(this, R.id.CarEdtModell);
        ClearEdt.add(this, R.id.CarEdtJahr);
        ClearEdt.add(this, R.id.CarEdtTank);
        ClearEdt.add(this, R.id.CarEdtLpgTank);
        ClearEdt.add(this, R.id.CarEdtPS);
        ClearEdt.add(this, R.id.carTachoEndeEdt);
        ClearEdt.add(this, R.id.carVerkaufpreisEdt);

        notizEdt.setWidth(1);

        // Unit suffixes come from MyApp settings, e.g. distance unit for the odometer and currency
        // for the prices.
        tachoBez.setText(res.getString(R.string.cars_tacho) + " [" + MyApp.entfEh + "]:");
        tankBez.setText(res.getString(R.string.cars_tank) + " [" + MyApp.volBez + "]:");
        preisBez.setText(res.getString(R.string.cars_preis) + " [" + MyApp.waehrung + "]:");
        lpgTankBez.setText(res.getString(R.string.cars_lpgtank) + " [" + MyApp.volBez + "]:");
        tachoEndeTv.setText(res.getString(R.string.cars_tachoEnde) + " [" + MyApp.entfEh + "]:");
        verkaufPreisTv.setText(res.getString(R.string.cars_verkaufPreis) + " [" + MyApp.waehrung + "]:");

        Bundle extras = getIntent().getExtras();
        // Extras are present only when an existing car is edited; each field is filled from the
        // same keys that CarTbl stores.
        if (extras != null) {
            this.carID = extras.getLong("id");
            // Loads the stored photo first, so fotoInUse and loadedFotoFile are set before any
            // later photo change.
            if (carID > 0) loadFoto();
            tachoEdt.setText("" + extras.getDouble("tacho"));
            nameEdt.setText("" + extras.getString("name"));
            markeEdt.setText("" + extras.getString("marke"));
            modellEdt.setText("" + extras.getString("modell"));
            // These text extras are null-checked so the fields stay empty instead of showing the
            // word "null" that string concatenation would produce.
            if(extras.getString("fgnr")!=null) fgnrEdt.setText("" + extras.getString("fgnr"));
            if(extras.getString("sommerreifen")!=null) sommerreifenEdt.setText("" + extras.getString("sommerreifen"));
            if(extras.getString("winterreifen")!=null) winterreifenEdt.setText("" + extras.getString("winterreifen"));
            // Year and power of 0 count as unset and leave the field empty for the hint.
            if(extras.getInt("baujahr")>0) jahrEdt.setText("" + extras.getInt("baujahr"));
            if(extras.getInt("ps")> 0)psEdt.setText("" + extras.getInt("ps"));

            tankEdt.setText("" + extras.getDouble("tankinhalt"));
            lpgTankEdt.setText("" + extras.getDouble("lpgTankinhalt"));

            preisEdt.setText("" + extras.getDouble("preis"));
            notizEdt.setText("" + extras.getString("notiz"));
            // The spinner position doubles as the drive-type code, the same value saveDatensatz
            // writes back as car.sprit.
            spritSp.setSelection(extras.getInt("sprit"));
            spritOld = extras.getInt("sprit");
            if (extras.getInt("voll") == 1) voll.setChecked(true);
            else voll.setChecked(false);

            tachoEndeEdt.setText("" + extras.getInt("tachoEnde"));
            verkaufPreisEdt.setText("" + extras.getDouble("verkaufPreis"));

            // A sale time above 0 marks the car as sold and shows the sale row. Otherwise the row
            // is hidden and the button shows the current time as a starting value.
            tsmVerkauf = extras.getLong("tsmVerkauf",0);
            if (tsmVerkauf > 0)
            {
                pickSellDateBtn.setText(Datum.getTimestampFromMs(tsmVerkauf));
                soldRow.setVisibility(View.VISIBLE);
                soldCb.setChecked(true);
            }
            else
            {
                soldRow.setVisibility(View.GONE);
                Calendar c = Calendar.getInstance();
                pickSellDateBtn.setText(Datum.getTimestampFromMs(c.getTimeInMillis()));
                soldCb.setChecked(false);
            }

            // Restores the purchase date into cal so the picker starts there and saveDatensatz
            // saves it unchanged if the user does not touch it.
            cal.setTimeInMillis(extras.getLong("kaufdatumMS"));
            datum = cal.getTime();
            ts = Datum.getTimestamp(datum);
            pickDateBtn.setText(ts);
            setTitle(extras.getString("name") + " "
                    + res.getString(R.string.edit));

        } else {
            // new car: current timestamp
            pickDateBtn.setText(ts);
            setTitle(res.getString(R.string.cars_title_add));
        }

        // The picker gets the current purchase date split into fields; the month is passed
        // zero-based as Calendar returns it and comes back the same way.
        pickDateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(CarEdt.this, DateTimePicker.class);
                intent.putExtra("tag", cal.get(Calendar.DAY_OF_MONTH));
                intent.putExtra("monat", cal.get(Calendar.MONTH));
                intent.putExtra("jahr", cal.get(Calendar.YEAR));
                intent.putExtra("stunde", cal.get(Calendar.HOUR_OF_DAY));
                intent.putExtra("minute", cal.get(Calendar.MINUTE));
                startActivityForResult(intent, DATEPICKER_ID);
            }
        });
        pickSellDateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CarEdt.this, DateTimePicker.class);
                // Starts at now for unsold cars, otherwise at the stored sale time.
                Calendar calSell = Calendar.getInstance();
                if (tsmVerkauf > 0) calSell.setTimeInMillis(tsmVerkauf);

                intent.putExtra("tag", calSell.get(Calendar.DAY_OF_MONTH));
                intent.putExtra("monat", calSell.get(Calendar.MONTH));
                intent.putExtra("jahr", calSell.get(Calendar.YEAR));
                intent.putExtra("stunde", calSell.get(Calendar.HOUR_OF_DAY));
                intent.putExtra("minute", calSell.get(Calendar.MINUTE));
                startActivityForResult(intent, SELLDATEPICKER_ID);
            }
        });
        // The row id is treated as the Antrieb code. For the three combined drives the second tank
        // row is shown, and setTankEH switches its label between LPG tank and battery.
        spritSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                setTankEH((int)id);
                if (id == Antrieb.BENZIN_LPG || id == Antrieb.BENZIN_STROM || id == Antrieb.DIESEL_STROM) {
                    findViewById(R.id.CarLpgTankRow).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.CarLpgTankRow).setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ImageView helpBtn = findViewById(R.id.CarEdtTankHelp);
        helpBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(CarEdt.this, Help.class);
                i.putExtra("clip", "tankinhalt");
                startActivity(i);
            }
        });

        ImageView lpgTankHelpBtn = findViewById(R.id.CarEdtLpgTankHelp);
        lpgTankHelpBtn.setOnClickListener(new View.OnClickListener() {
           @Override
            public void onClick(View v) {
                Intent i = new Intent(CarEdt.this, Help.class);
                i.putExtra("clip", "lpgtankinhalt");
                startActivity(i);
            }
        });

        // Checking sets the sale time to now. Unchecking zeroes the end mileage, sale price and
        // sale time, so saving stores the car as unsold.
        soldCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked)
                {
                    soldRow.setVisibility(View.VISIBLE);
                    Calendar c = Calendar.getInstance();
                    tsmVerkauf = c.getTimeInMillis();
                }
                else
                {
                    soldRow.setVisibility(View.GONE);
                    tachoEndeEdt.setText("0");
                    verkaufPreisEdt.setText("0");
                    tsmVerkauf = 0;
                    Calendar c = Calendar.getInstance();
                    pickSellDateBtn.setText(Datum.getTimestampFromMs(c.getTimeInMillis()));
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.verlauf_edit, menu);
        menu.removeItem(R.id.menu_verlauf_edit_help);
        // Delete is offered only for an existing car and only when more than one car exists, so
        // the last remaining car cannot be deleted here.
        if (carID == 0) {
            menu.removeItem(R.id.menu_verlauf_edit_delete);
        } else {
            Cursor cars = DBZugriff.getCursor("cars", false, new String[]{"_id"}, "", "", "");
            if (cars.getCount() <= 1)
                menu.removeItem(R.id.menu_verlauf_edit_delete);
            cars.close();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_verlauf_edit_save:
                saveClicked();
                return true;
            case R.id.menu_verlauf_edit_cancel:
                finish();
                return true;
            case R.id.menu_verlauf_edit_delete:
                confirmDelete();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    dispatchTakePictureIntent(TAKE_PHOTO);
                } else {
                    Helper.showMessageDialog(this, getString(R.string.perm_missing_foto));
                }
                return;
            case REQUEST_GALLERY_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    selectFotoFromGallery();
                } else {
                    Helper.showMessageDialog(this, Build.VERSION.SDK_INT >= 30 ? getString(R.string.perm_missing_foto_30) : getString(R.string.perm_missing_foto));
                }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Date results only update state and button text; nothing is saved until the save menu
        // item.
        switch (requestCode) {
            case DATEPICKER_ID:
                if (resultCode == RESULT_OK) {
                    // Missing extras fall back to 1. The month arrives zero-based and seconds are
                    // zeroed, e.g. tag 5, monat 2, jahr 2020 gives 5 March 2020 at the chosen hour
                    // and minute.
                    int tag = data.getIntExtra("tag", 1);
                    int monat = data.getIntExtra("monat", 1);
                    int jahr = data.getIntExtra("jahr", 1);
                    int stunde = data.getIntExtra("stunde", 1);
                    int minute = data.getIntExtra("minute", 1);
                    cal.set(jahr, monat, tag, stunde, minute, 0);
                    ts = Datum.getTimestamp(cal.getTime());
                    pickDateBtn.setText(ts);
                }
                break;
            case SELLDATEPICKER_ID:
                if (resultCode == RESULT_OK) {
                    int tag = data.getIntExtra("tag", 1);
                    int monat = data.getIntExtra("monat", 1);
                    int jahr = data.getIntExtra("jahr", 1);
                    int stunde = data.getIntExtra("stunde", 1);
                    int minute = data.getIntExtra("minute", 1);
                    // A fresh Calendar is used so the sale date never changes the purchase date
                    // held in cal.
                    Calendar calSell = Calendar.getInstance();
                    calSell.set(jahr, monat, tag, stunde, minute, 0);
                    tsmVerkauf = calSell.getTimeInMillis();
                    pickSellDateBtn.setText(Datum.getTimestampFromMs(tsmVerkauf));
                }
                break;
            case TAKE_PHOTO:
                // If the static path was lost or still points at the previously loaded photo, the
                // path written by saveTmpFoto before the camera started is read back from
                // preferences.
                if (tmpFotoFile == null || tmpFotoFile.equals(loadedFotoFile))
                    loadTmpFoto();
                if (resultCode == RESULT_OK) {
                    fotoAction = ACTION_NEWFOTO;
                    // The captured file is compressed in place. With a SAF directory set, it is
                    // copied into its photo folder under the same name.
                    ImageHelper.compressImageFile(tmpFotoFile, false, null);
                    String saf_dir_name = Datei.getSafDirAsString();
                    if (!saf_dir_name.equals("0")) {
                        // The directory part is passed by cutting the file name off the full path.
                        // When the copy returns null, the local file is deleted and tmpFotoFile is
                        // re-resolved by name through Datei.getPhotoFileWithPath.
                        if (Datei.copyFileToSAF(tmpFotoFile.replace(tmpFotoFileName, ""), tmpFotoFileName, Uri.parse(saf_dir_name), MyApp.SAF_PHOTO_DIR, MyApp.MIMETYPE_PHOTO, false) == null) {
                            // noinspection ResultOfMethodCallIgnored
                            (new File(tmpFotoFile)).delete();
                            tmpFotoFile = Datei.getPhotoFileWithPath(tmpFotoFileName);
                        }
                    }
                    showFoto(tmpFotoFile);
                } else (new File(tmpFotoFile)).delete();
                // The stored path is removed after every camera result, whether successful or
                // cancelled.
                clearTmpFoto();
                break;
            case SELECT_PHOTO:
                if (resultCode == RESULT_OK) {
                    // Resolves the picked item to a file path through the MediaStore DATA column,
                    // then compresses it into a new file with the prefix "CAR".
                    Uri selectedImageUri = data.getData();
                    String[] projection = {MediaStore.MediaColumns.DATA};
                    Cursor cursor = getContentResolver()
                            .query(selectedImageUri, projection, null, null,
                                    null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor
                                    .getColumnIndex(projection[0]);
                            String picPath = cursor.getString(columnIndex);
                            try {
                                String photoFile = ImageHelper.compressImageFile(picPath, true, "CAR");
                                photoFile = Datei.getPhotoFileWithPath(photoFile);
                                if (photoFile != null) {
                                    tmpFotoFile = photoFile;
                                    fotoAction = ACTION_NEWFOTO;
                                    showFoto(photoFile);
                                }
                            } catch (Exception e) {
                                Log.e("Carcosts", "saving file failed: " + e);
                            }
                        }
                        cursor.close();
                    }
                }
                break;
            // Result of the system photo picker used from Android 13 on; the returned Uri is
            // copied into the app's own photo storage.
            case PHOTOPICKER_ID:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            Log.e("PhotoPickerResult", "Uri=" + uri);
                            copyPhoto_33(uri);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(getString(R.string.cars_foto));
        List<String> menuList = new ArrayList<>();
        menuList.add(getString(R.string.cars_fotoNewTakeMenu));
        menuList.add(getString(R.string.cars_fotoNewGalerieMenu));
        // Remove is added only when the menu opens on an existing photo, not on the add button,
        // giving ids 10 and 11, plus 12 for carIv.
        if (v == carIv)
            menuList.add(getString(R.string.cars_fotoRemoveMenu));
        for (int i = 0; i < menuList.size(); i++) {
            menu.add(0, i + MENU_TAKEFOTO, i, menuList.get(i));
        }
        // Prüfen, ob es eine Kamera-App auf dem Smartphone gibt
        if (Build.VERSION.SDK_INT < 30) {
            if (!Helper.isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
                // Item 0 is the take-photo entry, so the first added item must stay the camera
                // one.
                menu.getItem(0).setEnabled(false);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        switch (item.getItemId()) {
            case MENU_TAKEFOTO:
                takePhotoClicked();
                return true;
            case MENU_SELECTFOTO:
                selectPhotoClicked();
                return true;
            // Removal is only recorded: the preview is hidden and the add button comes back, and
            // deleteFoto runs at save time.
            case MENU_DELFOTO:
                fotoAction = ACTION_REMOVEFOTO;
                fotoLl.setVisibility(View.GONE);
                addPicBtn.setVisibility(View.VISIBLE);
                return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == addPicBtn) {
            openContextMenu(v);
        } else if (v == carIv && tmpFotoFile != null) {
            ImageHelper.openFotoInGalerie(this, tmpFotoFile);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v == carIv) {
            openContextMenu(v);
        }
        return true;
    }

    /**
     * Maps the error code from saveDatensatz to a message. Codes 1 and 2 come from the odometer
     * check and include the conflicting distance and date; codes 3 to 7 are set by saveDatensatz
     * itself.
     */
    private void saveClicked() {
        Werte values = this.saveDatensatz(this.carID);
        if (values.error > 0) {
            this.showErrorDialog(values.error == 1 ? getString(R.string.tanken_msg_tachozuklein) + " " + values.entfernung + " (" + getString(R.string.tanken_msg_tachodatum) + " " + values.datum + ")"
                    : (values.error == 2 ? getString(R.string.tanken_msg_tachozugross) + " " + values.entfernung + " (" + getString(R.string.tanken_msg_tachodatum) + " " + values.datum + ")"
                    : (values.error == 3 ? getString(R.string.cars_msg_name)
                    : (values.error == 4 ? getString(R.string.cars_msg_tank)
                    : (values.error == 5 ? getString(R.string.cars_msg_lpgtank)
                    : (values.error == 6 ? getString(R.string.cars_msg_tachoEnde)
                    : (values.error == 7 ? getString(R.string.cars_msg_verkaufDatum) : "")))))));
        } else {
            // The screen is closed before the automatic backup runs, so the backup sees the saved
            // data.
            this.finish();
            Datei.autoBackup();
        }
    }

    /**
     * Validates the form and saves the car under id, 0 meaning insert. On success, history rows
     * and photos are updated too. It returns the Werte whose error is 0 on success; on any error
     * nothing is written.
     */
    public Werte saveDatensatz(long id) {
        EditText nameEdt = findViewById(R.id.CarEdtName);
        EditText tachoEdt = findViewById(R.id.CarEdtTacho);
        EditText notizEdt = findViewById(R.id.CarEdtNotiz);
        EditText preisEdt = findViewById(R.id.CarEdtPreis);
        CheckBox voll = findViewById(R.id.CarTankVollChk);
        Spinner sprit = findViewById(R.id.CarSpritSpinner);

        EditText markeEdt = findViewById(R.id.CarEdtMarke);
        EditText modellEdt = findViewById(R.id.CarEdtModell);
        EditText jahrEdt = findViewById(R.id.CarEdtJahr);
        EditText tankEdt = findViewById(R.id.CarEdtTank);
        EditText lpgTankEdt = findViewById(R.id.CarEdtLpgTank);
        EditText psEdt = findViewById(R.id.CarEdtPS);
        EditText fgnrEdt = findViewById(R.id.CarEdtFgnr);
        EditText winterreifenEdt = findViewById(R.id.CarEdtWinterreifen);
        EditText sommerreifenEdt = findViewById(R.id.CarEdtSommerreifen);

        EditText tachoEndeEdt = findViewById(R.id.carTachoEndeEdt);
        EditText verkaufPreisEdt = findViewById(R.id.carVerkaufpreisEdt);

        CheckBox soldCb = findViewById(R.id.CarSoldCb);

        Werte values = new Werte();
        CarTbl car = new CarTbl();
        car.carName = nameEdt.getText().toString();
        car.modell = modellEdt.getText().toString();
        car.marke = markeEdt.getText().toString();
        car.fahrgestell = fgnrEdt.getText().toString();
        car.sommerreifen = sommerreifenEdt.getText().toString();
        car.winterreifen = winterreifenEdt.getText().toString();
        car.kaufdatumMS = cal.getTimeInMillis();
        car.kaufdatum = Datum.getIntTimestampFromMs(car.kaufdatumMS);
        car.sprit = sprit.getSelectedItemPosition();
        car.vollgetankt = voll.isChecked() ? 1 : 0;
        car.notiz = notizEdt.getText().toString();
        car.tachoAnfang = Werte.StringToDouble(tachoEdt.getText().toString());
        car.tankinhalt = Werte.StringToDouble(tankEdt.getText().toString());
        car.lpg_tankinhalt = Werte.StringToDouble(lpgTankEdt.getText().toString());
        // Empty year, power and end mileage fields become 0. Other text reaching Integer.valueOf
        // throws NumberFormatException.
        car.baujahr = jahrEdt.getText().toString().equals("") ? 0 : Integer.valueOf(jahrEdt.getText().toString());
        car.ps = psEdt.getText().toString().equals("") ? 0 : Integer.valueOf(psEdt.getText().toString());
        car.kaufpreis = Werte.StringToDouble(preisEdt.getText().toString());

        car.verkaufDatumMs = this.tsmVerkauf;
        car.tachoEnde = tachoEndeEdt.getText().toString().equals("") ? 0 : Integer.valueOf(tachoEndeEdt.getText().toString());
        car.verkaufsPreis = Werte.StringToDouble(verkaufPreisEdt.getText().toString());

        // A fuel change matters only for an existing car, because a new one has no history rows
        // yet.
        boolean newSprit = (id > 0)&&(car.sprit != spritOld);
        // Only existing cars check the starting mileage against their history; the returned Werte
        // replaces the empty one.
        if (id > 0) values = Datum.testTachoAnfang(car.kaufdatumMS, (int) id, car.tachoAnfang);

        if (values.error == 0) {
            // Checks run in order and stop at the first failure: name required, main tank above 0,
            // and for combined drives a second tank or battery above 0.
            if (car.carName.length() <= 0) {
                values.error = 3;
            } else if (!(car.tankinhalt > 0)) {
                values.error = 4;
            } else if ((car.sprit == Antrieb.BENZIN_LPG || car.sprit == Antrieb.BENZIN_STROM || car.sprit == Antrieb.DIESEL_STROM) && !(car.lpg_tankinhalt > 0)) {
                values.error = 5;
            }
        }

        // Sale checks apply only when the sold box is checked. End mileage 0 is allowed, and the
        // sale time must not be before the purchase time.
        if (values.error == 0 && soldCb.isChecked())
        {
            if (car.tachoEnde > 0 && car.tachoEnde < car.tachoAnfang) {values.error = 6;}
            else if (car.verkaufDatumMs < car.kaufdatumMS ) {values.error = 7;}
        }

        if (values.error == 0) {
            long savedCarId;
            // A new car's id is kept in carID, so the photo saved below is linked to it.
            if (id == 0) {
                this.carID = car.saveDS(this, 0);
            } else {
                savedCarId = car.saveDS(this, id);
                // Lists the fuel kinds used by this drive type. Full-tank markers and the first
                // refuelling are recalculated for each kind from the purchase date and starting
                // mileage.
                int[] spritArten = Helper.car_sprit_auswahl[car.sprit];
                if (car.vollgetankt == 1) {
                    Verbrauch.setNextFuelStop(car.kaufdatumMS, (int) savedCarId, car.tachoAnfang);
            for (int anArt : spritArten) {
                Verbrauch.setNextVollBetankung(car.kaufdatumMS, (int) savedCarId, anArt);
            }
                }
                for (int anArt : spritArten) {
                    Verbrauch.setFirstBetankung(savedCarId, car.vollgetankt, car.tachoAnfang, anArt);
                }

                // first fix the separate amounts for E-Cars and Benzin
                if (newSprit) {
                    ContentValues values1 = new ContentValues();
                    DBZugriff db = new DBZugriff(MyApp.getAppCtx());
                    if (car.sprit == Antrieb.DIESEL_STROM) {
                        if (spritOld == Antrieb.DIESEL) {}
                        else if (spritOld == Antrieb.BENZIN) {
                            values1.put("sprit", Sprit.DIESEL);
                            db.updateDS("verlauf", values1, "car=" + this.carID, false);
                        }
                        else if (spritOld == Antrieb.BENZIN_LPG) {
                            values1.put("sprit", Sprit.STROM);
                            db.updateDS("verlauf", values1, "car=" + this.carID + " AND sprit=" + Sprit.LPG, false);
                            // values1 is reused, so it has to be cleared before the second update
                            // or both columns would be set twice.
                            values1.clear();
                            values1.put("sprit", Sprit.DIESEL);
                            db.updateDS("verlauf", values1, "car=" + this.carID + " AND sprit=" + Sprit.BENZIN, false);
                        }
                        else if (spritOld == Antrieb.STROM) {}
                        else if (spritOld == Antrieb.BENZIN_STROM) {
                            values1.put("sprit", Sprit.DIESEL);
                            db.updateDS("verlauf", values1, "car=" + this.carID + " AND sprit=" + Sprit.BENZIN, false);
                        }
                    }
                    else if (car.sprit == Antrieb.BENZIN_STROM) {
                        if (spritOld == Antrieb.DIESEL) {
                            values1.put("sprit", Sprit.BENZIN);
                            db.updateDS("verlauf", values1, "car=" + this.carID, false);
                        }
                        else if (spritOld == Antrieb.BENZIN) {}
                        else if (spritOld == Antrieb.BENZIN_LPG) {
                            values1.put("sprit", Sprit.STROM);
                            db.updateDS("verlauf", values1, "car=" + this.carID + " AND sprit=" + Sprit.LPG, false);
                        }
                        else if (spritOld == Antrieb.STROM) {}
                        else if (spritOld == Antrieb.DIESEL_STROM) {
                            values1.put("sprit", Sprit.BENZIN);
                            db.updateDS("verlauf", values1, "car=" + this.carID + " AND sprit=" + Sprit.DIESEL, false);
                        }
                    }
                    else if (car.sprit == Antrieb.STROM) {
                        values1.put("sprit", Sprit.STROM);
                        db.updateDS("verlauf", values1, "car=" + this.carID, false);
                    }
                    else if (car.sprit == Antrieb.BENZIN_LPG) {
                        if (spritOld == Antrieb.DIESEL) {
                            values1.put("sprit", Sprit.BENZIN);
                            db.updateDS("verlauf", values1, "car=" + this.carID, false);
                        }
                        else if (spritOld == Antrieb.BENZIN) {}
                        else if (spritOld == Antrieb.STROM) {
                            values1.put("sprit", Sprit.BENZIN);
                            db.updateDS("verlauf", values1, "car=" + this.carID, false);
                        }
                        else if (spritOld == Antrieb.BENZIN_STROM) {
                            values1.put("sprit", Sprit.LPG);
                            db.updateDS("verlauf", values1, "car=" + this.carID + " AND sprit=" + Sprit.STROM, false);
                        }
                        else if (spritOld == Antrieb.DIESEL_STROM) {
                            values1.put("sprit", Sprit.LPG);
                            db.updateDS("verlauf", values1, "car=" + this.carID + " AND sprit=" + Sprit.STROM, false);
                            values1.clear();
                            values1.put("sprit", Sprit.BENZIN);
                            db.updateDS("verlauf", values1, "car=" + this.carID + " AND sprit=" + Sprit.DIESEL, false);
                        }
                    }
                    else if (car.sprit == Antrieb.BENZIN) {
                        values1.put("sprit", Sprit.BENZIN);
                        db.updateDS("verlauf", values1, "car=" + this.carID, false);
                    }
                    else if (car.sprit == Antrieb.DIESEL) {
                        values1.put("sprit", Sprit.DIESEL);
                        db.updateDS("verlauf", values1, "car=" + this.carID, false);
                    }

                    // update all history entries of the car if it uses a single fuel type
                    if (spritArten.length == 1) Verbrauch.setAllEntries((int) this.carID, car.vollgetankt, car.tachoAnfang);
                }
            }

            // Photo changes are applied only after a successful save, so carID is valid. A car
            // that already had a photo gets its row replaced rather than duplicated.
            if (fotoAction == ACTION_NEWFOTO) {
                if (fotoInUse) replaceFoto();
                else saveFoto();
            } else if (fotoAction == ACTION_REMOVEFOTO) deleteFoto();
        }
        return values;
    }

    /**
     * Simple error dialog; both the button and cancel just close it, leaving the form open for
     * correction.
     */
    private void showErrorDialog(String msg) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(getResources().getString(R.string.Error)).setMessage(msg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // do nothing
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // do nothing!
            }
        }).show();
    }

    /**
     * Deletes the car and all its history rows. Rows in posten that referenced it are detached by
     * setting car to 0, wh to "none" and wh_aktiv to 0, then the screen closes.
     */
    public void deleteEintrag() {
        DBZugriff.deleteDS(this, "cars", "_id=" + this.carID);
        DBZugriff.deleteDS(this, "verlauf", "car=" + this.carID);
        ContentValues values = new ContentValues();
        values.put("wh", "none");
        values.put("car", 0);
        values.put("wh_aktiv", 0);
        DBZugriff db = new DBZugriff(this);
        db.updateDS("posten", values, "car=" + this.carID);
        this.finish();
    }

    /**
     * The title uses the stored car name, falling back to the generic select-car string when no
     * row is found; the car is deleted only on yes.
     */
    private void confirmDelete() {
        String name = getString(R.string.select_auto);
        Cursor c = DBZugriff.getCursor("cars", false, new String[]{"carname"}, "_id=" + this.carID, "", "");
        if (c.moveToFirst()) {
            name = c.getString(0);
        }
        c.close();

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(name + " " + getString(R.string.delete)).setMessage(getString(R.string.cars_msg_del))
                .setPositiveButton(getString(R.string.dialog_ja),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                deleteEintrag();
                            }
                        })
                .setNegativeButton(getString(R.string.dialog_nein),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // just nothing
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // nothing happens!
            }
        }).show();
    }

    /**
     * From Android 11 on a SAF directory must be set before taking photos. Below that, without
     * SAF, the write-storage permission is needed first, and the result arrives in
     * onRequestPermissionsResult.
     */
    private void takePhotoClicked() {
        // check android 11
        if (Build.VERSION.SDK_INT >= 30) {
            if (Datei.getSafDirAsString().equals("0"))
                safDirMsg();
            else
                dispatchTakePictureIntent(TAKE_PHOTO);
        } else {
            if (Datei.getSafDirAsString().equals("0")) {
                if (ContextCompat.checkSelfPermission(CarEdt.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // When Android wants an explanation, the request is made only after the user
                    // confirms the message.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showMessageOK(getString(R.string.perm_request_foto),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            ActivityCompat.requestPermissions(CarEdt.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    MY_PERMISSION_REQUEST_STORAGE);
                                        }
                                    }
                                }
                        );
                    } else {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MY_PERMISSION_REQUEST_STORAGE
                        );
                    }
                } else {
                    dispatchTakePictureIntent(TAKE_PHOTO);
                }
            } else {
                dispatchTakePictureIntent(TAKE_PHOTO);
            }
        }
    }

    /**
     * Decides which permission, if any, is needed before choosing a photo. From Android 13 the
     * system photo picker needs none; on 11 and 12 read access is required. Below 11, saving into
     * local storage without SAF requires write access.
     */
    private void selectPhotoClicked() {
        String perm = Manifest.permission.READ_EXTERNAL_STORAGE;
        int requestCode = REQUEST_GALLERY_PERMISSION;
        String message = "";

        // check android 11
        if (Build.VERSION.SDK_INT >= 30) {
            if (Datei.getSafDirAsString().equals("0"))
                safDirMsg();
            else {
                if (Build.VERSION.SDK_INT >= 33) {
                    selectWithPhotoPicker();
                }
                else
                {
                    if (ContextCompat.checkSelfPermission(CarEdt.this, perm) != PackageManager.PERMISSION_GRANTED)
                        ActivityCompat.requestPermissions(CarEdt.this,
                                new String[]{perm},
                                requestCode);
                    else selectFotoFromGallery();
                }
            }
        }
        else
        {
            // The explanation text depends on whether the picked photo will be saved to local
            // storage or only read.
            if (Datei.getSafDirAsString().equals("0"))
                message = getString(R.string.perm_request_save_picked_photo);
            else
                message = getString(R.string.perm_request_pick_photo);

            if (Datei.getSafDirAsString().equals("0")) {
                perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                requestCode = REQUEST_GALLERY_PERMISSION;
            }

            if (ContextCompat.checkSelfPermission(CarEdt.this, perm) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                    // Copied into final locals because the anonymous listener can capture only
                    // effectively final values.
                    final String requiredPermission = perm;
                    final int permissionCode = requestCode;
                    showMessageOK(message,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        ActivityCompat.requestPermissions(CarEdt.this,
                                                new String[]{requiredPermission},
                                                permissionCode);
                                    }
                                }
                            }
                    );
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{perm},
                            requestCode
                    );
                }
            }
            // permission already granted
            else selectFotoFromGallery();
        }

    }

    /**
     * Creates the target file first and records its path and name, also in preferences, before
     * starting the camera. If the file cannot be created, no camera is started.
     */
    private void dispatchTakePictureIntent(int requestCode) {
        File photoFile = ImageHelper.createNewPhotoFile("CAR_", ".jpg");
        if (photoFile != null) {
            tmpFotoFile = photoFile.toString();
            tmpFotoFileName = photoFile.getName();
            saveTmpFoto();
            Intent takePictureIntent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes into this file through a FileProvider Uri. The authority string
            // must match the provider declared for the app, or getUriForFile throws.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(this,
                            getApplicationContext().getPackageName() + ".my.package.name.provider", photoFile));
            startActivityForResult(takePictureIntent, requestCode);
        }
    }

    /**
     * Only the first stored photo of the car is shown. Without a SAF directory it is a path under
     * the photo directory; with one it is the content Uri of the file found in the SAF photo
     * folder.
     */
    private void loadFoto() {
        FotoTbl fotos = new FotoTbl();
        String[] files = fotos.load("car", (int)carID);
        if (files.length > 0) {
        String filename = null;
        String saf_dir_str = Datei.getSafDirAsString();
        if (saf_dir_str.equals("0"))
            filename = Datei.getPhotoPath() + files[0];
        else {
            DocumentFile photo_dir = Datei.getSafDirAsDocumentFile(saf_dir_str, MyApp.SAF_PHOTO_DIR,false);
            if (photo_dir != null)
            {
                DocumentFile foto_df =  photo_dir.findFile(files[0]);
                if (foto_df != null) {
                    filename = foto_df.getUri().toString();
                }
            }
        }
        // If the file is not found, no photo state is set and the add button stays visible.
        if (filename != null) {
            tmpFotoFile = filename;
            CarEdt.loadedFotoFile = filename;
            fotoInUse = true;
            showFoto(filename);
        }
        }
    }

    /**
     * The same value "0" decides how imgFile is read: as a file path, or parsed as a content Uri.
     * A bitmap that cannot be loaded shows a help icon instead, and the photo layout is still
     * shown.
     */
    private void showFoto(String imgFile) {
        String saf_dir_str = Datei.getSafDirAsString();
        Bitmap fotoBitmap = null;
        if (saf_dir_str.equals("0"))
            fotoBitmap = ImageHelper.getFotoBitmap(imgFile, FOTO_WIDTH, FOTO_HEIGHT);
        else
            fotoBitmap = ImageHelper.getFotoBitmapFromSAF(Uri.parse(imgFile), FOTO_WIDTH, FOTO_HEIGHT);
        if (fotoBitmap != null)
            carIv.setImageBitmap(fotoBitmap);
        else
            carIv.setImageResource(android.R.drawable.ic_menu_help);
        addPicBtn.setVisibility(View.GONE);
        fotoLl.setVisibility(View.VISIBLE);
    }

    /**
     * Gallery pick used below Android 13; the result is handled under SELECT_PHOTO.
     */
    private void selectFotoFromGallery() {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, SELECT_PHOTO);
    }

    /**
     * System photo picker used from Android 13 on; it needs no storage permission, and the result
     * is handled under PHOTOPICKER_ID.
     */
    private void selectWithPhotoPicker() {
        Intent photoPickerIntent = new Intent(MediaStore.ACTION_PICK_IMAGES);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, PHOTOPICKER_ID);
    }

    /**
     * Rationale dialog; the request only happens when the user presses OK.
     */
    private void showMessageOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .create()
                .show();
    }

    /**
     * FotoTbl rows store only the file name, so the directory or Uri part is dropped before
     * saving.
     */
    private String getFilename(String path) {
        return Datei.getImageFileNameFromPath(path);
    }

    /**
     * Removes the photo row and the file at tmpFotoFile, which still holds the loaded photo's path
     * because removal does not change it.
     */
    private void deleteFoto() {
        FotoTbl fotos = new FotoTbl();
        fotos.delete(CarEdt.tmpFotoFile);
        Datei.deleteFile(CarEdt.tmpFotoFile);
    }

    private void replaceFoto() {
        FotoTbl fotos = new FotoTbl();
        fotos.replaceCarFoto(this.carID, getFilename(CarEdt.tmpFotoFile));
    }

    /**
     * Adds a new photo row linked to this car by id and the type "car".
     */
    private void saveFoto() {
        FotoTbl fotos = new FotoTbl();
        fotos.entryId = (int)this.carID;
        fotos.entryType = "car";
        fotos.fileName = getFilename(CarEdt.tmpFotoFile);
        fotos.save();
    }

    /**
     * Copies the picker's image into a new file named from the current time with the prefix "CAR".
     * On success it becomes the pending new photo; on failure only a log entry is written.
     */
    private void copyPhoto_33(Uri uri) {
        String filename = Datei.createFilenameFromTimestamp("CAR", "jpg");
        if (ImageHelper.saveImageFile_33(uri, filename)) {
            String photoFile = Datei.getPhotoFileWithPath(filename);
            if (photoFile != null) {
                tmpFotoFile = photoFile;
                fotoAction = ACTION_NEWFOTO;
                showFoto(photoFile);
            }
        } else Log.e("CarEdt","Saving photo failed!");
    }

    /**
     * Stores the pending camera path so onActivityResult can restore it. commit writes
     * synchronously, so the value is on disk before the camera starts.
     */
    private void saveTmpFoto()
    {
        SharedPreferences settings = MyApp.getAppCtx().getSharedPreferences(CarEdt.ACCOUNT_PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(CarEdt.PREFS_KEY, CarEdt.tmpFotoFile);
        editor.commit();
    }

    private void clearTmpFoto()
    {
        SharedPreferences settings = MyApp.getAppCtx().getSharedPreferences(CarEdt.ACCOUNT_PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(CarEdt.PREFS_KEY);
        editor.commit();
    }

    /**
     * Restores the camera path and derives the bare file name that the SAF copy in
     * onActivityResult needs; both stay null when nothing was stored.
     */
    private void loadTmpFoto()
    {
        SharedPreferences settings = MyApp.getAppCtx().getSharedPreferences(CarEdt.ACCOUNT_PREFS_NAME, 0);
        String _filename = settings.getString(CarEdt.PREFS_KEY,null);
        CarEdt.tmpFotoFile = _filename;
        if (_filename != null) CarEdt.tmpFotoFileName = new File(_filename).getName();
    }

    /**
     * For STROM the main field is the battery. For the combined electric drives the second field
     * becomes the battery. Every other drive uses the fuel and LPG tank labels with the volume
     * unit.
     */
    private void setTankEH(int antrieb)
    {
        TextView tanklbl = findViewById(R.id.CarTankBez);
        TextView lpgtanklbl = findViewById(R.id.CarLpgTankBez);

        if (antrieb == Antrieb.STROM) {
            tanklbl.setText(getString(R.string.cars_battery) + " [" + MyApp.volBezStrom + "]:");
        }
        else if (antrieb == Antrieb.DIESEL_STROM || antrieb == Antrieb.BENZIN_STROM) {
            tanklbl.setText(getString(R.string.cars_tank) + " [" + MyApp.volBez + "]:");
            lpgtanklbl.setText(getString(R.string.cars_battery) + " [" + MyApp.volBezStrom + "]:");
        }
        else {
            tanklbl.setText(getString(R.string.cars_tank) + " [" + MyApp.volBez + "]:");
            lpgtanklbl.setText(getString(R.string.cars_lpgtank) + " [" + MyApp.volBez + "]:");
        }
    }

    /**
     * Shown when a photo action needs a SAF directory that is not set; one button closes the
     * dialog and the other opens the settings screen to choose a folder.
     */
    private void safDirMsg() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(this.getString(R.string.perm_safdir_missingTitle))
                .setMessage(this.getString(R.string.perm_safdir_missingMsg))
                .setPositiveButton(this.getString(R.string.dropbox_upgradeFailedCancelBtn),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                //close
            }
                })
                .setNegativeButton(this.getString(R.string.perm_missing_safdir_openprefsButton),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(CarEdt.this, Einstellungen.class);
                startActivity(i);
            }
        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // do nothing!
            }
        }).show();
    }
}
