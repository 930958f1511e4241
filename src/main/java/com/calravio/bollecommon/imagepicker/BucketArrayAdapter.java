package com.calravio.bollecommon.imagepicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calravio.bollecommon.R;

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
		View v = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(layout, parent, false);
		ImageBucket b = getItem(position);
		((ImageView) v.findViewById(R.id.category_icon)).setImageBitmap(b.thumb);
		((TextView) v.findViewById(R.id.category_name)).setText(b.name + " (" + b.images.size() + ")");
		return v;
	}
}
