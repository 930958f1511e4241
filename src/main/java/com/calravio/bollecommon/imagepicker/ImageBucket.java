/*
 * Holds one album's id, name and photos, kept in the order they were added, and the thumbnail the
 * album list shows.
 */
package com.calravio.bollecommon.imagepicker;

import android.graphics.Bitmap;

import java.util.ArrayList;

/** One album of the gallery. */
public class ImageBucket {
	public String id;
	public String name;
	public ArrayList<Image> images = new ArrayList<Image>();
	public Bitmap thumb;

	public ImageBucket(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public void addImage(Image image) {
		images.add(image);
	}
}
