/*
 * Builds the admin menu screen in code as a vertical list of icon-and-text rows inside a
 * ScrollView. getItemLl builds every row, and getSublistHeaderLl turns a row into a header that
 * shows or hides a group of rows. Those grouped rows start hidden and have view ids that run on
 * from the header's id. A row either starts another activity or runs a listener passed in. The
 * backup and restore rows check storage before opening SelectFile with a "mode" extra, and the
 * reset row deletes the database only after a confirmation dialog. MyApp.backup is set to false
 * just before SelectFile is opened and back to true in onResume.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.db.DBZugriff;

public class Verwaltung extends Activity {

    /**
     * Display density, read in onCreate before any row is built; getPixels multiplies by it, so
     * sizes computed before that would all be 0.
     */
    float scale;
    int vId=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Theme
        setTheme(Helper.getApplicationTheme());

        // get appbar
        ActionBar ab = getActionBar();
        if(ab!=null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        setTitle(getString(R.string.menu_admin));

        // Must run before the first getItemLl or getDivider call, since every padding and size
        // below is converted through getPixels.
        scale = getResources().getDisplayMetrics().density;

        // Root-Layout
        LinearLayout Layout_full = new LinearLayout(this);
        Layout_full.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams Lp_full = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        Layout_full.setLayoutParams(Lp_full);

        // With a null listener and a target class, the row starts that activity directly; -1 for
        // both id arguments makes a top-level row that is visible from the start and gets no view
        // id.
        Layout_full.addView(getItemLl(R.drawable.admin_cars, R.string.admin_cars, null, CarList.class,-1,-1,null));
        Layout_full.addView(getDivider());

        Layout_full.addView(getItemLl(R.drawable.rechnung, R.string.admin_posten, null, PostenList.class,-1,-1,null));
        Layout_full.addView(getDivider());

        Layout_full.addView(getItemLl(R.drawable.addons_converter, R.string.addons_conv, null, ConvPrefs.class,-1,-1,"pro_currency"));
        Layout_full.addView(getDivider());

        Layout_full.addView(getItemLl(R.drawable.tanken, R.string.admin_tankstellen, null, TankstellenListe.class,-1,-1,null));
        Layout_full.addView(getDivider());

        Layout_full.addView(getItemLl(R.drawable.admin_reminders, R.string.admin_reminders, null, ReminderList.class,-1,-1,"pro_reminders"));
        Layout_full.addView(getDivider());

        Layout_full.addView(getItemLl(R.drawable.settings, R.string.admin_prefs, null, Einstellungen.class,-1,-1,null));
        Layout_full.addView(getDivider());


        // The header's icon gets view id 0, and a click toggles the four rows below with ids 1 to
        // 4, which start hidden.
        Layout_full.addView(getSublistHeaderLl(R.string.admin_sublist_backup,0,4));
        Layout_full.addView(getItemLl(R.drawable.addons_sync, R.string.addons_sync, null, SyncPrefs.class,1,-1,"pro_sync"));
        Layout_full.addView(getItemLl(R.drawable.admin_gdrive1, R.string.admin_gdrive, null, GdriveBackup.class,2,-1,"pro_gdrive"));
        Layout_full.addView(getItemLl(R.drawable.admin_backup, R.string.admin_backup, new View.OnClickListener() {
            public void onClick(View view){
                // Shows an error instead of opening the file picker when Datei.getSafDirAsString()
                // returns "0", the standard data directory is external and no SD card is present;
                // if any one of these is false the picker opens.
                if(Datei.getSafDirAsString().equals("0") && Datei.isStdDataDirExternal() && !Datei.isSdPresent()){
                    showMessageDialog(getString(R.string.admin_msg_restore_errorSd));
                }else {
                    // Cleared right before leaving for SelectFile; onResume sets it back to true
                    // when this screen returns.
                    MyApp.backup=false;
                    Intent Backup = new Intent(Verwaltung.this, com.garbenia.carcosts.gui.admin.SelectFile.class);
                    // "save" opens SelectFile for a backup, while the restore row below passes
                    // "select" to the same activity.
                    Backup.putExtra("mode", "save");
                    startActivity(Backup);
                }
            }
        },null,3,-1,null));
        Layout_full.addView(getItemLl(R.drawable.admin_restore, R.string.admin_restore_manual, new View.OnClickListener() {
            public void onClick(View view){
                if(Datei.getSafDirAsString().equals("0") && Datei.isStdDataDirExternal() && !Datei.isSdPresent()){
                    showMessageDialog(getString(R.string.admin_msg_restore_errorSd));
                }else {
                    MyApp.backup=false;
                    Intent Backup = new Intent(Verwaltung.this, com.garbenia.carcosts.gui.admin.SelectFile.class);
                    Backup.putExtra("mode", "select");
                    startActivity(Backup);
                }
            }
        },null,4,-1,null));
        Layout_full.addView(getDivider());

        // This group uses icon id 100 and rows 101 to 104, kept apart from the backup group's 0 to
        // 4 so each header's findViewById calls reach only its own rows.
        Layout_full.addView(getSublistHeaderLl(R.string.admin_sublist_eximport,100,4));
        Layout_full.addView(getItemLl(R.drawable.admin_export, R.string.admin_export, null, Export.class,101,-1,null));
        Layout_full.addView(getItemLl(R.drawable.admin_import, R.string.admin_import, null, ImportCsv.class,102,-1,null));
        Layout_full.addView(getItemLl(R.drawable.admin_export_to_ios, R.string.admin_iphoneExport, null, IphoneExport.class,103,-1,null));
        Layout_full.addView(getItemLl(R.drawable.admin_import_from_ios, R.string.admin_iphoneImport, null, IphoneImport.class,104,-1,null));
        Layout_full.addView(getDivider());

        //--------------------------------------------
        Layout_full.addView(getItemLl(R.drawable.admin_resetdb, R.string.admin_resetdb, new View.OnClickListener() {
            @Override
            public void onClick(View view){
                // The click only opens the confirmation dialog; nothing is deleted until the user
                // answers yes there.
                confirmResetDb();
            }},null,-1,-1,null));
        Layout_full.addView(getDivider());

        // A ScrollView takes a single child, so all rows and dividers go into Layout_full first
        // and the list can scroll when taller than the screen.
        ScrollView vS = new ScrollView(this);
        vS.addView(Layout_full);

        setContentView(vS);
    }//END OnCreate



    //Sublist
    private LinearLayout getSublistHeaderLl(final int resId_Text, final int resId_Layout, final int listlength) {
        // The header is an ordinary row with no target; passing resId_Layout as the icon id lets
        // the click handler find and swap the arrow, and it also makes getItemLl render the text
        // in italics.
        LinearLayout result = getItemLl(R.drawable.admin_list_expand, resId_Text, null, null,-1,resId_Layout,null);
        //set click_listener
        result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row's visibility is flipped on its own, and hidden records whether any row
                // was just hidden; e.g. all four GONE become VISIBLE and hidden stays false. Every
                // id from resId_Layout+1 to resId_Layout+listlength must exist in the content view
                // for the cast and call to succeed.
                boolean hidden=false;
                for(int i=1; i<=listlength; i++) {
                    LinearLayout sublist = (LinearLayout) findViewById(resId_Layout + i);
                    if (sublist.getVisibility() == View.GONE) {
                        sublist.setVisibility(View.VISIBLE);
                    }else {
                        sublist.setVisibility(View.GONE);
                        hidden=true;
                    }
                }
                //Change Image
                ImageView imgView = (ImageView)findViewById(resId_Layout);
                // The collapse icon appears only when every row in the group is now visible, and
                // the expand icon appears otherwise.
                if(hidden==false){
                    imgView.setImageResource(R.drawable.admin_list_collapse);
                }else{
                    imgView.setImageResource(R.drawable.admin_list_expand);
                }
            }
        });
        return result;
    }


    /**
     * A resId_LL of 0 or more marks a grouped row: it gets that view id, a 30dp indent instead of
     * 10dp, and starts GONE. A resId_IV of 0 or more gives the icon that id and italic text. A
     * non-null onClick_Listener takes precedence over targetClass; with neither, the row is
     * clickable but does nothing.
     */
    private LinearLayout getItemLl(final int resId_Drawable, final int resId_Text, View.OnClickListener onClick_Listener, final Class targetClass, int resId_LL, int resId_IV, String packageName) {
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams llp_ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin_ll_left=getPixels(10);
        //Sublist
        if(resId_LL>=0) {
            margin_ll_left=getPixels(30);
            ll.setId(resId_LL);
            ll.setVisibility(View.GONE);
        }
        int margin_ll_right=getPixels(1);
        int margin_ll_vertical=getPixels(3);
        ll.setLayoutParams(llp_ll);
        ll.setPadding(margin_ll_left, margin_ll_vertical, margin_ll_right, margin_ll_vertical);


        int margin_iv=getPixels(3);

        ImageView imgView = new ImageView(this);;
        imgView.setImageResource(resId_Drawable);
        imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imgView.setPadding(margin_iv, margin_iv, margin_iv, margin_iv);
        // The icon is a fixed 40dp square and is centred vertically in the row.
        LinearLayout.LayoutParams llp_iv=new LinearLayout.LayoutParams(getPixels(40), getPixels(40));
        llp_iv.gravity=Gravity.CENTER_VERTICAL;
        imgView.setLayoutParams(llp_iv);
        ll.addView(imgView);
        //Sublist
        if(resId_IV>=0){
            imgView.setId(resId_IV);
        }

        int margin_text_left=getPixels(10);
        int margin_text_right=getPixels(1);
        int margin_text_vertical=getPixels(1);
        TextView tv=new TextView(this);
        tv.setTextSize(15);
        // The string resource goes through Html.fromHtml, so any simple markup in it is rendered
        // instead of being shown as literal text.
        tv.setText(Html.fromHtml(getString(resId_Text)));
        //Sublist
        if(resId_IV>=0){
            tv.setTypeface(tv.getTypeface(), Typeface.ITALIC);
        }
        LinearLayout.LayoutParams llp_tv= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp_tv.gravity= Gravity.CENTER_VERTICAL;
        tv.setLayoutParams(llp_tv);
        tv.setPadding(margin_text_left,margin_text_vertical,margin_text_right,margin_text_vertical);
        ll.addView(tv);

        //Listener enable
        ll.setClickable(true);
        // Clickable and focusable together with the theme's selectableItemBackground give the row
        // pressed and focus feedback.
        ll.setFocusable(true);
        //Ripple effect
        TypedValue outValue = new TypedValue();
        // Passing true resolves references, so outValue.resourceId is the drawable that the
        // current theme (set at the top of onCreate) maps the attribute to.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        ll.setBackgroundResource(outValue.resourceId);

        if(onClick_Listener!=null) {
            ll.setOnClickListener(onClick_Listener);
        }else if(targetClass!=null){
            ll.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // A plain intent with no extras; targetClass is captured from the getItemLl
                    // call that built the row.
                    Intent intent = new Intent(Verwaltung.this, targetClass);
                    startActivity(intent);
                }
            });
        }
        return ll;
    }//END getItemLl



    private View getDivider(){
        View v=new View(this);
        LinearLayout.LayoutParams params_line = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getPixels(2));
        v.setLayoutParams(params_line);
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.dividerHorizontal, outValue, true);
        v.setBackgroundResource(outValue.resourceId);

        return v;
    }



    /**
     * Converts dp to pixels and rounds to the nearest pixel by adding 0.5 before truncating; e.g.
     * density 1.5 and 3dp give 4.5 + 0.5 = 5.0, so 5 pixels, and density 2.0 and 10dp give 20.5,
     * truncated to 20.
     */
    private int getPixels(int dp){
        return (int) (dp*scale+0.5f);
    }




    /**
     * Runs each time the screen comes to the front, including the first start and every return
     * from SelectFile.
     */
    public void onResume(){
        super.onResume();
        MyApp.backup=true;
    }//END onResume

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home: // appbar back button
                finish();
                break;
            default:
        }
        // True is returned for every item, so the event counts as handled even for ids other than
        // home.
        return true;
    }//END onOptionsItemSelected



    /**
     * Both the OK button and a cancel only close the dialog; the message is the sole content and
     * nothing runs afterwards.
     */
    private void showMessageDialog(String msg){
        Resources res = getResources();

        new AlertDialog.Builder(this)
                .setTitle(res.getString(R.string.admin_msg))
                .setMessage(msg)
                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    }
                })
                .show();
    }



    private void confirmResetDb(){
        Resources res = getResources();
        String msgTitle=res.getString(R.string.admin_msg_resetdb_title);
        String msgTxt=res.getString(R.string.admin_msg_resetdb_txt);

        new AlertDialog.Builder(this)
                .setTitle(msgTitle)
                .setMessage(msgTxt)
                .setPositiveButton(res.getString(R.string.dialog_ja),new DialogInterface.OnClickListener() {
                    // On yes, the steps run in this order: delete carcosts.db, call reloadDatabase
                    // on a new DBZugriff, set syncMode to "off", set MyApp.selectedCarId to 0 and
                    // call Helper.saveStdCar, then show the completion message.
                    public void onClick(DialogInterface dialog, int id) {
                        //Delete db
                        MyApp.appCtx.deleteDatabase("carcosts.db");
                        //Reload db instance
                        new DBZugriff(MyApp.getAppCtx()).reloadDatabase();
                        // reset settings synced, etc
                        SharedPreferences prefs = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences", Context.MODE_PRIVATE);
                        // packageName + "_preferences" is the file name Android uses for an app's
                        // default shared preferences, so this edits the same settings the default
                        // preferences API reads.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("syncMode", "off");
                        // commit writes the change synchronously, so syncMode is already "off" on
                        // disk before the completion dialog appears.
                        editor.commit();
                        //Reset selected car
                        MyApp.selectedCarId=0;
                        // Called only after selectedCarId has been set to 0, so it works with the
                        // reset value and not the previous car.
                        Helper.saveStdCar();
                        showMessageDialog(getString(R.string.admin_msg_resetcomplete));
                    }
                })
                .setNegativeButton(res.getString(R.string.dialog_nein),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    }
                })
                .show();
    }//END confirmResetDb

}
