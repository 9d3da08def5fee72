/*
 * Builds a station picker entirely in code: a radio group of stations with display=1, sorted
 * case-insensitively by name, headed by a "---" entry with id 0. It also adds a field for a new
 * station name, a Cancel/OK pair and a scroll wrapper. Checking a radio button finishes at once
 * with result code TANKSTELLE_SELECTED and the id and name. OK finishes with NEUE_TANKSTELLE and
 * the typed name when the field is non-empty, otherwise with RESULT_CANCELED. The caller must
 * therefore distinguish these custom codes rather than RESULT_OK. addClearBtn gives the text field
 * a clear icon whose visibility follows the clearBtnMode preference.
 */
package com.garbenia.carcosts.gui.verlauf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.TankstelleTbl;

import java.util.HashMap;

/**
 * Tankstellen ist ein Dialog um eine Tankstelle auszuwählen.
 */
public class Tankstellen extends Activity {
   private final int NEUE_TANKSTELLE = 1;
   private final int TANKSTELLE_SELECTED = 2;
   /**
    * Preselected station id from the caller; getLong yields 0 when absent, which checks the "---"
    * entry.
    */
   private long tankstelleID = 0;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setTheme(Helper.getDialogTheme());
      // Converts 1dp to whole pixels for the divider thickness; at density 2.0 this is 2, and
      // below density 1.0 the cast truncates it to 0.
      int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources()
            .getDisplayMetrics());
      final Resources res = getResources();

      // The loop reads column 0 as the id and column 1 as the name, so it depends on the column
      // order of TankstelleTbl.ALL_COLUMNS.
      Cursor cursor = new DBZugriff(this).getCursor("tankstellen", TankstelleTbl.ALL_COLUMNS,
            "display=1", "lower(name)");
      HashMap<Integer, String> tastMap = new HashMap<Integer, String>();
      // Maps each radio button id to the name returned on selection; entry 0 pairs with the "---"
      // button.
      tastMap.put(0, "---");

      Bundle extras = getIntent().getExtras();
      if (extras != null) {
         tankstelleID = extras.getLong("tankstelleID");
      }

      LinearLayout mLayout = new LinearLayout(this);
      mLayout.setOrientation(LinearLayout.VERTICAL);
      mLayout.setMinimumHeight(200);
      mLayout.setFocusable(true);
      mLayout.setFocusableInTouchMode(true);

      TextView tv = new TextView(this);
      tv.setText(res.getString(R.string.tanken_selectstation));
      mLayout.addView(tv);

      final RadioGroup tastGroup = new RadioGroup(mLayout.getContext());
      tastGroup.setOrientation(LinearLayout.VERTICAL);

      RadioButton rb = new RadioButton(this);
      rb.setId(0);
      rb.setText("---"); // Eintrag für "keine Tankstelle"
      // Buttons are pre-checked before the group listener is attached, so restoring the current
      // choice does not immediately finish the dialog.
      if (tankstelleID == 0) {
         rb.setChecked(true);
      }
      tastGroup.addView(rb);

      while (cursor.moveToNext()) {
         RadioButton rButton = new RadioButton(this);
         // The row id is narrowed to int to serve as the view id and map key; ids beyond the int
         // range would wrap.
         rButton.setId((int) cursor.getLong(0));
         rButton.setText(cursor.getString(1));

         if (tankstelleID == cursor.getLong(0)) {
            rButton.setChecked(true);
         }
         tastGroup.addView(rButton);
         tastMap.put((int) cursor.getLong(0), cursor.getString(1));
      }
      cursor.close();
      mLayout.addView(tastGroup);

      TextView tvName = new TextView(this);
      tvName.setText(res.getString(R.string.tanken_newstation));
      mLayout.addView(tvName);

      final EditText NeueTastEdt = new EditText(this);
      addClearBtn(NeueTastEdt);
      NeueTastEdt.setText("");
      NeueTastEdt.setMinWidth(300);
      NeueTastEdt.setSingleLine(true);
      NeueTastEdt.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
      // Typed or pasted text is cut to at most 20 characters.
      NeueTastEdt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
      mLayout.addView(NeueTastEdt);

      final CheckBox SaveCb = new CheckBox(this);
      SaveCb.setText("als Vorlage sichern");
      // The box is hidden and nothing here unchecks it, so OK always sends saveTankstelle as 1.
      SaveCb.setChecked(true);
      mLayout.addView(SaveCb);
      SaveCb.setVisibility(View.GONE);

      View hDiv = new View(this); // horizontaler Divider
      hDiv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
            pixel));
      // Divider drawables come from the theme attributes; if an attribute is missing the id is 0
      // and the view gets no background.
      TypedArray ta = getTheme().obtainStyledAttributes(Helper.getApplicationTheme(),
            new int[] { android.R.attr.dividerHorizontal });
      int resID = ta.getResourceId(0, 0);
      ta.recycle();

      hDiv.setBackgroundResource(resID);

      View vDiv = new View(this); // vertikaler Divider
      vDiv.setLayoutParams(new LinearLayout.LayoutParams(pixel,
            LinearLayout.LayoutParams.FILL_PARENT));
      ta = getTheme().obtainStyledAttributes(Helper.getApplicationTheme(),
            new int[] { android.R.attr.dividerVertical });
      resID = ta.getResourceId(0, 0);
      ta.recycle();
      vDiv.setBackgroundResource(resID);

      // The shared params give both buttons width 0 and weight 1, so they split the row equally
      // around the 1dp vertical divider.
      LinearLayout.LayoutParams paramsBtn = new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
      LinearLayout btnLayout = new LinearLayout(this);
      btnLayout.setOrientation(LinearLayout.HORIZONTAL);

      Button okBtn = new Button(this);
      okBtn.setText("OK");
      okBtn.setLayoutParams(paramsBtn);
      okBtn.setBackgroundResource(R.drawable.about_button_background);
      okBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
      Button cancelBtn = new Button(this);
      cancelBtn.setText(res.getString(R.string.cancel));
      cancelBtn.setLayoutParams(paramsBtn);
      cancelBtn.setBackgroundResource(R.drawable.about_button_background);
      cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

      btnLayout.addView(cancelBtn);
      btnLayout.addView(vDiv);
      btnLayout.addView(okBtn);

      mLayout.addView(hDiv);
      mLayout.addView(btnLayout);

      // The ScrollView keeps a long station list reachable on small screens; it holds exactly one
      // child, the vertical layout.
      ScrollView sView = new ScrollView(this);
      sView.addView(mLayout);

      this.setContentView(sView);

      tastGroup
            .setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener() {
               @Override
               public void onCheckedChanged(RadioGroup group, int checkedId) {
                  Intent mIntent = new Intent();
                  mIntent.putExtra("tankstelleID", checkedId);
                  mIntent.putExtra("tankstelleName", tastMap.get(checkedId));
                  // Returns the custom code 2 instead of RESULT_OK.
                  Tankstellen.this.setResult(TANKSTELLE_SELECTED, mIntent);
                  Tankstellen.this.finish();
               }
            });
     okBtn.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            // Any non-empty text counts, including text made only of spaces.
            if (NeueTastEdt != null && NeueTastEdt.getText().toString() != null
                  && NeueTastEdt.getText().toString().length() > 0) {
               Intent mIntent = new Intent();
               mIntent.putExtra("tankstelle", NeueTastEdt.getText().toString());
               mIntent.putExtra("saveTankstelle", SaveCb.isChecked() ? 1 : 0);

               Tankstellen.this.setResult(NEUE_TANKSTELLE, mIntent);
            }
            else {
               Tankstellen.this.setResult(RESULT_CANCELED, null);
            }
            Tankstellen.this.finish();
         }
      });

      cancelBtn.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            Tankstellen.this.setResult(RESULT_CANCELED, null);
            Tankstellen.this.finish();
         }
      });

   }

   /**
    * Shows an icon on the right of the field that empties it when tapped. The clearBtnMode
    * preference decides when the icon appears: "always" shows it constantly and "never" never
    * shows it. "notEmpty" shows it while there is text, "editing" while there is text and the
    * field has focus, and "unlessEditing" while the field is empty. An unknown value hides it.
    */
   private void addClearBtn(final EditText et) {

      SharedPreferences sp = MyApp.getPrefs();
      final String viewMode = sp.getString("clearBtnMode", "editing");
      final Drawable clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
      // setCompoundDrawables uses the drawable's own bounds, so they are set explicitly;
      // unbounded, the icon would have zero size.
      clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
      Drawable img = null;

      img = null;
      // At creation the icon appears only for "always" and "unlessEditing", since the modes that
      // depend on text or focus start hidden.
      if (viewMode.equals("never"))
         img = null;
      else if (viewMode.equals("always"))
         img = clearIcon;
      else if (viewMode.equals("editing"))
         img = null;
      else if (viewMode.equals("notEmpty"))
         img = null;
      else if (viewMode.equals("unlessEditing"))
         img = clearIcon;

      et.setCompoundDrawables(null, null, img, null);

      et.setOnTouchListener(new OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {

            // Index 2 is the right-hand drawable; with no icon shown, taps are never treated as a
            // clear.
            if (et.getCompoundDrawables()[2] == null)
               return false;
            if (event.getAction() != MotionEvent.ACTION_UP)
               return false;
            // A tap clears only inside the icon's strip at the right edge; for a width of 300,
            // right padding of 10 and an icon 24 wide, x must exceed 266.
            if (event.getX() > et.getWidth() - et.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
               Drawable img = null;
               if (viewMode.equals("never"))
                  img = null;
               else if (viewMode.equals("always"))
                  img = clearIcon;
               else if (viewMode.equals("editing"))
                  img = null;
               else if (viewMode.equals("notEmpty"))
                  img = null;
               else if (viewMode.equals("unlessEditing"))
                  img = clearIcon;
               // Clearing also fires onTextChanged; the drawable set on the next line is applied
               // after that and is the one that stays.
               et.setText("");
               et.setCompoundDrawables(null, null, img, null);
            }
            // Returning false lets the EditText still handle the touch normally, such as taking
            // focus.
            return false;
         }
      });

      et.addTextChangedListener(new TextWatcher() {
         @Override
         public void afterTextChanged(Editable s) {
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Recomputes the icon on every edit; for example, typing into an empty focused field
            // in "editing" mode shows the icon, and deleting the last character hides it again.
            Drawable img = null;
            if (viewMode.equals("never"))
               img = null;
            else if (viewMode.equals("always"))
               img = clearIcon;
            else if (viewMode.equals("editing"))
               img = et.getText().toString().equals("") || !et.hasFocus() ? null : clearIcon;
            else if (viewMode.equals("notEmpty"))
               img = et.getText().toString().equals("") ? null : clearIcon;

            else if (viewMode.equals("unlessEditing"))
               img = et.getText().toString().equals("") ? clearIcon : null;
            et.setCompoundDrawables(null, null, img, null);

         }
      });

      et.setOnFocusChangeListener(new OnFocusChangeListener() {
         @Override
         public void onFocusChange(View view, boolean hasFocus) {
            // On losing focus, "editing" mode always hides the icon, while the text-based modes
            // re-check the content.
            if (!hasFocus) {
               Drawable img = null;
               if (viewMode.equals("never"))
                  img = null;
               else if (viewMode.equals("always"))
                  img = clearIcon;
               else if (viewMode.equals("editing"))
                  img = null;
               else if (viewMode.equals("notEmpty"))
                  img = et.getText().toString().equals("") ? null : clearIcon;
               else if (viewMode.equals("unlessEditing"))
                  img = et.getText().toString().equals("") ? clearIcon : null;
               et.setCompoundDrawables(null, null, img, null);
            }
            else {
               // On gaining focus, "editing" mode shows the icon only if the field already holds
               // text.
               Drawable img = null;
               if (viewMode.equals("never"))
                  img = null;
               else if (viewMode.equals("always"))
                  img = clearIcon;
               else if (viewMode.equals("editing"))
                  img = et.getText().toString().equals("") ? null : clearIcon;
               else if (viewMode.equals("notEmpty"))
                  img = et.getText().toString().equals("") ? null : clearIcon;
               else if (viewMode.equals("unlessEditing"))
                  img = et.getText().toString().equals("") ? clearIcon : null;
               et.setCompoundDrawables(null, null, img, null);
            }
         }
      });

   }
}
