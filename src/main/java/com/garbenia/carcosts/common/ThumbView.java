/*
 * Shows the photos of one entry as a horizontal strip of thumbnails. redraw clears the strip and
 * starts a BitmapsTask for the current entry and size. showThumbsAsync then adds one column per
 * bitmap and, if enabled, an add-photo button when there are none. It ends by broadcasting the
 * view ids and file names. Size, entry id, flags and the strip and text views are static, so every
 * ThumbView instance shares them and the last setter call wins.
 */
package com.garbenia.carcosts.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenia.carcosts.R;

public class ThumbView extends HorizontalScrollView {

	Context mContext;
	int clickedImageId = -1;
	/**
	 * These static fields are shared across instances, and the two layouts are set only in redraw.
	 */
	private static boolean showTitles;
	static int height = 250;
	static int width = 220;
	static final int STD_HEIGHT = 250;
	static final int STD_WIDTH = 220;
	private static boolean showButton = false;
	private static int entryId;
	private static LinearLayout mFotoLl;
	private static TextView mTv;
	private ImageView[] imageViews;

	public ThumbView(Context context) {
		super(context);
		this.mContext = context;
		Helper.createFotoDir();
	}

	public ThumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.thumb_view, this);
		this.mContext = context;
	}

	/**
	 * Does nothing while MyApp reports a bitmap task running, which keeps two loads from filling
	 * the strip at once. It needs the thumb_view layout inflated by the AttributeSet constructor
	 * so the views can be found.
	 */
	public void redraw() {
		if (MyApp.bitmapTaskRunning == false) {
			mFotoLl = (LinearLayout) findViewById(R.id.thumbFotoLl);
			mTv = (TextView) findViewById(R.id.thumbTv);
			mFotoLl.removeAllViews();
			BitmapsTask bt = new BitmapsTask(mContext, entryId, width, height);
			bt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public void setEntryId(int _id) {
		entryId = _id;
	}
	
	public void setShowButton(boolean val) {
		showButton = val;
	}

	public void setShowTitles(boolean val) {
		showTitles = val;
	}
	
	/**
	 * Only 0×0 restores the standard 220×250 size; any other values, including a single zero, are
	 * kept as given.
	 */
	public void setSize(int w, int h) {
		width = w;
		height = h;
		if (w == 0 && h == 0) {
			width = STD_WIDTH;
			height = STD_HEIGHT;
		}
	}

	/**
	 * Builds one vertical column per bitmap, with an optional title above the image, and collects
	 * the view ids for the completion broadcast.
	 */
	public void showThumbsAsync(Bitmap[] arr_bmp, Context context, String[] arrFiles, String[] arrTitles) {
		// Bitmaps anzeigen

		LinearLayout.LayoutParams layP = new LinearLayout.LayoutParams(width, height);

		int[] ids = new int[arr_bmp.length];
		imageViews = new ImageView[arr_bmp.length];
		
		for (int i=0; i<arr_bmp.length; i++) {

			// ll1: alles innerhalb eines Thumbs
			LinearLayout ll1 = new LinearLayout(mContext);
			ll1.setOrientation(LinearLayout.VERTICAL);
			
			imageViews[i] = new ImageView(mContext);
			// A missing bitmap shows the system help icon, so the column count still matches
			// arrFiles.
			if (arr_bmp[i] == null) {
				imageViews[i].setImageResource(android.R.drawable.ic_menu_help);
			}
			else
				imageViews[i].setImageBitmap(arr_bmp[i]);
			
			imageViews[i].setLayoutParams(layP);
			imageViews[i].setPadding(10, 0, 0, 0);	
			imageViews[i].setClickable(true);
			
			if (imageViews[i] != null && mFotoLl != null) {
				// View ids are 1-based. If the strip is missing, the image is not added and its
				// slot in ids stays 0.
				imageViews[i].setId(i+1);
				ids[i] = i+1;

				if (showTitles) {
					TextView tv = new TextView(mContext);
					tv.setText(arrTitles[i]);
					tv.setGravity(Gravity.CENTER_HORIZONTAL);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					ll1.addView(tv);
				}
				
				ll1.addView(imageViews[i]);
				mFotoLl.addView(ll1);
			}
		}
		
		if (showButton) {
			// The add-photo button appears only for an empty strip and takes id 999. mTv is hidden
			// in that case and shown whenever there are photos.
			if (arr_bmp.length == 0) {
				ImageView newPhotoIv = new ImageView(mContext);
				Resources.Theme theme = mContext.getTheme();
				// Resolves the new_picture attribute from the app theme to a drawable id, falling
				// back to 0 when the theme does not define it.
				TypedArray typedArray = theme.obtainStyledAttributes(Helper.getApplicationTheme(), new int[] {R.attr.new_picture});
				int drawableId = typedArray.getResourceId(0, 0);
				typedArray.recycle();
				newPhotoIv.setImageResource(drawableId);
				
				int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
				LinearLayout.LayoutParams layoutOptions = new LinearLayout.LayoutParams(px, LinearLayout.LayoutParams.WRAP_CONTENT);
				
				newPhotoIv.setLayoutParams(layoutOptions);
				newPhotoIv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				newPhotoIv.setAdjustViewBounds(true);
				newPhotoIv.setBackgroundResource(R.drawable.about_button_background);
				
				newPhotoIv.setId(999);
				mFotoLl.addView(newPhotoIv);
				mTv.setVisibility(View.GONE);
			}
			else {
				mTv.setVisibility(View.VISIBLE);
			}
		}
		
		// The "thumbs_completed" broadcast is sent in every case, even with no bitmaps, and
		// carries the ids in the same order as filenames.
		Intent i = new Intent();
		i.setAction("thumbs_completed");
		i.putExtra("ids", ids);
		i.putExtra("filenames", arrFiles);
		MyApp.appCtx.sendBroadcast(i);
	}


	public void testAsyncResult(int entryId) {
	}
}
