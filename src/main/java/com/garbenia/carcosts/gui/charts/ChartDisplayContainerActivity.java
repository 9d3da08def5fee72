/*
 * Single-pane host for one chart: it reads "type" from the starting intent and passes it to a new
 * ChartDisplayFragment, both as an argument and through the static datenTyp. When the fragment
 * reports finished, it returns RESULT_OK, clears MyApp.chartDisplayFrag and closes. Next and
 * previous requests are ignored.
 */
package com.garbenia.carcosts.gui.charts;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;

public class ChartDisplayContainerActivity extends FragmentActivity implements ChartDisplayFragment.OnFinishListener{


    Fragment fragment = null;
	String type = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The title bar must be removed before content is set, and the theme must be set before
		// super.onCreate so it applies.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(Helper.getApplicationTheme());
		super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        type = intent.getStringExtra("type");
		setContentView(R.layout.chart_display_container_activity);

		// On recreation the fragment manager restores the fragment, so the fragment field stays
		// null.
		if(savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("type", type);
            ChartDisplayFragment.datenTyp = type;
            fragment = ChartDisplayFragment.newInstance(args);

            getSupportFragmentManager().beginTransaction()
                             .replace(R.id.chartDisplayContainer, fragment, "chartDisplayFragment").commit();
            MyApp.chartDisplayFrag = true;
        }
	}

    @Override
    public void finished() {

            // The result carries an empty intent, so the caller gets only the result code.
            setResult(RESULT_OK, new Intent((String) null, (Uri) null));
        MyApp.chartDisplayFrag = false;
            finish();

    }

    @Override
    public void nextChart() {

    }

    @Override
    public void prevChart() {

    }
}
