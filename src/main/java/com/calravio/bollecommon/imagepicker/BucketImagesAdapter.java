/*
 * Binds each photo of an album to a grid cell and stores the cell's ImageView in the Image, so
 * thumbnails loaded later can be put into their cells. Scrolling writes the visible range into
 * ImageSelector's static fields.
 */
package com.calravio.bollecommon.imagepicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.calravio.bollecommon.R;

import java.util.List;

/**
 * The grid of an album: loaded thumbnails drawn with their matrix and, in multi-selection, the
 * checked or unchecked overlay. It keeps ImageSelector's visible range, where thumbnails load.
 */
public class BucketImagesAdapter extends ArrayAdapter<Image> implements AbsListView.OnScrollListener {

	int layout;
	ImageSelector selector;

	public BucketImagesAdapter(Context context, int layout, List<Image> images) {
		super(context, layout, images);
		this.layout = layout;
		// The context must be an ImageSelector, or this cast throws ClassCastException.
		selector = (ImageSelector) context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		((AbsListView) parent).setOnScrollListener(this);
		View v = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(layout, parent, false);
		Image img = getItem(position);
		ImageView thumbView = (ImageView) v.findViewById(R.id.image_grid_thumb);
		// thumb stays null until it is loaded, which clears the picture a reused cell held.
		thumbView.setImageBitmap(img.thumb);
		if (img.matrix != null)
			thumbView.setImageMatrix(img.matrix);
		img.thumbView = thumbView;
		ImageView overlay = (ImageView) v.findViewById(R.id.image_grid_ovelay);
		// Mode 1 is multi-selection, the only mode that shows the check overlay.
		overlay.setVisibility(selector.currentImageSelectionMode == 1 ? View.VISIBLE : View.GONE);
		overlay.setImageResource(img.isSelected ? R.drawable.image_select_overlay_checked
				: R.drawable.image_select_overlay_unchecked);
		return v;
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		ImageSelector.gridStartLocation = firstVisibleItem;
		// The end is exclusive: with first 12 and count 9 the range is 12 to 21.
		ImageSelector.gridEndLocation = firstVisibleItem + visibleItemCount;
	}

	/**
	 * Left empty because AbsListView.OnScrollListener requires the method.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
