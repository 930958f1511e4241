package com.calravio.bollecommon.imagepicker;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;

/** One photo of the gallery, with its thumbnail once loaded. */
public class Image {
	public String id;
	public String path;
	public long size;
	public int width;
	public int height;
	public String bucketID;
	public String bucketName;
	public long dateModified;
	public String thumbName;
	public Bitmap thumb;
	public Matrix matrix;
	public boolean isSelected = false;
	public ImageView thumbView;
}
