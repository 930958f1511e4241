package com.calravio.bollecommon;

import android.app.Activity;
import android.app.ActivityThread;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * State shared by the screens, and the image work they all use: decoding a photo turned by its
 * EXIF orientation and scaled to cover a size, drawing it into a cell, and JPEG encoding.
 */
public class SharedData {

	public static Activity main;
	public static boolean goBackToHome = false;
	public static boolean restartLastSelected = false;
	public static boolean wifiEnabled = false;
	public static ArrayList<String> imagesToPrint = new ArrayList<String>();
	public static int collageType = 0;
	public static String selectedTemplateXMLName = "";
	public static TemplateSet.Template selectedTemplate;
	public static int layerToApplyCroppedImage = 0;
	public static Bitmap tempBitmapForSimpleComposition;
	public static boolean recreateImages = false;
	// The printer type byte (third byte of HELLO) whose firmware ships in assets/firmware_cnxn.png.
	public static byte firmwareType = 1;

	public static final String defaultTemplateName = "template.jpg";
	public static final String defaultPrintName = "print.jpg";
	public static final String appName = "BollePhoto";
	public static final String shareName = "Bolle Photo";
	public static final int compressionRatio = 90;

	// Photos decoded by drawBitmapToCanvas, keyed by Uri and cell size.
	private static HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

	public static Bitmap getScaledAndRotatedBitmap(Uri uri, int width, int height) {
		return getScaledAndRotatedBitmap(uri, width, height, false);
	}

	/**
	 * Decodes the photo turned by its EXIF orientation and scaled, keeping its shape, so that it
	 * covers width x height; with crop the centre is cut to exactly width x height.
	 */
	public static Bitmap getScaledAndRotatedBitmap(Uri uri, int width, int height, boolean crop) {
		int rotate = getRotation(uri);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		decode(uri, opts);
		int w = opts.outWidth, h = opts.outHeight;
		if (rotate == 90 || rotate == 270) {
			w = opts.outHeight;
			h = opts.outWidth;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = BitmapSizeHelper.sampleSize(w, h, width, height);
		Bitmap src = decode(uri, opts);
		if (src == null)
			return null;

		Matrix m = new Matrix();
		m.postRotate(rotate);
		float turnedWidth = (rotate == 90 || rotate == 270) ? src.getHeight() : src.getWidth();
		float turnedHeight = (rotate == 90 || rotate == 270) ? src.getWidth() : src.getHeight();
		float scale = Math.max(width / turnedWidth, height / turnedHeight);
		m.postScale(scale, scale);
		Bitmap result = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
		if (result != src)
			src.recycle();
		if (crop && (result.getWidth() != width || result.getHeight() != height)) {
			Bitmap cut = Bitmap.createBitmap(result, Math.max(0, (result.getWidth() - width) / 2),
					Math.max(0, (result.getHeight() - height) / 2),
					Math.min(width, result.getWidth()), Math.min(height, result.getHeight()));
			if (cut != result)
				result.recycle();
			result = cut;
		}
		return result;
	}

	/**
	 * Draws the photo so that it fills the rectangle (x, y, width, height), cut to it.
	 * lowQualityOK allows a coarser decode, at half the cell size, for screen previews.
	 */
	public static void drawBitmapToCanvas(Canvas c, Uri uri, int x, int y, int width, int height,
			Paint paint, boolean portraitMode, boolean lowQualityOK) {
		int div = lowQualityOK ? 2 : 1;
		String key = uri + "|" + width / div + "x" + height / div;
		Bitmap b = cache.get(key);
		if (b == null || b.isRecycled()) {
			b = getScaledAndRotatedBitmap(uri, Math.max(1, width / div), Math.max(1, height / div), true);
			if (b == null)
				return;
			cache.put(key, b);
		}
		c.drawBitmap(b, null, new Rect(x, y, x + width, y + height), paint);
	}

	public static void clearCache() {
		for (Bitmap b : cache.values())
			b.recycle();
		cache.clear();
	}

	/** True when the photo, after its EXIF turn, is taller than wide. */
	public static boolean isPortraitImage(String path) {
		Uri uri = Uri.fromFile(new java.io.File(path));
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		decode(uri, opts);
		int rotate = getRotation(uri);
		if (rotate == 90 || rotate == 270)
			return opts.outWidth > opts.outHeight;
		return opts.outHeight > opts.outWidth;
	}

	public static byte[] getJpegBytes(Bitmap bitmap) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, compressionRatio, bos);
		return bos.toByteArray();
	}

	public static void saveBitmapAsJpeg(Bitmap bitmap, String path, int quality) throws Exception {
		FileOutputStream fos = new FileOutputStream(path);
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
		fos.close();
	}

	// The application's resolver: Preview also opens photos that other apps share, with no Main.
	private static InputStream open(Uri uri) throws Exception {
		return ActivityThread.currentApplication().getContentResolver().openInputStream(uri);
	}

	private static Bitmap decode(Uri uri, BitmapFactory.Options opts) {
		try {
			InputStream is = open(uri);
			Bitmap b = BitmapFactory.decodeStream(is, null, opts);
			is.close();
			return b;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static int getRotation(Uri uri) {
		try {
			InputStream is = open(uri);
			int orientation = new ExifInterface(is).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			is.close();
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
				return 90;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
				return 180;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
				return 270;
		} catch (Exception e) {
		}
		return 0;
	}
}
