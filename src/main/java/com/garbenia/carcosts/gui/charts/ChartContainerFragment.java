/*
 * Hosts a chart selection list and shows the chosen chart either in a second pane of this layout
 * or, when the layout has no such pane, in ChartDisplayContainerActivity. The list reports choices
 * through itemSelected, and the display reports finished, next and previous, which this fragment
 * forwards to the list found by its tag. Static flags in MyApp record whether a chart is showing
 * and decide the options menu and screen orientation. itemSelected and setPlaceholderFragment read
 * getView(), so they need the view from onCreateView to exist.
 */
package com.garbenia.carcosts.gui.charts;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.gui.common.HostActivity;
import com.garbenia.carcosts.gui.common.PlaceholderFragment;

import java.util.List;

public class ChartContainerFragment extends Fragment implements ChartSelectFragment.OnItemSelectedListener, ChartDisplayFragment.OnFinishListener, HostActivity.OnChartsFinishListener {

    /**
     * Request code whose results onActivityResult does not pass on to the child fragments.
     */
    private static final int FINISHED_RETURNCODE = 97;
    private Menu mMenu;

    public static ChartContainerFragment newInstance() {
        return new ChartContainerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.chart_container_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list is added only on first creation, because after a restore the child fragment
        // manager recreates it under the same tag.
        if (getChildFragmentManager().findFragmentByTag("ChartSelectFragment") == null && savedInstanceState == null) {
            ChartSelectFragment chartSelectFrag;
            chartSelectFrag = ChartSelectFragment.newInstance(new Bundle());

            getChildFragmentManager().beginTransaction()
                    .replace(R.id.chartSelectFragContainer, chartSelectFrag, "ChartSelectFragment")
                    .commit();
            // The display pane always starts with the placeholder until a chart is chosen.
            setPlaceholderFragment();

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When no chart is flagged as showing, the pane goes back to the placeholder, which also
        // releases a forced landscape orientation.
        if (!MyApp.chartDisplayFrag) {
            setPlaceholderFragment();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void finished() {
        // The pane is reset before the list is told, so the list reacts while no chart is
        // displayed.
        setPlaceholderFragment();

        ChartSelectFragment chartSelectFrag = (ChartSelectFragment) getChildFragmentManager().findFragmentByTag("ChartSelectFragment");
        if (chartSelectFrag != null) {
            chartSelectFrag.finishedSignal();
        }
    }

    @Override
    public void nextChart() {
        // The tag lookup returns null when the list is not attached, and then the request is
        // dropped.
        ChartSelectFragment chartSelectFrag = (ChartSelectFragment) getChildFragmentManager().findFragmentByTag("ChartSelectFragment");
        if (chartSelectFrag != null) {
            chartSelectFrag.nextChartSignal();
        }
    }

    @Override
    public void prevChart() {
        ChartSelectFragment chartSelectFrag = (ChartSelectFragment) getChildFragmentManager().findFragmentByTag("ChartSelectFragment");
        if (chartSelectFrag != null) {
            chartSelectFrag.prevChartSignal();
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        mMenu = menu;

        // The menu is replaced only when visibleFragment equals 2 and no chart is showing; the
        // swap is posted 200 ms later on this thread's looper.
        if (MyApp.visibleFragment == 2) {
            if (!MyApp.chartDisplayFrag) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        menu.clear();
                        inflater.inflate(R.menu.charts, menu);
                    }
                }, 200);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return Helper.handleCommonMenuItems(getActivity(), item);
    }

    @Override
    public void itemSelected(int position, String type) {

        // The display container exists only in the two-pane layout, so its presence decides
        // between replacing the pane and starting a separate activity.
        if (getView().findViewById(R.id.chartDisplayFragContainer) != null) {

            Bundle args = new Bundle();
            args.putString("type", type);

            ChartDisplayFragment chartDisplayFrag = ChartDisplayFragment.newInstance(args);


            getChildFragmentManager().beginTransaction()
                    .replace(R.id.chartDisplayFragContainer, chartDisplayFrag, "ChartDisplayFragment")
                    .commit();
            // The screen is locked to sensor landscape while the chart shows, under the same
            // visibleFragment check as the menu.
            if (MyApp.visibleFragment == 2) {
               getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            MyApp.chartDisplayFrag = true;

        } else {
            // MyApp.sync is cleared before the single-pane activity starts.
            MyApp.sync = false;
            Intent chartDisplayIntent = new Intent(getActivity(), ChartDisplayContainerActivity.class);
            chartDisplayIntent.putExtra("type", type);
            startActivity(chartDisplayIntent);
        }
    }

    public void setPlaceholderFragment() {
        MyApp.chartDisplayFrag = false;

        // The showing flag is cleared even when there is no display pane; the fragment swap
        // happens only when the pane exists.
        if (getView().findViewById(R.id.chartDisplayFragContainer) != null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.chartDisplayFragContainer, PlaceholderFragment.newInstance())
                    .commit();
            // The orientation is released only when visibleFragment is 2 and verlaufEditFrag is
            // false.
            if(MyApp.visibleFragment == 2 && !MyApp.verlaufEditFrag){
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result goes to every child fragment.
        if (requestCode != FINISHED_RETURNCODE) {

            List<Fragment> frags = getChildFragmentManager().getFragments();
            if (frags != null) {
                for (Fragment frag : frags) {
                    frag.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

}
