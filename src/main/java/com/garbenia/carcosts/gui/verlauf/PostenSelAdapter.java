/*
 * Shows one selectable posten per cursor row and hands the user's pick back to the hosting
 * activity. The constructor resolves the theme's radio-on and radio-off drawables once. bindView
 * fills the name and a group label, and marks the row whose id equals SelectPosten.postenID.
 * Tapping the row or its check button returns the id, plus name and type from SelectPosten's
 * static maps, as RESULT_OK and finishes the activity. The edit button starts PostenChange for
 * result, so SelectPosten must fill those maps first, and the context must be an Activity.
 */
package com.garbenia.carcosts.gui.verlauf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.gui.admin.PostenChange;

class PostenSelAdapter extends ResourceCursorAdapter {
   int  btnOnResId  = 0;
   int  btnOffResId = 0;

   /**
    * Resolves the btn_radio_on and btn_radio_off theme attributes to drawable ids here, so
    * bindView only swaps resource ids per row; each stays 0 if the theme lacks the attribute.
    */
   public PostenSelAdapter(Context context, Cursor c) {
      super(context, R.layout.verlauf_item, c);
      Theme currentTheme = context.getTheme();
      TypedArray a = currentTheme.obtainStyledAttributes(Helper.getApplicationTheme(), new int[] { R.attr.btn_radio_on });
      btnOnResId = a.getResourceId(0, 0);
      a.recycle();
      a = currentTheme.obtainStyledAttributes(Helper.getApplicationTheme(), new int[] { R.attr.btn_radio_off });
      btnOffResId = a.getResourceId(0, 0);
      a.recycle();

   }

   @Override
   public View newView(Context context, Cursor cursor, ViewGroup parent) {
      LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      return inflater.inflate(R.layout.select_posten_item, parent, false);
   }



   @Override
   public void bindView(View view, final Context ctx, Cursor cursor) {

      // The id is captured as a final local so the click handlers below return the row they were
      // bound with, even after the cursor has moved on.
      final int pId = cursor.getInt(cursor.getColumnIndex("_id"));
      TextView postenTv = (TextView) view.findViewById(R.id.selPostenPostenTv);
      TextView gruppeTv = (TextView) view.findViewById(R.id.selPostenGruppeTv);
      LinearLayout ll = (LinearLayout) view.findViewById(R.id.selPostenLl);
      final TableRow row = (TableRow) view.findViewById(R.id.selPostenRow);
      ImageButton chkBtn = (ImageButton) view.findViewById(R.id.selPostenCheck);
      ll.setFocusable(true);
      ll.setClickable(true);

      postenTv.setText(cursor.getString(cursor.getColumnIndex("name")));
      String[] masterKat = MyApp.getAppCtx().getResources().getStringArray(R.array.master_kat_anzeige);
      // master_kat is 1-based: a value of 1 shows masterKat[0], and a value of 0 or beyond the
      // array length throws ArrayIndexOutOfBoundsException.
      gruppeTv.setText(masterKat[cursor.getInt(cursor.getColumnIndex("master_kat")) - 1]);

      // The int id is widened to long to compare with the static selection, so only the currently
      // selected posten shows the "on" image.
      if (pId == SelectPosten.postenID) {
         chkBtn.setImageResource(btnOnResId);
      }
      else {
         chkBtn.setImageResource(btnOffResId);
      }

      ll.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            Intent mIntent = new Intent();
            mIntent.putExtra("postenID", pId);
            // Name and type come from the maps built in SelectPosten.getPostenNamen; the type is 1
            // when master_kat is 4, otherwise 0.
            mIntent.putExtra("postenName", SelectPosten.postenNamen.get(pId));
            mIntent.putExtra("postenTyp", SelectPosten.postenTyp.get(pId));
            ((Activity) ctx).setResult(Activity.RESULT_OK, mIntent);
            ((Activity) ctx).finish();
         }
      });

      chkBtn.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            // The row turns yellow only as brief feedback; finish() follows right away.
            row.setBackgroundColor(Color.YELLOW);
            Intent mIntent = new Intent();
            mIntent.putExtra("postenID", pId);
            mIntent.putExtra("postenName", SelectPosten.postenNamen.get(pId));
            mIntent.putExtra("postenTyp", SelectPosten.postenTyp.get(pId));
            ((Activity) ctx).setResult(Activity.RESULT_OK, mIntent);
            ((Activity) ctx).finish();
         }
      });

      final ImageButton editBtn = (ImageButton) view.findViewById(R.id.selPostenEditBtn);
      editBtn.setOnClickListener(new OnClickListener() {

         @Override
         public void onClick(View v) {
            // The result comes back to SelectPosten.onActivityResult under POSTEN_EDIT_ID, which
            // rebuilds the list.
            Intent i = new Intent(ctx, PostenChange.class);
            i.putExtra("id", pId);
            ((Activity) ctx).startActivityForResult(i, SelectPosten.POSTEN_EDIT_ID);
         }
      });

   }

}
