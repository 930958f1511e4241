package com.calravio.bollecommon;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Print-size bitmaps for the multi-print run: a cheap decode near the print size, then an exact
 * scale and centre cut.
 */
public class BitmapSizeHelper {

	public enum ScalingLogic {
		CROP
	}

	/** Decodes with the largest sample size that still leaves the photo at least width x height. */
	public static Bitmap ShrinkBitmap(String path, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = sampleSize(opts.outWidth, opts.outHeight, width, height);
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	/** The largest power of two that still leaves a w x h photo at least width x height. */
	static int sampleSize(int w, int h, int width, int height) {
		int sample = 1;
		while (w / (sample * 2) >= width && h / (sample * 2) >= height)
			sample *= 2;
		return sample;
	}

	/** Exactly width x height: scaled to cover and cut at the centre. */
	public static Bitmap createScaledBitmap(Bitmap src, int width, int height, ScalingLogic logic) {
		float scale = Math.max((float) width / src.getWidth(), (float) height / src.getHeight());
		int srcWidth = Math.round(width / scale);
		int srcHeight = Math.round(height / scale);
		int left = (src.getWidth() - srcWidth) / 2;
		int top = (src.getHeight() - srcHeight) / 2;
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(result).drawBitmap(src, new Rect(left, top, left + srcWidth, top + srcHeight),
				new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}
}
