/*
 * Builds the app's category menu as Category entries shown through CategoryArrayAdapter, choosing
 * one of two lists from the boolean "panorama" extra of the launching intent. In panorama mode a
 * tap is handled by its position; otherwise it is handled by the tapped entry's xmlName, which
 * decides whether ImageSelector, CustomIDPhoto or CreatePhoto is started and what is first written
 * to SharedData.selectedTemplateXMLName. On resume the activity finishes itself if
 * SharedData.goBackToHome is set, clearing that flag first.
 */
package com.calravio.bollecommon;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.calravio.bollecommon.imagepicker.ImageSelector;

import java.util.ArrayList;

public class Categories extends ListActivity {

	/**
	 * Read once in onCreate and read again in onListItemClick, so taps are interpreted against the
	 * same list that was built.
	 */
	boolean panorama = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		panorama = getIntent().getBooleanExtra("panorama", false);
		if (panorama) {
			ArrayList<Category> categoryList = new ArrayList<Category>();
			// Panorama entries carry "null" as their xmlName; in this mode the click handler goes
			// only by position, so that field is never consulted.
			Category c0 = new Category(getResources().getString(
					R.string.take_panophoto), "null", "thumb_idphoto");
			Category c1 = new Category(getResources().getString(
					R.string.choose_panorama), "null", "thumb_misc");
			
			Category c2 = new Category(getResources().getString(
					R.string.panorama_collage), "null", "thumb_misc");

			
			// The order of these adds fixes the positions the click handler tests: take panophoto
			// is 0, choose panorama is 1, collage is 2.
			categoryList.add(c0);
			categoryList.add(c1);
			categoryList.add(c2);

			CategoryArrayAdapter adapter = new CategoryArrayAdapter(
					getApplicationContext(), R.layout.category_item,
					categoryList);
			setListAdapter(adapter);
		} else {

			ArrayList<Category> categoryList = new ArrayList<Category>();
			Category c0 = new Category(getResources().getString(R.string.id_photo),
					"idphoto", "thumb_idphoto");
			Category c1 = new Category(getResources().getString(R.string.collage),
					"collage", "collage_pano_icon");
			Category c2 = new Category(getResources().getString(R.string.christmas),
					"christmas", "christmas_icon");
			Category c3 = new Category(getResources().getString(R.string.new_year),
					"newyr", "newyr_icon");
			Category c4 = new Category(getResources().getString(R.string.color),
					"color", "color_icon");
			Category c5 = new Category(getResources().getString(R.string.sharpen),
					"sharpness", "sharpen_icon");

			categoryList.add(c0);
			categoryList.add(c1);

			categoryList.add(c2);
			categoryList.add(c3);
			categoryList.add(c4);
			categoryList.add(c5);

			CategoryArrayAdapter adapter = new CategoryArrayAdapter(
					getApplicationContext(), R.layout.category_item,
					categoryList);
			setListAdapter(adapter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Clearing the flag before finishing means this resume consumes it, and a later check of
		// the flag sees false.
		if (SharedData.goBackToHome) {
			SharedData.goBackToHome = false;
			finish();
		}

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		if (panorama) {
			if (position == 0) {
				Toast.makeText(getBaseContext(), "Coming soon", Toast.LENGTH_SHORT).show();
			
			} else if (position == 1) {

				// Picking a panorama needs external storage, so ImageSelector is started only when
				// the storage state equals MEDIA_MOUNTED; otherwise a toast is shown and nothing
				// else happens.
				if (!android.os.Environment.getExternalStorageState().equals(
						android.os.Environment.MEDIA_MOUNTED)) {
					Toast.makeText(this, "No SDCard", Toast.LENGTH_SHORT).show();
				} else {
					Intent i = new Intent();
					i.setClass(this, ImageSelector.class);
					i.putExtra("panoramaimagesonly", true);
					startActivity(i);
				}

			} else {
				Toast.makeText(getBaseContext(), "Coming soon", Toast.LENGTH_SHORT).show();
			}
		} else {
			Category category = (Category) this.getListAdapter().getItem(position);
			// compareTo returning 0 means the strings are equal; this branch empties the selected
			// template name before CustomIDPhoto is opened.
			if (category.xmlName.compareTo("custom") == 0) {
				SharedData.selectedTemplateXMLName = "";
				try {
					Intent i = new Intent();
					i.setClass(getBaseContext(), CustomIDPhoto.class);
					startActivity(i);
				} catch (Exception e) {

					e.printStackTrace();
				}
			}else if (category.xmlName.compareTo("color") == 0 || category.xmlName.compareTo("sharpness") == 0){
			
				
			// The edit mode sent as the "DoEdit" extra is 1 for "color" and 2 for "sharpness"; for
			// example, tapping the Sharpen row starts ImageSelector with DoEdit set to 2.
			int editMode =1;
			if (category.xmlName.compareTo("sharpness") == 0) {
			editMode = 2;
				}
			Intent i = new Intent();
			i.setClass(Categories.this, ImageSelector.class);
			i.putExtra("DoEdit", editMode);
			startActivity(i);
			
			
			}else {
				// Every other entry (idphoto, collage, christmas, newyr) stores its xmlName in
				// SharedData before CreatePhoto is started, so the name is already set when that
				// activity is launched.
				SharedData.selectedTemplateXMLName = category.xmlName;
				try {
					Intent i = new Intent();
					i.setClass(getBaseContext(), CreatePhoto.class);
					startActivity(i);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
