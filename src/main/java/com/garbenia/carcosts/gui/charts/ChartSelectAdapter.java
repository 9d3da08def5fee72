/*
 * A list adapter that marks one chosen row with a theme-dependent colour. The constructor resolves
 * the theme's list-item background attribute and picks the light or dark state drawable. getView
 * resets every row to that drawable and then colours the row whose position equals
 * selectedItemPos, but only when MyApp.chartDisplayFrag is set. Callers change the mark with
 * setSelectedItemPosition and must call notifyDataSetChanged for rows to repaint.
 */
package com.garbenia.carcosts.gui.charts;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter für die Chart-Auswahlliste, der die ausgewählte Position hervorhebt.
 */
class ChartSelectAdapter extends SimpleAdapter {
    Context mContext;
    /**
     * -1 matches no position, since rows start at 0, so no row is highlighted.
     */
    int selectedItemPos = -1;
    /**
     * Static, so building a new adapter overwrites these ids for every existing instance.
     */
    static int bgAtrResId, listitemNormalBgResId;
    private ArrayList<HashMap<Integer, Integer>> charts;

    /**
     * Konstruktor
     */
    public ChartSelectAdapter(Context context, List<? extends Map<String, String>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        mContext = context;

        // ID der "listitem_background" holen
        TypedArray a = MyApp.getAppCtx().getTheme().obtainStyledAttributes(Helper.getApplicationTheme(), new int[]{R.attr.listitem_background});
        // The attribute's resource id is later passed to getColor, so it must name a colour; a
        // missing attribute yields 0.
        bgAtrResId = a.getResourceId(0, 0);
        a.recycle();

        // ID der States "listitem_states_light"
        listitemNormalBgResId = Helper.getPrefTheme().equals("light") ? R.drawable.listitem_states_light : R.drawable.listitem_states_dark;

    }

    public void setSelectedItemPosition(int pos) {
        selectedItemPos = pos;
    }

    public int getSelectedItemPosition() {
        return selectedItemPos;
    }

    /**
     * Das Item mit der aktuellen Position korrekt anzeigen.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = super.getView(position, convertView, parent);
        // The reset is needed because a recycled convertView may still carry the highlight colour
        // from another position.
        v.setBackgroundResource(listitemNormalBgResId);

        // Ausgewähltes Item hervorheben
        if (position == selectedItemPos && MyApp.chartDisplayFrag)
            v.setBackgroundColor(mContext.getResources().getColor(bgAtrResId));

        return v;
    }
}
