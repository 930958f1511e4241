/*
 * Drives the template screens through Robolectric: choosing a category and then a template from
 * lists, and filling a card's layer with a picked and cropped photo. It also builds a three-photo
 * portrait collage and checks the template sets that TemplateSet loads. choose() clicks a list row
 * and hands back the screen it opens. Rendered prints are checked by size and by sampled pixel
 * colours.
 */
package com.calravio.bollecommon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.calravio.bollecommon.imagepicker.ImageSelector;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Categories, template sets and the screens that turn a template into a photo to print. */
public class TemplatesTest extends AppTestBase {

	/**
	 * Clicks the row at position in the screen's android.R.id.list and returns next(), which
	 * callers cast to the screen that click opens.
	 */
	Activity choose(Activity list, int position) {
		shadowOf(list.<ListView>findViewById(android.R.id.list)).performItemClick(position);
		return next();
	}

	@Test
	public void cardGetsThePhotoInTheTouchedLayerUnderItsOverlay() throws Exception {
		File blue = photo("a", "blue.jpg", 1500, 1000, Color.BLUE, 0);
		start(Main.class, new Intent());
		// Category row 2 opens the christmas templates, and template 0 opens Preview.
		Activity templates = choose(start(Categories.class, new Intent()), 2);
		assertEquals("christmas", SharedData.selectedTemplateXMLName);
		Preview preview = (Preview) choose(templates, 0);
		// The empty card is 1800 wide, with the overlay colour 0xFFC62828 at the corner and white
		// where the photo layer lies.
		Bitmap card = rendered();
		assertEquals(1800, card.getWidth());
		assertTrue(near(card.getPixel(10, 10), 0xFFC62828));
		assertTrue(near(card.getPixel(900, 600), Color.WHITE));
		// Touching the layer picks its photo, then CropPhoto puts it in.
		ImageView image = preview.findViewById(R.id.mainLayout);
		// The touch is at the view's centre, inside the layer; the picker it starts for a result
		// is answered with the blue photo's file Uri.
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, image.getWidth() / 2, image.getHeight() / 2, 0));
		ShadowActivity.IntentForResult pick = shadowOf(preview).getNextStartedActivityForResult();
		shadowOf(preview).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(blue)));
		settle();
		CropPhoto crop = (CropPhoto) next();
		crop.doneClick(null);
		card = rendered();
		// After the crop the centre is blue, the overlay corner is unchanged and x 200 stays
		// white, so the photo fills only the touched layer, under the overlay.
		assertTrue(near(card.getPixel(900, 600), Color.BLUE));
		assertTrue(near(card.getPixel(10, 10), 0xFFC62828));
		assertTrue(near(card.getPixel(200, 600), Color.WHITE));
		// doneClick in CropPhoto leads back to Preview.
		assertEquals(Preview.class, next().getClass());
	}

	@Test
	public void portraitCollageOfThreePhotosOpensInCollage() throws Exception {
		for (int i = 0; i < 3; i++)
			photo("a", i + ".jpg", 800, 600, Color.rgb(80 * i, 200, 0), 0);
		start(Main.class, new Intent());
		Activity templates = choose(start(Categories.class, new Intent()), 1);
		// Template 1 of category 1 opens the picker and sets collageType to 1.
		ImageSelector picker = (ImageSelector) choose(templates, 1);
		assertEquals(1, SharedData.collageType);
		// Albums load asynchronously, so idle() runs up to 100 times until imageCollection has a
		// bucket.
		for (int i = 0; i < 100 && ImageSelector.imageCollection.buckets.isEmpty(); i++)
			idle();
		GridView grid = open(picker, 0);
		for (int i = 0; i < 3; i++)
			shadowOf(grid).performItemClick(i);
		picker.findViewById(R.id.btnImageSelectionOK).performClick();
		Collage collage = (Collage) next();
		collage.doneClick(null);
		awaitStart(collage);
		Bitmap print = rendered();
		// The collage prints in portrait: 1200 wide and 1800 high.
		assertEquals(1200, print.getWidth());
		assertEquals(1800, print.getHeight());
	}

	@Test
	public void templateFilesHoldEnoughLayersWithTheirDefaults() throws Exception {
		String[] collages = { "collage_landscape_free", "collage_landscape_fixed", "collage_portrait_free", "collage_portrait_fixed" };
		for (String name : collages) {
			TemplateSet set = TemplateSet.loadTemplateSet(context, name);
			// Each collage set holds 8 templates, and template i has at least i + 2 layers, from 2
			// in the first to 9 in the eighth.
			assertEquals(name, 8, set.templates.size());
			for (int i = 0; i < 8; i++) {
				TemplateSet.Template t = set.templates.get(i);
				assertTrue(name, t.layers.size() >= i + 2);
				for (TemplateSet.Template.Layer l : t.layers) {
					// Every layer starts unscaled, and its corners agree with its centre and size:
					// topLeft.x = center.x - width / 2 and bottomRight.y = topLeft.y + height.
					assertEquals(1f, l.scale, 0f);
					assertEquals(l.center.x - l.width / 2, l.topLeft.x);
					assertEquals(l.topLeft.y + l.height, l.bottomRight.y);
					// Free sets tilt every layer and fixed sets none; fixed layers keep their
					// left, right and bottom edges within the template.
					assertEquals(name, name.endsWith("free"), l.angleDegrees != 0);
					if (name.endsWith("fixed"))
						assertTrue(l.topLeft.x >= 0 && l.bottomRight.x <= t.width && l.bottomRight.y <= t.height);
				}
			}
		}
		for (String name : new String[] { "idphoto", "christmas", "newyr" }) {
			TemplateSet set = TemplateSet.loadTemplateSet(context, name);
			assertTrue(set.templates.size() >= 2);
			for (TemplateSet.Template t : set.templates)
				assertTrue(t.thumb, context.getResources().getIdentifier(t.thumb, "raw", context.getPackageName()) != 0);
		}
		// An unknown set name loads as an empty template list rather than failing.
		assertTrue(TemplateSet.loadTemplateSet(context, "none").templates.isEmpty());
	}
}
