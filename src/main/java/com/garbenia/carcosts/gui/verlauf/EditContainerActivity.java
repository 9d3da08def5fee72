/*
 * Hosts the edit screen for one history entry. It reads the entry type and id from the intent,
 * then shows TankenFragment for refuelling entries or PostenFragment for everything else, passing
 * the type along to the latter. While editing, MyApp.verlaufEditFrag is set. It is cleared in
 * finished(), which the fragments call through their OnFinishListener, and the activity closes
 * with RESULT_OK.
 */
package com.garbenia.carcosts.gui.verlauf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;

public class EditContainerActivity extends FragmentActivity implements TankenFragment.OnFinishListener, PostenFragment.OnFinishListener {
	VerlaufContainerFragment.itemType type;
	int itemId;
	Fragment fragment = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Helper.getApplicationTheme());
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		type = (VerlaufContainerFragment.itemType)getIntent().getSerializableExtra("type");
		// A missing id extra defaults to 0.
		itemId = intent.getIntExtra("id", 0);		
		
		setContentView(R.layout.tanken_container_fragment);
		// Only on first creation; after a recreation the fragment manager restores the existing
		// fragment, so adding it again would stack a second one.
		if (savedInstanceState == null) {
		    Bundle args = new Bundle();
		    args.putInt("id", itemId);
		    if (type == VerlaufContainerFragment.itemType.tanken) {
		    	fragment = TankenFragment.newInstance(args);
		    } else {
		    	args.putSerializable("type", type);
		    	fragment = PostenFragment.newInstance(args);
		    }
			
		    getSupportFragmentManager().beginTransaction().replace(R.id.tankenFragContainer, fragment, "editFragment").commit();
			// MyAdapter reads this flag and highlights the selected list row only while it is
			// true.
			MyApp.verlaufEditFrag = true;
		}
	}

	@Override
	public void finished() {
        setResult(Activity.RESULT_OK, new Intent((String)null, (Uri)null));
        MyApp.verlaufEditFrag = false;
        finish(); 
	}

   
}
