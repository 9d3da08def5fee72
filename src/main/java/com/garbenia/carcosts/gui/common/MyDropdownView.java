/*
 * A compound header made of an icon and a label: a click toggles whether a view found by tag in
 * its parent is shown, and swaps the icon between the theme's show and hide images. If a key was
 * set with setSaveStatusString, each change is stored in the app preferences under that key as the
 * collapsed state, so the key must be set before the change that should be saved. The target's
 * visibility is only applied when setDroppedDown or a click runs setDropDownStatus, never by the
 * constructor.
 */
package com.garbenia.carcosts.gui.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;

public class MyDropdownView extends LinearLayout implements View.OnClickListener{
    String viewToHideTag;
    String saveStatusString;
    boolean droppedDown;
    int showResId;
    int hideResId;
    private ImageView mImage;
    private TextView mTextView;
    private Context mContext;


    public MyDropdownView(Context context) {
        this(context, null);
    }


    public MyDropdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;

        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.my_dropdown_view, this, true);
        
        // Depends on my_dropdown_view placing the ImageView first and the TextView second.
        mImage = (ImageView) getChildAt(0);
        mTextView = (TextView) getChildAt(1);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyDropdownView, 0, 0);

        String labelTextWithAnchor = a.getString(R.styleable.MyDropdownView_labelTextWithAnchor);
        // Defaults to expanded when the attribute is absent.
        droppedDown = a.getBoolean(R.styleable.MyDropdownView_droppedDown, true);
        viewToHideTag = a.getString(R.styleable.MyDropdownView_viewToHideTag);
        a.recycle();
        
        
        // The icons come from the app theme's show and hide attributes, and a missing attribute
        // gives resource id 0.
        TypedArray a2 = context.getTheme().obtainStyledAttributes(Helper.getApplicationTheme(), new int[] {R.attr.show});
        showResId = a2.getResourceId(0, 0);
        a2.recycle();

        a2 = context.getTheme().obtainStyledAttributes(Helper.getApplicationTheme(), new int[] {R.attr.hide});
        hideResId = a2.getResourceId(0, 0);
        a2.recycle();

        mTextView.setText(labelTextWithAnchor);
        // When expanded, the icon offers hiding, and when collapsed it offers showing.
        mImage.setImageResource(droppedDown ? hideResId : showResId);
        mTextView.setBackgroundResource(R.drawable.about_button_background);
        mImage.setBackgroundResource(R.drawable.about_button_background);
        mTextView.setOnClickListener(this);
        mImage.setOnClickListener(this);
		
    }


    @Override
    public void onClick(View v) {
        droppedDown = droppedDown ? false : true;
        setDropDownStatus();
    }
    


	public void setDroppedDown(boolean droppedDown) {
		this.droppedDown = droppedDown;
        setDropDownStatus();
	}
    
    public void setSaveStatusString(String str) {
    	saveStatusString = str;
    }
    
    /**
     * The view must already have a parent, since the target is searched for in the parent's
     * subtree by tag. A target that is not found is skipped, but the icon and the preference are
     * still updated.
     */
    private void setDropDownStatus() {
		mImage.setImageResource(droppedDown ? hideResId : showResId);

		ViewGroup parent = (ViewGroup) this.getParent();

        View viewToHide =  parent.findViewWithTag(viewToHideTag);
        if (viewToHide != null){
            if(droppedDown) {
                viewToHide.setVisibility(View.VISIBLE);
            }
            else {
                viewToHide.setVisibility(View.GONE);
            }
        }
        
        if (saveStatusString != null && saveStatusString.length()>0) {
            SharedPreferences prefs = MyApp.getPrefs();
        	SharedPreferences.Editor prefsEdit = prefs.edit();
        	// The inverse is stored, so true means collapsed. Example: droppedDown false hides the
        	// target (GONE) and saves true.
        	prefsEdit.putBoolean(saveStatusString, !droppedDown);
        	prefsEdit.commit();
        }
    }
    
    public boolean getDroppedDownState() {
    	return this.droppedDown;
    }
}
