/*
 * Exercises ImageSelector over photos written into folders for each test. It checks the album list
 * with its counts, an album's grid with its thumbnails, and single picks that open Preview or
 * PanoramaPreview. It also covers multi-selection, capped at ten, whose OK sends the chosen photos
 * to a USB printer run in a thread. File times are set by hand because the expected order of
 * albums and grid cells follows them, newest first.
 */
package com.calravio.bollecommon.imagepicker;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calravio.bollecommon.AppTestBase;
import com.calravio.bollecommon.Main;
import com.calravio.bollecommon.PanoramaPreview;
import com.calravio.bollecommon.Preview;
import com.calravio.bollecommon.R;
import com.calravio.bollecommon.SharedData;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo picker over the gallery stand-in: albums, the grid, single and multi-selection. */
public class PickerTest extends AppTestBase {

	@After
	public void stopLoaders() {
		// bucketImageLoader is static, so a thumbnail load still running is cancelled before the
		// next test.
		if (ImageSelector.bucketImageLoader != null)
			ImageSelector.bucketImageLoader.cancel(true);
	}

	@Test
	public void pickingAPhotoFromAnAlbumOpensPreview() throws Exception {
		File older = photo("Holiday", "beach.jpg", 800, 600, Color.BLUE, 0);
		File newer = photo("Holiday", "sea.jpg", 800, 600, Color.CYAN, 0);
		File cat = photo("Pets", "cat.jpg", 600, 800, Color.GRAY, 6);
		// These times make cat.jpg the newest, so Pets lists above Holiday, and make sea.jpg the
		// newer Holiday photo, so it is the first cell.
		older.setLastModified(1000000000000L);
		newer.setLastModified(1100000000000L);
		cat.setLastModified(1200000000000L);
		ImageSelector picker = picker(new Intent());
		assertEquals("Pets (1)", row(picker, 0));
		assertEquals("Holiday (2)", row(picker, 1));
		GridView grid = open(picker, 1);
		Image first = ImageSelector.imageCollection.buckets.get(1).images.get(0);
		assertEquals(newer.getAbsolutePath(), first.path);
		// Opening the album has loaded the first cell's thumbnail into its view.
		assertNotNull(first.thumbView.getDrawable());
		// Cell 1 is the older beach.jpg; a single pick starts Preview with its file Uri as the URI
		// extra.
		shadowOf(grid).performItemClick(1);
		Intent preview = shadowOf(picker).getNextStartedActivity();
		assertEquals(Preview.class.getName(), preview.getComponent().getClassName());
		assertEquals(Uri.fromFile(older).toString(), preview.getStringExtra("URI"));
	}

	@Test
	public void multiSelectionCountsToItsLimitAndPrintsTheSelection() throws Exception {
		for (int i = 0; i < 11; i++)
			photo("Many", i + ".jpg", i == 0 ? 600 : 800, i == 0 ? 800 : 600, Color.rgb(20 * i, 100, 100), 0)
					.setLastModified(1200000000000L - i * 1000);
		ImageSelector picker = picker(new Intent());
		GridView grid = open(picker, 0);
		picker.findViewById(R.id.btnImageSelectionMode).performClick();
		for (int i = 0; i < 11; i++)
			shadowOf(grid).performItemClick(i);
		TextView count = picker.findViewById(R.id.txtSelectedCount);
		// The eleventh click goes past the limit, so the count stays at 10/10 and a toast names
		// the limit.
		assertEquals("10/10", count.getText().toString());
		assertEquals("You can select up to 10 photos", ShadowToast.getTextOfLatestToast());
		// Clicking cells 2 to 9 again unselects eight of the ten, leaving cells 0 and 1.
		for (int i = 2; i < 10; i++)
			shadowOf(grid).performItemClick(i);
		assertEquals("2/10", count.getText().toString());
		Thread t = usbPrinter(2);
		picker.findViewById(R.id.btnImageSelectionOK).performClick();
		await(t);
		assertEquals(2, SharedData.imagesToPrint.size());
		// Each photo prints in its own orientation: portrait photo 0 as print-1, 1200 wide, and
		// landscape photo 1 as print-2, 1800 wide.
		assertEquals(1200, BitmapFactory.decodeFile(new File(printer.out, "print-1.jpg").getPath()).getWidth());
		assertEquals(1800, BitmapFactory.decodeFile(new File(printer.out, "print-2.jpg").getPath()).getWidth());
		assertEquals(context.getString(R.string.success), title());
		closeDialog();
	}

