/*
 * A dialog-styled activity that lets the user choose a y-axis scale level from 1 to 3 and whether
 * the zero line is shown, then hands both back to the activity that launched it. onCreate seeds
 * the two static fields from the launching intent, and every image, label and checkbox listener
 * writes into those same fields. After each scale change, setButtonStatus repaints the three
 * labels from scaleLevel. OK returns both values plus the save-spinner position as result extras,
 * while Cancel returns RESULT_CANCELED with no data.
 */
package com.garbenia.carcosts.gui.charts;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;

public class ChartPrefs extends Activity {
    /**
     * Static, so the value outlives this activity instance; if a later launch carries no extras,
     * onCreate leaves whatever an earlier dialog stored here.
     */
    static int scaleLevel = MyApp.defaultYScaleLevel;
    static boolean showNull = MyApp.defaultShowNull;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the inflated views
        // already use the dialog theme.
        setTheme(Helper.getDialogThemeWithTitle());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chart_prefs);
        setTitle(getString(R.string.chart_yscale_header));

        ImageButton cpScale1Ib = (ImageButton) findViewById(R.id.cpScale1Ib);
        ImageButton cpScale2Ib = (ImageButton) findViewById(R.id.cpScale2Ib);
        ImageButton cpScale3Ib = (ImageButton) findViewById(R.id.cpScale3Ib);

        Button okBtn = (Button) findViewById(R.id.cpOkBtn);
        Button cancelBtn = (Button) findViewById(R.id.cpCancelBtn);
        CheckBox cpNullCb = (CheckBox) findViewById(R.id.cpNullCb);
        final Spinner saveSp = (Spinner) findViewById(R.id.cpSaveSp);
        final TextView cpScale1Tv = (TextView) findViewById(R.id.cpScale1Tv);
        final TextView cpScale2Tv = (TextView) findViewById(R.id.cpScale2Tv);
        final TextView cpScale3Tv = (TextView) findViewById(R.id.cpScale3Tv);

        // Spinner mit Auswahlmöglichkeiten versorgen
        ArrayAdapter<CharSequence> saveAdapter = ArrayAdapter.createFromResource(this, R.array.save_chart_prefs, android.R.layout.simple_spinner_item);
        saveAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        saveSp.setAdapter(saveAdapter);
        // Index 1 of save_chart_prefs is preselected. OK returns the chosen index, not its text,
        // so the receiver must read it in the array's order.
        saveSp.setSelection(1, true);

        // Scale-Level und Nullpunkt-Bool aus Caller holen
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // These fallbacks apply only when extras exist but lack a key; a bundle without
            // "scaleLevel" gives level 2, and a missing "showNull" gives false.
            scaleLevel = extras.getInt("scaleLevel", 2);
            showNull = extras.getBoolean("showNull", false);
        }

        // Status des Scale-Level-Buttons
        setButtonStatus();

        // Status der Null-CB
        cpNullCb.setChecked(showNull);

        // Event-Handlers für Scale-Level (Bilder)
        cpScale1Ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image and the label for a level run the same two steps: store the level,
                // then repaint so only that label is highlighted.
                scaleLevel = 1;
                setButtonStatus();
            }
        });

        cpScale2Ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scaleLevel = 2;
                setButtonStatus();
            }
        });

        cpScale3Ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scaleLevel = 3;
                setButtonStatus();
            }
        });

        // Event-Handlers für Scale-Level (Texte)
        cpScale1Tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scaleLevel = 1;
                setButtonStatus();
            }
        });

        cpScale2Tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scaleLevel = 2;
                setButtonStatus();
            }
        });

        cpScale3Tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scaleLevel = 3;
                setButtonStatus();
            }
        });

        // Event handler für die Null-CB
        cpNullCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeps showNull equal to the checkbox state, so OK reports the last toggle.
                if (isChecked)
                    showNull = true;
                else
                    showNull = false;
            }
        });

        // Ok-Button oben
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An intent with no action and no data serves only to carry the result extras back
                // through setResult.
                Intent i = new Intent((String) null, (Uri) null);
                i.putExtra("showNull", showNull);
                i.putExtra("scaleLevel", scaleLevel);
                // "save" is the spinner position; for example, leaving the default sends 1.
                i.putExtra("save", saveSp.getSelectedItemPosition());
                setResult(RESULT_OK, i);
                finish();
            }
        });

        // Cancel-Button oben
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With null data, the caller receives no extras and should rely only on the result
                // code.
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });

    }

    /**
     * Grafischen Status der Scale-Level-Buttons setzen (je nach Buttonauswahl Farbe setzen)
     */
    private void setButtonStatus() {
        // The labels are looked up again because the ones found in onCreate are locals there.
        TextView cpScale1Tv = (TextView) findViewById(R.id.cpScale1Tv);
        TextView cpScale2Tv = (TextView) findViewById(R.id.cpScale2Tv);
        TextView cpScale3Tv = (TextView) findViewById(R.id.cpScale3Tv);

        int col;

        int transparentCol = getResources().getColor(android.R.color.transparent);
        int selectCol;
        // Only the preference value "light" selects the light highlight; any other theme value
        // falls through to the dark one.
        if(Helper.getPrefTheme().equals("light")) {
            selectCol = getResources().getColor(android.R.color.holo_blue_light);
        }
        else {
            selectCol = getResources().getColor(android.R.color.holo_blue_dark);
        }

        // Exactly one label gets the highlight and the other two are cleared; for example, level 2
        // colours the second label and makes the first and third transparent. A level outside 1 to
        // 3 leaves all backgrounds unchanged.
        if (scaleLevel == 1) {
            col = selectCol;
            cpScale1Tv.setBackgroundColor(col);

            col = transparentCol;
            cpScale2Tv.setBackgroundColor(col);
            cpScale3Tv.setBackgroundColor(col);
        } else if (scaleLevel == 2) {
            col = selectCol;
            cpScale2Tv.setBackgroundColor(col);

            col = transparentCol;
            cpScale1Tv.setBackgroundColor(col);
            cpScale3Tv.setBackgroundColor(col);
        } else if (scaleLevel == 3) {
            col = selectCol;
            cpScale3Tv.setBackgroundColor(col);

            col = transparentCol;
            cpScale1Tv.setBackgroundColor(col);
            cpScale2Tv.setBackgroundColor(col);
        }

    }
}
