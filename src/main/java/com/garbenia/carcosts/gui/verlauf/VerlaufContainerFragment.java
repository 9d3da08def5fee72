/*
 * Hosts a history list and, when the layout has a second pane, an edit pane beside it; without
 * that pane editing opens in EditContainerActivity instead. The list reports picks through
 * itemSelected, which shows a TankenFragment for the tanken type or a PostenFragment for every
 * other type. Edit fragments report back through finished, which restores the placeholder and
 * signals the list. Static flags on MyApp (verlaufEditFrag, visibleFragment, chartDisplayFrag)
 * govern menu inflation, orientation locking and whether resume resets the pane.
 */
package com.garbenia.carcosts.gui.verlauf;

import android.app.Activity;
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
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.gui.common.HostActivity;
import com.garbenia.carcosts.gui.common.PlaceholderFragment;

import java.util.List;

public class VerlaufContainerFragment extends Fragment implements
		VerlaufFragment.OnItemSelectedListener,
		TankenFragment.OnFinishListener, PostenFragment.OnFinishListener, HostActivity.OnFinishListener {
	
	private Menu mMenu;
	
    public static VerlaufContainerFragment newInstance() {
    	VerlaufContainerFragment fragment = new VerlaufContainerFragment();
        return fragment;
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
    	setHasOptionsMenu(true);
    	return inflater.inflate(R.layout.verlauf_container_fragment, container, false);
	}
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    		
	    // The list is looked up by TAG and is created only when it is absent and there is no saved
	    // state, so a restored child fragment manager keeps its own list and edit pane.
	    if (getChildFragmentManager().findFragmentByTag(VerlaufContainerFragment.TAG) == null) {
	    	if (savedInstanceState == null) {
		        Bundle b = new Bundle();
		        b.putInt("id", 11);
		        VerlaufFragment vf = VerlaufFragment.newInstance(b);
		        getChildFragmentManager()
	            	.beginTransaction()
	            	.replace(R.id.verlaufFragContainer, vf, VerlaufContainerFragment.TAG)
	            	.commit();
		        setPlaceholderFragment();
	        }
	    }
    }
    
	public void onResume() {
        super.onResume();
        	// Resume resets the edit pane to the placeholder unless an edit fragment is flagged as
        	// open, so an edit in progress survives pause and resume.
        	if (!MyApp.verlaufEditFrag)
        		setPlaceholderFragment();
	}
	
	private static final String TAG = "VerlaufContainerFragment";
	
	enum itemType { tanken, posten, posten_reparatur, notiz }
	
	@Override
	public void finished() {
		setPlaceholderFragment();
		VerlaufFragment f = (VerlaufFragment) getChildFragmentManager()
				.findFragmentByTag(VerlaufContainerFragment.TAG);
        if (f != null)
			f.finishedSignal();
	}
	
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
	    // The menu is inflated only when visibleFragment is 0 and no edit is open; the posted task
	    // clears the menu before inflating, so repeated calls do not stack duplicate items.
	    if (MyApp.visibleFragment == 0) {
	    	if (!MyApp.verlaufEditFrag) {
				new Handler().postDelayed(new Runnable() {
					@Override
				    public void run() {
						menu.clear();
				        inflater.inflate(R.menu.verlauf, menu);
				    }
				}, 200);
	    	}
	    }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each add entry opens a new record as id 0 with its type, and unknown items fall through
		// to the shared handler.
		switch (item.getItemId()) {
		case R.id.menu_verlauf_add_tanken:
			itemSelected(0, itemType.tanken);
			return true;
		case R.id.menu_verlauf_add_zahlung:
			itemSelected(0, itemType.posten);
			return true;
		case R.id.menu_verlauf_add_reparatur:
			itemSelected(0, itemType.posten_reparatur);
			return true;
		case R.id.menu_verlauf_add_notiz:
			itemSelected(0, itemType.notiz);
			return true;
		default:
			return Helper.handleCommonMenuItems(getActivity(), item);
		}
	}
	
	@Override
	public void itemSelected(int id, itemType type) {
		// An id of -1 means nothing is selected, so the pane just falls back to the placeholder.
		if (id == -1) {
			setPlaceholderFragment();
		} else {
			if (getView().findViewById(R.id.editFragContainer) != null) { // In Landscape nebeneinander anzeigen
				hideSoftKeyboard();
				Bundle args = new Bundle();
				args.putInt("id", id);
				Fragment newFragment;
				if (type == itemType.tanken) {
					newFragment = TankenFragment.newInstance(args);
				} else {
					// Only PostenFragment receives the type, e.g. posten_reparatur yields a
					// PostenFragment with id and type, while tanken yields a TankenFragment with
					// the id alone.
					args.putSerializable("type", type);
					newFragment = PostenFragment.newInstance(args);
				}
				// While editing with visibleFragment 0, orientation is held in landscape so the
				// two-pane layout stays; setPlaceholderFragment releases it.
				if (MyApp.visibleFragment == 0)
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				getChildFragmentManager()
						.beginTransaction()
						.replace(R.id.editFragContainer, newFragment, "EditFragment")
						.commit();
				MyApp.verlaufEditFrag = true;
			} else { // Full Screen, weil nur Portrait vorhanden
				MyApp.sync = false;
				Intent i = new Intent(getActivity(), EditContainerActivity.class);
				i.putExtra("id", id);
				i.putExtra("type", type);
				// Results for this request code are dropped in onActivityResult rather than
				// forwarded.
				startActivityForResult(i, ACTIVITY_FINISHED_RETURNCODE);
			}
		}
	}
	
	
	public void setPlaceholderFragment() {

		// The flag is cleared even in the single-pane layout, where no placeholder is shown.
		MyApp.verlaufEditFrag = false;
		if (getView().findViewById(R.id.editFragContainer) != null) { // In Landscape nebeneinander anzeigen
			hideSoftKeyboard();
			getChildFragmentManager()
					.beginTransaction()
					.replace(R.id.editFragContainer,
							PlaceholderFragment.newInstance())
					.commit();
			if (MyApp.visibleFragment == 0) {
				// Orientation is released only if the chart display has not also claimed it.
				if (!MyApp.chartDisplayFrag)
					getActivity()
							.setRequestedOrientation(
									ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		}
	}
	
    public void hideSoftKeyboard() {
        // Without a focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if(getActivity().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)  getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    	// Results with request code 9999 or 999 stop here; any other result is passed on to each
    	// child fragment.
    	if (requestCode != 9999) {
    		if (requestCode != ACTIVITY_FINISHED_RETURNCODE) {
		        List<Fragment> fragments = getChildFragmentManager().getFragments();
		        if (fragments != null) {
		        	for (Fragment fragment : fragments) {
		        		fragment.onActivityResult(requestCode, resultCode, data);
		        	}
		        }
    		}
    	}
	}
	
	private static final int ACTIVITY_FINISHED_RETURNCODE = 999;

}
