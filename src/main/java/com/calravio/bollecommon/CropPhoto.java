/*
 * Shows the chosen photo turned by its EXIF orientation and cut to the layer's aspect ratio,
 * nearly the screen's width. Done stores the photo's path in the layer, renders the template again
 * and opens Preview.
 */
package com.calravio.bollecommon;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/** Shows the photo chosen for layer SharedData.layerToApplyCroppedImage cut to the layer's shape. */
public class CropPhoto extends Activity {

	Uri uri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_photo);
		uri = Uri.parse(getIntent().getStringExtra("URI"));
		TemplateSet.Template.Layer l = SharedData.selectedTemplate.layers.get(SharedData.layerToApplyCroppedImage);
		// For a 300x200 layer on a 720 px display, the photo shows at 700x466, with integer
		// division.
		int width = getWindowManager().getDefaultDisplay().getWidth() - 20;
		((ImageView) findViewById(R.id.imageView1)).setImageBitmap(
				SharedData.getScaledAndRotatedBitmap(uri, width, width * l.height / l.width, true));
	}

	public void doneClick(View view) {
		// renderTemplate reopens this path as a file Uri.
		SharedData.selectedTemplate.layers.get(SharedData.layerToApplyCroppedImage).bitmapSource = uri.getPath();
		CreatePhoto.renderTemplate(this);
		startActivity(new Intent(this, Preview.class).putExtra("CreatePhoto", true));
		// Finishing here means leaving Preview skips this screen.
		finish();
	}
}
