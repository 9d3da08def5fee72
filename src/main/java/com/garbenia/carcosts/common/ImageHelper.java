/*
 * Scales, rotates and saves photos as JPEG, and loads size-reduced bitmaps for display. Each
 * decode path runs a bounds-only pass first, feeds its width and height into
 * calculateInSampleSize, then decodes again with that sample size. Stream sources need a freshly
 * opened stream for each pass because the earlier pass consumes it. Rotation comes from the EXIF
 * orientation tag via getPhotoOrientation. The string "0" from Datei.getSafDirAsString() selects
 * plain files under Datei.getPhotoPath(); any other value selects a Storage Access Framework tree
 * written through saveFotoDocumentFile.
 */
package com.garbenia.carcosts.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageHelper {

	/**
	 * Re-encodes a photo at reduced size with EXIF rotation applied and returns the stored file
	 * name, or null. With createCopy it writes a new file named by Datei.createFilename and
	 * returns null if that save fails. Without it the source file is overwritten in place and its
	 * name is returned whatever saveFotoFile reports.
	 */
	public static String compressImageFile(String fullPhotoPath, boolean createCopy, String suffix) {
		if (fullPhotoPath == null) return null;
		String photoId = null;

		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// The bounds-only pass fills outWidth and outHeight without allocating pixels, so the
		// sample size can be chosen before the real decode.
		BitmapFactory.decodeFile(fullPhotoPath, bounds);

		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Targets roughly 1000x560: a 4000x3000 source gives min(round(3000/560)=5,
		// round(4000/1000)=4) = 4, which decodes to about 1000x750.
		opts.inSampleSize = calculateInSampleSize(bounds, 1000, 560);
		opts.inJustDecodeBounds = false;
		Bitmap origBitmap = BitmapFactory.decodeFile(fullPhotoPath, opts);
		// Null when the file is missing or can't be decoded; nothing is written then.
		if (origBitmap == null) return null;

		int origWidth = origBitmap.getWidth();
		int origHeight = origBitmap.getHeight();
		int rotation = getPhotoOrientation(fullPhotoPath);
		if (rotation > 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			// For 90 and 270 degrees the rotated bitmap comes back with width and height swapped;
			// filter=true smooths the resampling.
			origBitmap = Bitmap.createBitmap(origBitmap, 0, 0, origWidth, origHeight, matrix, true);
		}

		String fotoFilename = new File(fullPhotoPath).getName();
		String safPath = Datei.getSafDirAsString();
		if (createCopy) {
			String newFilename = Datei.createFilename(fotoFilename, suffix);
			// The photo path is joined to the file name by plain concatenation, so it has to end
			// with a separator.
			if (safPath.equals("0")) {
				String fotoPath = Datei.getPhotoPath() + newFilename;
				if (saveFotoFile(origBitmap, fotoPath)) photoId = newFilename;
			} else {
				if (saveFotoDocumentFile(origBitmap, newFilename, safPath) != null) photoId = newFilename;
			}
		} else {
			saveFotoFile(origBitmap, fullPhotoPath);
			photoId = fotoFilename;
		}

		return photoId;
	}

	/**
	 * Imports an image from a content URI into the SAF photo directory under fileName, scaled and
	 * rotated like compressImageFile. Returns true only when the document was written. In
	 * filesystem mode ("0") it writes nothing and logs an error, and any exception is logged and
	 * yields false.
	 */
	public static boolean saveImageFile_33(Uri fileUri, String fileName) {
		boolean success = false;
		if (fileName != null && fileUri != null) {
			try {
				InputStream iStream = MyApp.getAppCtx().getContentResolver().openInputStream(fileUri);
				if (iStream != null) {
					BitmapFactory.Options bounds = new BitmapFactory.Options();
					bounds.inJustDecodeBounds = true;
					// This pass consumes the stream, so it is closed and the URI reopened before
					// the pixel decode.
					BitmapFactory.decodeStream(iStream, null, bounds);

					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inSampleSize = calculateInSampleSize(bounds, 1000, 560);
					opts.inJustDecodeBounds = false;
					iStream.close();

					iStream = MyApp.getAppCtx().getContentResolver().openInputStream(fileUri);
					if (iStream != null) {
						Bitmap origBitmap = BitmapFactory.decodeStream(iStream, null, opts);

						if (origBitmap != null) {
							int origWidth = origBitmap.getWidth();
							int origHeight = origBitmap.getHeight();
							// The decoded stream is consumed, so EXIF data is read from a new one
							InputStream exifStream = MyApp.getAppCtx().getContentResolver().openInputStream(fileUri);
							int rotation = exifStream != null ? getPhotoOrientation(exifStream) : 0;
							if (exifStream != null) exifStream.close();
							if (rotation > 0) {
								Matrix matrix = new Matrix();
								matrix.postRotate(rotation);
								origBitmap = Bitmap.createBitmap(origBitmap, 0, 0, origWidth, origHeight, matrix, true);
							}
							String safPath = Datei.getSafDirAsString();
							if (!safPath.equals("0")) {
								String photoUri = saveFotoDocumentFile(origBitmap, fileName, safPath);
								if (photoUri != null) success = true;
								else Log.e("saveImageFile_33", "Saving DocumentFile FAILED!");
							} else Log.e("saveImageFile_33", "SAF Dir ERROR");
						} else Log.e("saveImageFile_33", "origBitmap is NULL!");

						// Closes the second stream; the first was already closed before the
						// reopen.
						iStream.close();
					}
				} else Log.e("saveImageFile_33", "Input stream is NULL!");
			} catch (Exception e) {
				Log.e("ImageHelper", "Exception in saveImageFile_33: " + e);
			}
		} else Log.e("saveImageFile_33", "fileUri or fileName IS NULL!");

		return success;
	}

	/**
	 * Picks a decoder subsampling factor from the bounds in options. It is 1 when the image fits
	 * within reqWidth x reqHeight, otherwise the smaller of the two rounded ratios. A failed
	 * bounds pass leaves non-positive dimensions and so yields 1. A lopsided image can give 0:
	 * 1600x200 against 1000x560 is min(round(0.36)=0, round(1.6)=2) = 0, which the decoder treats
	 * like 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = Math.round((float) height/(float) reqHeight);
			final int halfWidth = Math.round((float) width/(float) reqWidth);

			inSampleSize = halfHeight < halfWidth ? halfHeight : halfWidth;
		}

		return inSampleSize;
	}

	/**
	 * Maps a file's EXIF orientation to clockwise degrees: 90, 180 or 270 for the pure rotation
	 * values. Normal or mirrored orientations, a missing tag and any read error all give 0, and
	 * callers rotate only above 0.
	 */
	public static int getPhotoOrientation(String fullPhotoPath) {
		try {
			File fullPhotoFile = new File(fullPhotoPath);
			ExifInterface ei = new ExifInterface(fullPhotoFile.getAbsolutePath());
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;

				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;

				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;

				default:
					break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Same mapping as the path overload, but reads EXIF from the stream's current position. The
	 * caller closes the stream, which is why saveImageFile_33 opens a fresh one just for this.
	 */
	public static int getPhotoOrientation(InputStream iStream) {
		try {
			PlatformApiHelper.warmUp();
			ExifInterface ei = PlatformApiHelper.createExifInterface(iStream);
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;

				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;

				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;

				default:
					break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Writes the bitmap as JPEG at quality 80, replacing any existing file content, and returns
	 * false when opening or writing throws.
	 */
	private static boolean saveFotoFile(Bitmap fotoBitmap, String fotoPath) {
		File fotoFile = new File(fotoPath);
		try (OutputStream os = new FileOutputStream(fotoFile)) {
			fotoBitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
			os.flush();
			return true;
		} catch (Exception e) {
			Log.e(MyApp.APP_TAG, "Compress Image Exception: " + e);
		}

		return false;
	}

	/**
	 * Creates filename as a new document in the SAF photos subdirectory and writes the JPEG there,
	 * returning the document URI string or null. If a document with that name already exists,
	 * nothing is written and it returns null, so existing photos are never overwritten.
	 */
	private static String saveFotoDocumentFile(Bitmap fotoBitmap, String filename, String safPath) {
		DocumentFile targetDir = Datei.getSafDirAsDocumentFile(safPath, MyApp.SAF_PHOTO_DIR, true);
		if (targetDir == null) return null;

		if (targetDir.findFile(filename) == null) {
			DocumentFile targetFile = targetDir.createFile(MyApp.MIMETYPE_PHOTO,
					filename);

			if (targetFile != null) {
				try (OutputStream os = MyApp.getAppCtx().getContentResolver().openOutputStream(targetFile.getUri())) {
					if (os != null && fotoBitmap.compress(Bitmap.CompressFormat.JPEG, 80, os)) {
						os.flush();
						return targetFile.getUri().toString();
					}
				} catch (Exception e) {
					Log.e(MyApp.APP_TAG, "Compress Image Exception: " + e);
				}
				// Reached when the stream was null, compress returned false or an exception was
				// thrown; deleting the document keeps an empty or partial file from being left
				// behind.
				targetFile.delete();
			}
		}

		return null;
	}

	/**
	 * Opens a photo or PDF in an external viewer. photoId is a file path in filesystem mode and a
	 * document URI string in SAF mode. A null, missing or non-file target returns without starting
	 * anything.
	 */
	public static void openFotoInGalerie(Context context, String photoId) {
		String mimetypePhoto = MyApp.MIMETYPE_PHOTO;
		// The suffix check is case-sensitive, so only a lowercase ".pdf" switches the MIME type.
		if (photoId != null && photoId.endsWith(".pdf")) mimetypePhoto = MyApp.MIMETYPE_PDF;
		String safPath = Datei.getSafDirAsString();

		File photoFile = null;
		DocumentFile dPhoto = null;

		if (safPath.equals("0")) {
			if (photoId == null) return;
			photoFile = new File(photoId);
			if (!photoFile.exists()) return;
		} else {
			if (photoId == null) return;
			dPhoto = DocumentFile.fromSingleUri(MyApp.getAppCtx(), Uri.parse(photoId));
			if (dPhoto == null || !dPhoto.exists() || !dPhoto.isFile()) return;
		}

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		if (safPath.equals("0")) {
			// A plain file must be wrapped in a FileProvider content URI, and the authority string
			// has to match the provider declared in the manifest or getUriForFile throws.
			intent.setDataAndType(FileProvider.getUriForFile(context,
					context.getApplicationContext().getPackageName() + ".my.package.name.provider",
					photoFile), mimetypePhoto);
		} else {
			intent.setDataAndType(dPhoto.getUri(), mimetypePhoto);
		}
		intent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// Without this grant the receiving app could not read the content URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(intent);
	}

	/**
	 * direct filesystem bitmap loading
	 */
	public static Bitmap getFotoBitmap(String fileUriString, int reqWidth, int reqHeight) {
		// Despite the parameter name, the string is used as a filesystem path; a null or
		// nonexistent path returns null.
		File file = null;
		if (fileUriString != null) file = new File(fileUriString);

		if (file != null && file.exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			// Reuses the same options object, which already holds outWidth and outHeight from the
			// bounds pass.
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		}

		return null;
	}

	/**
	 * SAF URI bitmap loading
	 */
	public static Bitmap getFotoBitmapFromSAF(Uri fileUri, int reqWidth, int reqHeight) {
		// Stays null for a null URI, an unopenable stream, an undecodable image or an IOException.
		Bitmap fotoBitmap = null;

		if (fileUri != null) {
			try {
				InputStream iStream = MyApp.getAppCtx().getContentResolver().openInputStream(fileUri);
				if (iStream != null) {
					BitmapFactory.Options bounds = new BitmapFactory.Options();
					bounds.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(iStream, null, bounds);

					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inSampleSize = calculateInSampleSize(bounds, reqWidth, reqHeight);
					opts.inJustDecodeBounds = false;

					// A fresh stream is needed because the bounds pass consumed the first one.
					InputStream decodeStream = MyApp.getAppCtx().getContentResolver().openInputStream(fileUri);
					fotoBitmap = BitmapFactory.decodeStream(decodeStream, null, opts);
					if (decodeStream != null) decodeStream.close();

					iStream.close();
				}
			} catch (IOException e) {
				Log.e("BITMAP", "ERROR GETTING SAF-BITMAP: " + e);
			}
		}

		return fotoBitmap;
	}

	/**
	 * Resource id 0 is never valid and returns null; other ids use the same bounds-then-decode
	 * scheme as the file loaders.
	 */
	public static Bitmap getBitmapFromResource(int resId, int reqWidth, int reqHeight) {
		if (resId != 0) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(MyApp.getAppCtx().getResources(), resId, options);
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeResource(MyApp.getAppCtx().getResources(), resId, options);
		}
		return null;
	}

	/**
	 * Creates an empty, uniquely named file for a new photo, in Datei.getPhotoPath() in filesystem
	 * mode. Returns null when no directory is available or creation fails.
	 */
	public static File createNewPhotoFile(String photo_prefix, String file_extension) {
		String storageDir = null;
		String safPath = Datei.getSafDirAsString();
		if (!safPath.equals("0")) {
			// With a SAF directory, new photos go to the app-specific external files dir
			if (MyApp.getAppCtx().getExternalFilesDir(null) != null)
				storageDir = MyApp.getAppCtx().getExternalFilesDir(null).getPath();
		} else storageDir = Datei.getPhotoPath();

		if (storageDir != null) {
			File storageDirFile = new File(storageDir);
			// The name becomes prefix + timestamp (default locale) + "_" + a number chosen by
			// createTempFile + file_extension, so two photos taken in the same second still get
			// distinct names.
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

			String imageFileName = photo_prefix + timeStamp + "_";

			File image = null;
			try {
				image = File.createTempFile(imageFileName,
						file_extension,
						storageDirFile);
				return image;
			} catch (IOException e) {
				Log.w(MyApp.APP_TAG, "Creating file exception:" + e);
			}
		}

		return null;
	}

}
