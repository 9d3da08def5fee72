/*
 * Shows the fixed list of chart types and reports a tapped row to the parent fragment, which must
 * implement OnItemSelectedListener. setupUI builds eleven rows from parallel text and image
 * arrays; two of the texts are assembled at runtime from the distance unit. The highlighted row
 * lives in the adapter. It is kept in the saved-state bundle across recreation and in
 * MyApp.chartSelectedItemPos across pause and resume. The parent's signal methods move the
 * highlight cyclically or clear it.
 */
package com.garbenia.carcosts.gui.charts;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.MyApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChartSelectFragment extends Fragment {

    /**
     * The list has CHART_ANZAHL + 2 = 11 entries; the arrays and the click mapping use that count.
     */
    private static final int CHART_ANZAHL = 9;

    ChartSelectAdapter chartAdapter;
    OnItemSelectedListener listener;

    private View mView = null;
    private int selectedItemPosition = -1;

    /**
     * The args bundle is not read; the fragment starts with no arguments.
     */
    public static ChartSelectFragment newInstance(Bundle args) {
        ChartSelectFragment fragment = new ChartSelectFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        mView = inflater.inflate(R.layout.chart_select_fragment, container, false);

        // Listener establish
        listener = (OnItemSelectedListener) this.getParentFragment();

        // State?
        if (state != null)
            selectedItemPosition = state.getInt("selectedItemPos", -1);

        // No options menu in this fragment
        this.setHasOptionsMenu(false);

        // Setup
        setupUI(state);

        return mView;
    }

    /**
     * Save state to bundle
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // If the view was never created, the adapter is null and nothing is saved, so a later
        // restore yields -1.
        super.onSaveInstanceState(outState);
        if (chartAdapter != null)
            outState.putInt("selectedItemPos", chartAdapter.getSelectedItemPosition());
    }

    /**
     * Menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    /**
     * Ausgewählte Position beim Pausieren merken.
     */
    @Override
    public void onPause() {
        // state of the adapter in static appvars for restoring in onresume
        MyApp.chartSelectedItemPos = chartAdapter.getSelectedItemPosition();

        super.onPause();
    }

    /**
     * Correct view of item or deselect item if no chartFrag is loaded (is null)
     */
    @Override
    public void onResume() {
        super.onResume();
        // When the chart display container is not present, no chart is selected
        if (chartAdapter != null) {
            // When the parent's view lacks the chart display container, no chart is shown beside
            // the list and the highlight is cleared. Otherwise the position stored in onPause
            // replaces any selection restored from state.
            View chartFragContainer = getParentFragment().getView().findViewById(R.id.chartDisplayFragContainer);
            if (chartFragContainer == null) {
                chartAdapter.setSelectedItemPosition(-1);
            } else
                chartAdapter.setSelectedItemPosition(MyApp.chartSelectedItemPos);
            chartAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears the highlight without calling the listener, for example after the displayed chart is
     * closed.
     */
    public void finishedSignal() {
        if (chartAdapter != null) {
            chartAdapter.setSelectedItemPosition(-1);
            chartAdapter.notifyDataSetChanged();
        }
    }

    public void nextChartSignal() {
        if (chartAdapter != null) {
            // The highlight wraps around. With 11 rows, position 10 gives 11, which is at least
            // 11, so it becomes 0; from -1 (nothing selected) the next row is 0. Only the
            // highlight moves, and the listener is not called.
            int nextPos = chartAdapter.getSelectedItemPosition() + 1;
            if (nextPos >= chartAdapter.getCount())
                nextPos = 0;
            chartAdapter.setSelectedItemPosition(nextPos);
            chartAdapter.notifyDataSetChanged();
        }
    }

    public void prevChartSignal() {
        if (chartAdapter != null) {
            // From 0 the result is -1 and wraps to 10. From -1 it is -2, which also wraps to 10,
            // the last row.
            int prevPos = chartAdapter.getSelectedItemPosition() - 1;
            if (prevPos < 0)
                prevPos = chartAdapter.getCount() - 1;
            chartAdapter.setSelectedItemPosition(prevPos);
            chartAdapter.notifyDataSetChanged();
        }
    }

    /**
     * SetupUI
     */
    private void setupUI(Bundle state) {

        Resources resources = getResources();

        // Hauptlistview
        ListView chartListView = (ListView) mView.findViewById(R.id.chartListView);
        chartListView.setCacheColorHint(getResources().getColor(android.R.color.transparent));

        // My prefs
        MyApp.getPrefs();

        // Bei Meilen anders schreiben
        String kText = " " + resources.getString(R.string.kilometer);
        // Any unit other than "mi" keeps the kilometre wording; the leading space separates the
        // unit from the label text.
        if (MyApp.entfEh.equals("mi"))
            kText = " " + resources.getString(R.string.mile);

        // KM-Kostentexte
        String kmkText = resources.getString(R.string.chart_kmKosten) + kText + " (>1000 " + MyApp.entfEh + ")";
        // The cost-per-distance text also embeds the raw unit code, for example " (>1000 mi)".
        String kmSpritKostenText = resources.getString(R.string.chart_kmSpritKosten) + kText;

        // Texte
        int[] textRes = new int[CHART_ANZAHL + 2];
        textRes[0] = R.string.chart_verbrauch;
        textRes[1] = R.string.chart_reichweite;
        textRes[2] = R.string.chart_kostenmonatlich;
        textRes[3] = R.string.chart_kostenentwicklung;
        textRes[4] = R.string.chart_spritkostenMonatlich;
        textRes[5] = R.string.chart_kostenstruktur;
        textRes[6] = R.string.chart_tacho;
        textRes[7] = R.string.chart_spritpreis;
        // These two entries hold sentinels instead of resource ids, because their texts are built
        // above; the loop below swaps -1 and -2 for those strings.
        textRes[8] = -2; // Text KM-Sprit-Kosten
        textRes[9] = -1; // Text KM-Kosten
        textRes[10] = R.string.chart_monthlyDistanceLine;

        // Bilder
        int[] pics = new int[CHART_ANZAHL + 2];
        pics[0] = R.drawable.charts_line;
        pics[1] = R.drawable.charts_line;
        pics[2] = R.drawable.charts_line;
        pics[3] = R.drawable.charts_line;
        pics[4] = R.drawable.charts_line;
        pics[5] = R.drawable.charts_pie;
        pics[6] = R.drawable.charts_line;
        pics[7] = R.drawable.charts_line;
        pics[8] = R.drawable.charts_line;
        pics[9] = R.drawable.charts_line;
        pics[10] = R.drawable.charts_line;

        // Item-Liste (Bild als Integer, Text als String)
        List data = new ArrayList();
        // textRes and pics are parallel. Index i is the list position, and it must match the
        // callname chosen in handleItemClick.
        for (int i = 0; i < textRes.length; ++i) {
            HashMap map = new HashMap();
            map.put("image", pics[i]);

            if (textRes[i] == -1)
                map.put("text", kmkText);
            else if (textRes[i] == -2)
                map.put("text", kmSpritKostenText);
            else
                map.put("text", getString(textRes[i]));

            data.add(map);
        }

        // The keys "image" and "text" bind to the listIimage and listName views by their order in
        // the two arrays.
        chartAdapter = new ChartSelectAdapter(getActivity(), data, R.layout.list_item, new String[]{"image", "text"}, new int[]{R.id.listIimage, R.id.listName});

        // Adapter
        chartListView.setAdapter(chartAdapter);
        chartListView.setCacheColorHint(getResources().getColor(android.R.color.transparent));
        chartListView.setSelector(R.drawable.listitem_background);

        // Click
        chartListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleItemClick(position);
            }
        });

        // Wenn ein vorheriges ausgewähltes existiert (aus einem restored savedinstancestatebundle), dann wählen
        if (selectedItemPosition != -1)
            chartAdapter.setSelectedItemPosition(selectedItemPosition);
    }

    /**
     * ONCLICK
     */
    private void handleItemClick(int position) {
        // Each position maps to a fixed callname that the parent uses to choose the chart. A
        // position beyond 10 calls no listener, but the row is still highlighted below.
        if (position == 0)
            listener.itemSelected(position, "verbrauch");
        else if (position == 1)
            listener.itemSelected(position, "reichweite");
        else if (position == 2)
            listener.itemSelected(position, "kostenMonatlichLinien");
        else if (position == 3)
            listener.itemSelected(position, "kostenLinien");
        else if (position == 4)
            listener.itemSelected(position, "spritkostenMonatlich");
        else if (position == 5)
            listener.itemSelected(position, "kostenKuchen");
        else if (position == 6)
            listener.itemSelected(position, "tachoLinien");
        else if (position == 7)
            listener.itemSelected(position, "spritpreisLinien");
        else if (position == 8)
            listener.itemSelected(position, "kmSpritKosten");
        else if (position == 9)
            listener.itemSelected(position, "kmKosten");
        else if (position == 10)
            listener.itemSelected(position, "monthlyDistanceLine");

        // Markieren
        chartAdapter.setSelectedItemPosition(position);
        // Without this call the old highlight stays on screen until the rows are redrawn.
        chartAdapter.notifyDataSetChanged();
    }

    /**
     * Interface zur Weitergabe der Chart-Auswahl an das Parent-Fragment
     */
    public interface OnItemSelectedListener {
        /**
         * position is the list row and callname is the identifier from handleItemClick.
         */
        public void itemSelected(int position, String callname);
    }

}
