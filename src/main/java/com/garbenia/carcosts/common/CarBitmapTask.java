/*
 * Decodes one car photo in the background at 70% of the given size and then sets it on an
 * ImageView. The file is looked up in the plain photo directory when no SAF directory is set
 * ("0"), and in the SAF photo directory otherwise.
 */
package com.garbenia.carcosts.common;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import androidx.documentfile.provider.DocumentFile;

import java.lang.ref.WeakReference;

public class CarBitmapTask extends AsyncTask<Void, Long, Boolean> {
	private String mFileName;
	private Bitmap mBitmap;			//The Result
	private int mWidth 	= 0, mHeight = 0;
    /**
     * The weak reference avoids holding the view alive. If the view is gone, the result is
     * dropped.
     */
    private WeakReference<ImageView> mImageView;

    public CarBitmapTask(String fileName, ImageView iv, int width, int height) {
    	mImageView = new WeakReference<ImageView>(iv);
    	mFileName = fileName;
    	//auf 70% verkleinern
    	mWidth = (int)(width * 0.7); mHeight = (int)(height * 0.7);
    }

	@Override
	protected Boolean doInBackground(Void... params) {
    	String uri = Datei.getSafDirAsString();
    	if (uri.equals("0")) {
    		String path = Datei.getPhotoPath();
			mBitmap = ImageHelper.getFotoBitmap(path + mFileName, mWidth, mHeight);
    	} else {
    		DocumentFile photoDir = Datei.getSafDirAsDocumentFile(uri, MyApp.SAF_PHOTO_DIR, false);

			// If the directory or the file is missing, mBitmap stays null, and onPostExecute sets
			// a null image on the view.
			if (photoDir != null) {
				DocumentFile pdfFile = photoDir.findFile(mFileName);
				if (pdfFile != null) {
					mBitmap = ImageHelper.getFotoBitmapFromSAF(Uri.parse(pdfFile.getUri().toString()), mWidth, mHeight);
	    		}
    		}
    	}

		return true;
	}

    @Override
    protected void onPostExecute(Boolean result) {
        ImageView imageView = mImageView.get();
        if (imageView != null) {
			imageView.setImageBitmap(mBitmap);
			// The scaled size also limits the view's width and sets its minimum height.
			imageView.setMaxWidth(mWidth);
			imageView.setMinimumHeight(mHeight);
		}
    }
}