	@Test
	public void okWithNothingSelectedKeepsTheGridAndAMissingPhotoStopsNoRun() throws Exception {
		// The newer photo prints first; it is deleted once selected.
		File gone = photo("Two", "a.jpg", 800, 600, Color.RED, 0);
		gone.setLastModified(1200000000000L);
		photo("Two", "b.jpg", 800, 600, Color.BLUE, 0).setLastModified(1100000000000L);
		ImageSelector picker = picker(new Intent());
		GridView grid = open(picker, 0);
		picker.findViewById(R.id.btnImageSelectionMode).performClick();
		// OK with nothing selected leaves the album's grid showing.
		picker.findViewById(R.id.btnImageSelectionOK).performClick();
		assertEquals(View.VISIBLE, picker.findViewById(R.id.bucketImages).getVisibility());
		idle();
		shadowOf(grid).performItemClick(0);
		shadowOf(grid).performItemClick(1);
		// a.jpg is deleted after it is selected but before OK; the run still goes on to the dialog
		// asking to connect the device.
		gone.delete();
		picker.findViewById(R.id.btnImageSelectionOK).performClick();
		idle();
		assertEquals(context.getString(R.string.connect_the_device), title());
	}

	@Test
	public void anAlbumLeftWhileItsThumbnailsLoadFreesItsOwn() throws Exception {
		for (int i = 0; i < 12; i++)
			photo("Big", i + ".jpg", 1600, 1200, Color.BLUE, 0).setLastModified(1200000000000L - i * 1000);
		photo("Small", "one.jpg", 800, 600, Color.RED, 0).setLastModified(1000000000000L);
		ImageSelector picker = picker(new Intent());
		java.util.List<Image> big = ImageSelector.imageCollection.buckets.get(0).images;
		// The grid reports its twelve visible cells, as its scroll callback does once it is drawn.
		ImageSelector.gridEndLocation = 12;
		shadowOf((ListView) picker.findViewById(R.id.imageBucketList)).performItemClick(0);
		// Waits up to 500 x 5 ms = 2.5 s for the second thumbnail, so the album is left while its
		// loading is under way.
		for (int i = 0; i < 500 && big.get(1).thumb == null; i++)
			Thread.sleep(5);
		picker.onBackPressed();
		// Going back and opening Small must free Big's thumbnails; idle() runs up to 100 times
		// while that is pending.
		open(picker, 1);
		for (int i = 0; i < 100 && big.get(1).thumb != null; i++)
			idle();
		assertEquals(null, big.get(1).thumb);
	}

	@Test
	public void panoramaMenuPicksAmongPanoramasOnly() throws Exception {
		// 4000x1800 is over twice as wide as it is high, 3000x2000 only 1.5 times; only the first
		// is expected in the panorama album.
		File pano = photo("Trip", "pano.jpg", 4000, 1800, Color.RED, 0);
		photo("Trip", "wide.jpg", 3000, 2000, Color.RED, 0);
		Main main = start(Main.class, new Intent());
		ViewGroup buttons = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		// The third button on Main opens a menu whose rows 1 and 2 must each show an icon bitmap.
		buttons.getChildAt(2).performClick();
		ListView menu = next().findViewById(android.R.id.list);
		for (int row = 1; row <= 2; row++)
			assertNotNull(((BitmapDrawable) ((ImageView) menu.getAdapter().getView(row, null, menu).findViewById(R.id.category_icon))
					.getDrawable()).getBitmap());
		// Row 1 opens the picker limited to panoramas: Trip counts one photo, and picking it
		// starts PanoramaPreview with that photo's Uri.
		shadowOf(menu).performItemClick(1);
		ImageSelector picker = albums((ImageSelector) next());
		assertEquals("Trip (1)", row(picker, 0));
		shadowOf(open(picker, 0)).performItemClick(0);
		Intent next = shadowOf(picker).getNextStartedActivity();
		assertEquals(PanoramaPreview.class.getName(), next.getComponent().getClassName());
		assertEquals(Uri.fromFile(pano).toString(), next.getStringExtra("URI"));
	}
}
