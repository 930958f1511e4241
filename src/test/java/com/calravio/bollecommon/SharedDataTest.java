/*
 * Checks the image work in SharedData and BitmapSizeHelper on photos written for each test. It
 * covers scaling a photo to cover a print size, with and without a centre crop, and turning it by
 * its EXIF orientation. It also draws a photo into one rectangle of a canvas at both quality
 * settings, then shrinks, crops and JPEG-encodes a print. Pixels are sampled and compared with
 * near(), not checked for exact equality.
 */
package com.calravio.bollecommon;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The image work that every screen rests on, on photos the test writes. */
public class SharedDataTest extends AppTestBase {

	@Test
	public void photosCoverTheSizeAndCropToIt() throws Exception {
		Uri wide = Uri.fromFile(photo("a", "wide.jpg", 4000, 1000, Color.RED, Color.BLUE, 0));
		// Covering keeps the aspect and scales by the larger ratio: max(1800/4000, 1200/1000) =
		// 1.2, so 4000x1000 becomes 4800x1200.
		Bitmap cover = SharedData.getScaledAndRotatedBitmap(wide, 1800, 1200);
		assertEquals(4800, cover.getWidth());
		assertEquals(1200, cover.getHeight());
		// With the crop flag the 4800x1200 cover is cut to 1800x1200 around its centre, keeping x
		// 1500 to 3300, so the seam at 2400 lands at 900.
		Bitmap crop = SharedData.getScaledAndRotatedBitmap(wide, 1800, 1200, true);
		assertEquals(1800, crop.getWidth());
		assertEquals(1200, crop.getHeight());
		// The centre is kept: the seam between the halves is in the middle.
		assertTrue(near(crop.getPixel(800, 600), Color.RED));
		assertTrue(near(crop.getPixel(1000, 600), Color.BLUE));
	}

	@Test
	public void exifOrientationTurnsThePhoto() throws Exception {
		// EXIF orientation 6 is a quarter turn clockwise, so the stored 1000x3000 shows as
		// 3000x1000 and is not portrait; the same size with orientation 0 stays portrait.
		File turned = photo("a", "turned.jpg", 1000, 3000, Color.RED, Color.BLUE, 6);
		File tall = photo("a", "tall.jpg", 1000, 3000, Color.RED, 0);
		assertFalse(SharedData.isPortraitImage(turned.getPath()));
		assertTrue(SharedData.isPortraitImage(tall.getPath()));
		assertFalse(SharedData.isPortraitImage(photo("a", "wide.jpg", 4000, 1000, Color.RED, 0).getPath()));
		// Turned a quarter clockwise, the photo's left half is on top.
		Bitmap b = SharedData.getScaledAndRotatedBitmap(Uri.fromFile(turned), 1800, 1200, true);
		// Turned to 3000x1000, the cover scale is max(1800/3000, 1200/1000) = 1.2, giving
		// 3600x1200 before the centre crop to 1800x1200.
		assertEquals(1800, b.getWidth());
		assertEquals(1200, b.getHeight());
		assertTrue(near(b.getPixel(900, 100), Color.RED));
		assertTrue(near(b.getPixel(900, 1100), Color.BLUE));
	}

	@Test
	public void drawingFillsOnlyTheRectangle() throws Exception {
		Uri green = Uri.fromFile(photo("a", "green.jpg", 1000, 3000, Color.GREEN, 0));
		for (boolean lowQuality : new boolean[] { false, true }) {
			Bitmap page = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(page);
			c.drawColor(Color.WHITE);
			// The cache is cleared before and after each draw, so each quality pass, and later
			// tests, start from an empty SharedData cache.
			SharedData.clearCache();
			SharedData.drawBitmapToCanvas(c, green, 100, 50, 200, 100, new Paint(), false, lowQuality);
			SharedData.clearCache();
			// The rectangle spans x 100 to 300 and y 50 to 150: the tall photo must reach both
			// inner corners, while pixels one step past the left and bottom edges stay white.
			assertTrue(near(page.getPixel(101, 51), Color.GREEN));
			assertTrue(near(page.getPixel(298, 148), Color.GREEN));
			assertTrue(near(page.getPixel(99, 100), Color.WHITE));
			assertTrue(near(page.getPixel(200, 151), Color.WHITE));
		}
	}

	@Test
	public void printBitmapsAndJpegBytes() throws Exception {
		File big = photo("a", "big.jpg", 4000, 3000, Color.YELLOW, 0);
		Bitmap shrunk = BitmapSizeHelper.ShrinkBitmap(big.getPath(), 1800, 1200);
		// 2000x1500 is half the source; halving again would give 1000x750, below the 1800x1200
		// asked for.
		assertEquals(2000, shrunk.getWidth());
		assertEquals(1500, shrunk.getHeight());
		// CROP brings the 2000x1500 exactly to 1800x1200.
		Bitmap print = BitmapSizeHelper.createScaledBitmap(shrunk, 1800, 1200, BitmapSizeHelper.ScalingLogic.CROP);
		assertEquals(1800, print.getWidth());
		assertEquals(1200, print.getHeight());
		// Decoding the bytes back checks that they form a JPEG of the same width with the colour
		// kept at the centre.
		byte[] jpeg = SharedData.getJpegBytes(print);
		Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(1800, decoded.getWidth());
		assertTrue(near(decoded.getPixel(900, 600), Color.YELLOW));
	}
}
