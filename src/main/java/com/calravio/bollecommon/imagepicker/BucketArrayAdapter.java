package com.calravio.bollecommon.imagepicker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.calravio.bollecommon.CategoryArrayAdapter;

import java.util.List;

/** The album list: each album's first thumbnail and its name with the count of photos. */
public class BucketArrayAdapter extends ArrayAdapter<ImageBucket> {

	int layout;

	public BucketArrayAdapter(Context context, int layout, List<ImageBucket> buckets) {
		super(context, layout, buckets);
		this.layout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageBucket b = getItem(position);
		return CategoryArrayAdapter.row(getContext(), layout, convertView, parent, b.thumb, b.name + " (" + b.images.size() + ")");
	}
}
