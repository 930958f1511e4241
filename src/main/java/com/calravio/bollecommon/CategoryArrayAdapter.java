package com.calravio.bollecommon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/** Rows of a category list: the raw image named by the row's thumb, none where none ships, and its name. */
public class CategoryArrayAdapter extends ArrayAdapter<Category> {

	int layout;

	public CategoryArrayAdapter(Context context, int layout, List<Category> categories) {
		super(context, layout, categories);
		this.layout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Category c = getItem(position);
		int id = getContext().getResources().getIdentifier(c.thumb, "raw", getContext().getPackageName());
		return row(getContext(), layout, convertView, parent,
				id == 0 ? null : BitmapFactory.decodeStream(getContext().getResources().openRawResource(id)), c.name);
	}

	/** A row of the layout category_item: its icon and its name. */
	public static View row(Context context, int layout, View convertView, ViewGroup parent, Bitmap icon, String name) {
		View v = convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
		((ImageView) v.findViewById(R.id.category_icon)).setImageBitmap(icon);
		((TextView) v.findViewById(R.id.category_name)).setText(name);
		return v;
	}
}
