/*
 * Lists the templates of the chosen set as rows named by the set name and a 1-based number, each
 * showing its template's thumb. A tap in the collage set records the row as collageType and opens
 * the picker for two to nine photos. A tap in any other set makes that template current, renders
 * it to the private JPEG and opens Preview.
 */
package com.calravio.bollecommon;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.calravio.bollecommon.imagepicker.ImageSelector;

import java.io.File;
import java.util.ArrayList;

/** Lists the templates of SharedData.selectedTemplateXMLName and starts the chosen one. */
public class CreatePhoto extends ListActivity {

	TemplateSet set;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A set that can't be read comes back empty, which leaves the list empty.
		set = TemplateSet.loadTemplateSet(this, SharedData.selectedTemplateXMLName);
		ArrayList<Category> rows = new ArrayList<Category>();
		for (int i = 0; i < set.templates.size(); i++)
			rows.add(new Category(SharedData.selectedTemplateXMLName + " " + (i + 1), "", set.templates.get(i).thumb));
		setListAdapter(new CategoryArrayAdapter(getApplicationContext(), R.layout.category_item, rows));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Later screens set goBackToHome, and each screen that finishes on resume unwinds the
		// stack back to Main, which clears the flag.
		if (SharedData.goBackToHome)
			finish();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent i = new Intent();
		if (SharedData.selectedTemplateXMLName.equals("collage")) {
			// The collage set holds the landscape template, then the portrait one.
			SharedData.collageType = position;
			i.setClass(this, ImageSelector.class);
			i.putExtra("collage", true);
			i.putExtra("minphotos", 2);
			i.putExtra("maxphotos", 9);
		} else {
			// The rows were built in set.templates order, so the position indexes the template
			// directly.
			SharedData.selectedTemplate = set.templates.get(position);
			renderTemplate(this);
			i.setClass(this, Preview.class);
			i.putExtra("CreatePhoto", true);
		}
		startActivity(i);
	}

	/**
	 * Renders SharedData.selectedTemplate at print size into the private file
	 * SharedData.defaultTemplateName: each layer's photo cut to the layer, then the overlay.
	 */
	static void renderTemplate(Context context) {
		TemplateSet.Template t = SharedData.selectedTemplate;
		// A landscape or square template prints at 1800x1200 and a portrait one at 1200x1800. For
		// a 600x400 template both scales are 3, so a layer topLeft of (50,40) lands at (150,120).
		int width = t.width >= t.height ? 1800 : 1200;
		int height = t.width >= t.height ? 1200 : 1800;
		float wScale = (float) width / t.width;
		float hScale = (float) height / t.height;
		Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(image);
		c.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		for (TemplateSet.Template.Layer l : t.layers) {
			// Layers with no chosen photo stay white.
			if (l.bitmapSource == null)
				continue;
			// Saving and restoring the canvas keeps each layer's rotation from turning the layers
			// drawn after it.
			c.save();
			c.rotate(l.angleDegrees, l.center.x * wScale, l.center.y * hScale);
			SharedData.drawBitmapToCanvas(c, Uri.fromFile(new File(l.bitmapSource)), (int) (l.topLeft.x * wScale),
					(int) (l.topLeft.y * hScale), (int) (l.width * wScale), (int) (l.height * hScale), paint, false, false);
			c.restore();
		}
		// Frees the photos that drawBitmapToCanvas cached during this render.
		SharedData.clearCache();
		// getIdentifier returns 0 when no raw resource has that name, so a missing overlay is
		// skipped like a null one.
		int id = t.overlay == null ? 0 : context.getResources().getIdentifier(t.overlay, "raw", context.getPackageName());
		if (id != 0) {
			Bitmap overlay = BitmapFactory.decodeStream(context.getResources().openRawResource(id));
			c.drawBitmap(overlay, null, new Rect(0, 0, width, height), paint);
			overlay.recycle();
		}
		try {
			// A failed save is only logged, and the bitmap is still recycled below.
			SharedData.saveBitmapAsJpeg(image, context.getFilesDir().getAbsolutePath() + "/" + SharedData.defaultTemplateName, SharedData.compressionRatio);
		} catch (Exception e) {
			e.printStackTrace();
		}
		image.recycle();
	}
}
