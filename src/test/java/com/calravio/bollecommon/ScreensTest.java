/*
 * Drives Preview, Edit, PanoramaPreview and Collage with generated solid-colour photos, choosing
 * layouts through popup windows and settling before each render. Pixels of the composed print are
 * sampled at cell centres, or the files a fake USB printer writes are read back. Every flow that
 * starts another screen is awaited before its output is inspected.
 */
package com.calravio.bollecommon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Preview, Edit, PanoramaPreview and Collage on real photos, checked in what they render. */
public class ScreensTest extends AppTestBase {

	static final int GRAY = 0xFF808080;

	/**
	 * Clicks a view inside the most recent popup window, then settles so the choice has taken
	 * effect before the next step.
	 */
	void popupClick(int id) {
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
		settle();
	}

	@Test
	public void previewLaysOutCellsAndReplacesATouchedOne() throws Exception {
		File red = photo("a", "red.jpg", 1500, 1000, Color.RED, 0);
		File blue = photo("a", "blue.jpg", 1500, 1000, Color.BLUE, 0);
		Preview preview = start(Preview.class, new Intent().putExtra("URI", Uri.fromFile(red).toString()));
		preview.findViewById(R.id.button_partition).performClick();
		popupClick(R.id.partition_4up);
		// Touching the top-right cell picks the photo for it.
		ImageView image = preview.findViewById(R.id.mainLayout);
		// w*3/4 and h/4 land at the centre of the top-right quarter of the view.
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, image.getWidth() * 3 / 4, image.getHeight() / 4, 0));
		// The touch asks for a photo with GetResult set, and the result is fed back as if the
		// picker had returned the blue file.
		ShadowActivity.IntentForResult pick = shadowOf(preview).getNextStartedActivityForResult();
		assertTrue(pick.intent.getBooleanExtra("GetResult", false));
		shadowOf(preview).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(blue)));
		settle();
		preview.findViewById(R.id.button_share).performClick();
		idle();
		Bitmap print = rendered();
		// On an 1800-wide print, 4-up cells are 900x600 with centres (450, 300), (1350, 300),
		// (450, 900) and (1350, 900). Only the touched top-right cell may be blue.
		assertEquals(1800, print.getWidth());
		assertTrue(near(print.getPixel(450, 300), Color.RED));
		assertTrue(near(print.getPixel(1350, 300), Color.BLUE));
		assertTrue(near(print.getPixel(450, 900), Color.RED));
		assertTrue(near(print.getPixel(1350, 900), Color.RED));
		// In 10-up the same slot is the third cell of the left column.
		preview.findViewById(R.id.button_partition).performClick();
		popupClick(R.id.partition_10up);
		preview.findViewById(R.id.button_share).performClick();
		idle();
		print = rendered();
		// Left-column centres at y = 150 and 750 imply cells 300 tall, so y = 750 falls in the
		// third cell.
		assertTrue(near(print.getPixel(225, 750), Color.BLUE));
		assertTrue(near(print.getPixel(225, 150), Color.RED));
		assertTrue(near(print.getPixel(900, 300), Color.RED));
		assertTrue(near(print.getPixel(1575, 1050), Color.RED));
	}

	/** Draws the screen as the display does on its next frame. */
	static void draw(Activity a) {
		// Drawing the whole decor view onto a fresh bitmap of its size makes every view draw at
		// once, and any exception while drawing fails the test.
		View screen = a.getWindow().getDecorView();
		screen.draw(new android.graphics.Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void previewStaysDrawableWhileItRendersAgainAndLeavingMidPrintIsSafe() throws Exception {
		File red = photo("a", "red.jpg", 2000, 1300, Color.RED, 0);
		Preview preview = start(Preview.class, new Intent().putExtra("URI", Uri.fromFile(red).toString()));
		preview.findViewById(R.id.button_partition).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.partition_4up).performClick();
		// The pause lets the 4-up re-render get under way, so the draw below overlaps it.
		Thread.sleep(300);
		draw(preview);
		settle();
		preview.findViewById(R.id.button_share).performClick();
		draw(preview);
		idle();
		// The user leaves while the print data is being prepared: the print is dropped.
		preview = start(Preview.class, new Intent().putExtra("URI", Uri.fromFile(red).toString()));
		preview.findViewById(R.id.button_print).performClick();
		// The last entry of started drives this Preview, and pausing it leaves the screen while
		// the print data is still being built.
		started.get(started.size() - 1).pause();
		settle();
		// The dropped job leaves the screen with no connection and no status dialog title behind.
		assertEquals(null, preview.conn);
		assertEquals(null, Connection.alertTitleView);
	}

	@Test
	public void onlyAComposedPhotoIsSavedToExternalStorage() throws Exception {
		File red = photo("a", "red.jpg", 1500, 1000, Color.RED, 0);
		Preview plain = start(Preview.class, new Intent().putExtra("URI", Uri.fromFile(red).toString()));
		assertEquals(View.GONE, plain.findViewById(R.id.button_save).getVisibility());
		assertEquals(View.GONE, plain.findViewById(R.id.label_save).getVisibility());
		Edit edit = start(Edit.class, new Intent().putExtra("URI", Uri.fromFile(red).toString()).putExtra("EditMode", 1));
		edit.doneClick(null);
		awaitStart(edit);
		Preview preview = (Preview) next();
		assertEquals(View.VISIBLE, preview.findViewById(R.id.button_save).getVisibility());
		preview.findViewById(R.id.button_save).performClick();
		// Saving must write exactly one file into the app's folder on external storage, with the
		// same bytes as the composed template in the files directory.
		File[] saved = new File(Environment.getExternalStorageDirectory(), SharedData.appName).listFiles();
		assertEquals(1, saved.length);
		assertArrayEquals(Files.readAllBytes(new File(context.getFilesDir(), SharedData.defaultTemplateName).toPath()),
				Files.readAllBytes(saved[0].toPath()));
		assertEquals(context.getString(R.string.saved), ((TextView) preview.findViewById(R.id.label_save)).getText().toString());
	}

	@Test
	public void sharedViewedAndTestPhotosOpenInPreview() throws Exception {
		Uri green = Uri.fromFile(photo("a", "green.jpg", 1200, 1800, Color.GREEN, 0));
		Intent[] intents = { new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, green),
				new Intent(Intent.ACTION_VIEW, green) };
		for (Intent intent : intents) {
			Preview preview = start(Preview.class, intent);
			preview.findViewById(R.id.button_share).performClick();
			idle();
			Bitmap print = rendered();
			// The portrait photo renders 1200 wide, not the 1800 of the landscape photos in the
			// other tests.
			assertEquals(1200, print.getWidth());
			assertTrue(near(print.getPixel(600, 900), Color.GREEN));
		}
		// The test print sends the shipped test image.
		Preview preview = start(Preview.class, new Intent().putExtra("TEST", "TEST"));
		Thread t = usbPrinter();
		preview.findViewById(R.id.button_print).performClick();
		await(t);
		Bitmap printed = BitmapFactory.decodeFile(new File(printer.out, "print-1.jpg").getPath());
		assertEquals(1800, printed.getWidth());
		assertTrue(near(printed.getPixel(900, 600), 0xFF1E88E5));
	}

	@Test
	public void helpScreensOpen() throws Exception {
		SharedData.wifiEnabled = true;
		Preview preview = start(Preview.class, new Intent().putExtra("URI", Uri.fromFile(photo("a", "r.jpg", 1500, 1000, Color.RED, 0)).toString()));
		View help = preview.findViewById(R.id.helpPreview);
		assertEquals(View.VISIBLE, help.getVisibility());
		help.performClick();
		assertEquals(Helppreview.class, next().getClass());
	}

	@Test
	public void editAppliesColoursToThePrintedPhoto() throws Exception {
		File gray = photo("a", "gray.jpg", 1200, 800, GRAY, 0);
		Edit edit = start(Edit.class, new Intent().putExtra("URI", Uri.fromFile(gray).toString()).putExtra("EditMode", 1));
		((SeekBar) edit.findViewById(R.id.seekBar1)).setProgress(100);
		// Progress 100 on the first slider must read +100% and lift the red channel of a 0x80 gray
		// past 0xC0 in the print.
		assertEquals("+100%", ((TextView) edit.findViewById(R.id.progress1)).getText().toString());
		edit.doneClick(null);
		awaitStart(edit);
		Bitmap print = rendered();
		assertEquals(1800, print.getWidth());
		assertTrue(Color.red(print.getPixel(900, 600)) > 0xC0);
		Intent preview = shadowOf(edit).getNextStartedActivity();
		assertTrue(preview.getBooleanExtra("CreatePhoto", false));
	}

	@Test
	public void sharpenRaisesTheEdge() throws Exception {
		// The photo has two colours, and the checks below expect their boundary near x = 900 in
		// the 1800-wide print.
		File edge = photo("a", "edge.jpg", 1200, 800, Color.BLACK, GRAY, 0);
		Edit edit = start(Edit.class, new Intent().putExtra("URI", Uri.fromFile(edge).toString()).putExtra("EditMode", 2));
		((SeekBar) edit.findViewById(R.id.seekBar2)).setProgress(100);
		edit.doneClick(null);
		awaitStart(edit);
		Bitmap print = rendered();
		// Sharpening must push some pixel among the 20 around the edge above 0xC0, while gray far
		// from the edge stays gray.
		int brightest = 0;
		for (int x = 890; x < 910; x++)
			brightest = Math.max(brightest, Color.red(print.getPixel(x, 600)));
		assertTrue("edge " + brightest, brightest > 0xC0);
		assertTrue(near(print.getPixel(1400, 600), GRAY));
	}

	@Test
	public void panoramaPrintsThreePagesOrOne() throws Exception {
		File pano = photo("a", "pano.jpg", 4000, 1000, Color.RED, Color.BLUE, 0);
		PanoramaPreview screen = start(PanoramaPreview.class, new Intent().putExtra("URI", Uri.fromFile(pano).toString()));
		Thread t = usbPrinter();
		screen.printClick(null);
		await(t);
		// One 4000x1000 panorama must yield three 1800x1200 pages, all filed under job 1 as page1
		// to page3.
		for (int page = 1; page <= 3; page++) {
			Bitmap b = BitmapFactory.decodeFile(new File(printer.out, "print-1-page" + page + ".jpg").getPath());
			assertEquals(1800, b.getWidth());
			assertEquals(1200, b.getHeight());
		}
		// The pages go right to left: the first shows the panorama's right end, the last its left end.
		assertTrue(near(BitmapFactory.decodeFile(new File(printer.out, "print-1-page1.jpg").getPath()).getPixel(900, 600), Color.BLUE));
		assertTrue(near(BitmapFactory.decodeFile(new File(printer.out, "print-1-page3.jpg").getPath()).getPixel(900, 600), Color.RED));
		closeDialog();
		screen.findViewById(R.id.button_panoramatypes).performClick();
		// 1-up makes the second job a single print-2.jpg with no page files.
		popupClick(R.id.partition_1up);
		t = usbPrinter();
		screen.printClick(null);
		await(t);
		assertTrue(new File(printer.out, "print-2.jpg").exists());
		assertTrue(!new File(printer.out, "print-2-page2.jpg").exists());
		closeDialog();
	}

	@Test
	public void collageFixedLayoutWithBackground() throws Exception {
		int[] colors = { Color.GREEN, Color.BLUE, Color.YELLOW };
		// Collage takes its photos from the shared list in this order; collage type 0 is set
		// before it starts.
		for (int i = 0; i < colors.length; i++)
			SharedData.imagesToPrint.add(photo("a", i + ".jpg", 1200, 800, colors[i], 0).getPath());
		SharedData.collageType = 0;
		Collage collage = start(Collage.class, new Intent());
		// Options are looked up by plain numeric ids. findViewById returns the first view in the
		// tree holding that id at the moment of the call.
		collage.findViewById(2).performClick();
		settle();
		collage.tabButtonClick(collage.findViewById(R.id.buttonBG));
		collage.findViewById(1).performClick();
		settle();
		collage.doneClick(null);
		awaitStart(collage);
		Bitmap print = rendered();
		assertEquals(1800, print.getWidth());
		assertTrue(near(print.getPixel(455, 305), Color.GREEN));
		assertTrue(near(print.getPixel(1345, 305), Color.BLUE));
		assertTrue(near(print.getPixel(900, 895), Color.YELLOW));
		assertTrue(near(print.getPixel(5, 5), 0xFFE53935));
	}

	@Test
	public void collageFreeLayoutMovesAPhotoUnderAFrame() throws Exception {
		SharedData.imagesToPrint.add(photo("a", "green.jpg", 1200, 800, Color.GREEN, 0).getPath());
		SharedData.imagesToPrint.add(photo("a", "blue.jpg", 1200, 800, Color.BLUE, 0).getPath());
		SharedData.collageType = 0;
		Collage collage = start(Collage.class, new Intent());
		ImageView view = collage.findViewById(R.id.imageView1);
		// scale converts template units, 1800 across, into pixels of the shown bitmap. With a
		// 900-wide bitmap it is 0.5, so (465, 600) is touched at (232.5, 300).
		float scale = ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap().getWidth() / 1800f;
		// The green photo's layer is centred at (465, 600) in template units; it is dragged 100 pixels right.
		float x = 465 * scale, y = 600 * scale;
		// Down, move and up on one line give a drag of 100 view pixels, which is 100 / scale
		// template units: 200 when scale is 0.5.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + 100, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + 100, y, 0));
		collage.tabButtonClick(collage.findViewById(R.id.buttonFrames));
		collage.findViewById(2).performClick();
		settle();
		collage.doneClick(null);
		awaitStart(collage);
		Bitmap print = rendered();
		// Picked, the green photo is drawn on top; moved, it reaches past its old right edge at 1194.
		assertTrue(near(print.getPixel((int) (465 + 100 / scale), 600), Color.GREEN));
		assertTrue(near(print.getPixel(1350, 600), Color.GREEN));
		assertTrue(near(print.getPixel(900, 5), 0xFFFB8C00));
	}
}
