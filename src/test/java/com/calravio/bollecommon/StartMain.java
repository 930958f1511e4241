package com.calravio.bollecommon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

import media.MediaStoreStandIn;

/**
 * The start: does the host's part (USB debugging on, the gallery over -Dphotos=DIR), launches the
 * app's launcher intent and writes the home screen to target/home.png.
 * Run: mvn -q test -Dtest=StartMain [-Dphotos=DIR]
 */
public class StartMain extends AppTestBase {

	@Test
	public void start() throws Exception {
		MediaStoreStandIn.ROOT = new File(System.getProperty("photos", "photos")).getAbsoluteFile();
		System.out.println("Gallery: " + MediaStoreStandIn.ROOT);
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity home = start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
		View screen = home.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File png = new File("target/home.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(png);
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Home screen: " + png);
	}
}
