package com.calravio.bollecommon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calravio.bollecommon.imagepicker.Image;
import com.calravio.bollecommon.imagepicker.ImageSelector;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import media.MediaStoreStandIn;
import printer.PrinterStandIn;

import static org.robolectric.Shadows.shadowOf;

/** What the phone's owner and host do for every test: USB debugging on, storage mounted, a gallery, the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {

	protected Context context;
	protected PrinterStandIn printer = new PrinterStandIn();

	/** Runs the printer's side of one job on its own thread, connecting as the USB link does. */
	protected Thread usbPrinter() {
		return usbPrinter(1);
	}

	/** The printer links again after a link the app dropped, until it has done the jobs or 20 s are up. */
	protected Thread usbPrinter(int jobs) {
		printer.out = new File(context.getCacheDir(), "printer");
		int target = printer.jobs + jobs;
		long end = System.currentTimeMillis() + 20000;
		Thread t = new Thread(() -> {
			try {
				while (printer.jobs < target && System.currentTimeMillis() < end) {
					java.net.Socket link = printer.connectUsb(end - System.currentTimeMillis());
					if (link != null)
						printer.serve(link);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		return t;
	}

	protected void await(Thread t) throws Exception {
		for (int i = 0; i < 150 && t.isAlive(); i++) {
			t.join(50);
			idle();
		}
		idle();
	}

	protected String title() {
		return Connection.alertTitleView.getText().toString();
	}

	/** The user closes the print dialog with its button, which ends the printer link. */
	protected void closeDialog() {
		((View) Connection.alertTitleView.getParent()).findViewById(R.id.connection_cancel_button).performClick();
		idle();
	}


	protected File photos;

	protected ImageSelector picker(Intent intent) {
		start(Main.class, new Intent());
		return albums(start(ImageSelector.class, intent));
	}

	/** Waits until the picker lists its albums. */
	protected ImageSelector albums(ImageSelector picker) {
		ListView albums = picker.findViewById(R.id.imageBucketList);
		for (int i = 0; i < 100 && albums.getVisibility() != View.VISIBLE; i++)
			idle();
		return picker;
	}

	protected String row(ImageSelector picker, int position) {
		ListView albums = picker.findViewById(R.id.imageBucketList);
		View row = albums.getAdapter().getView(position, null, albums);
		return ((TextView) row.findViewById(R.id.category_name)).getText().toString();
	}

	/** Opens an album and waits until the grid shows its first thumbnail. */
	protected GridView open(ImageSelector picker, int album) {
		shadowOf((ListView) picker.findViewById(R.id.imageBucketList)).performItemClick(album);
		GridView grid = picker.findViewById(R.id.gridview);
		Image first = ImageSelector.imageCollection.buckets.get(album).images.get(0);
		for (int i = 0; i < 100 && (first.thumbView == null || first.thumbView.getDrawable() == null); i++)
			idle();
		return grid;
	}


	@Before
	public void setUpHost() throws Exception {
		context = RuntimeEnvironment.getApplication();
		Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		photos = new File(context.getCacheDir(), "photos");
		MediaStoreStandIn.ROOT = photos;
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		SharedData.imagesToPrint.clear();
		SharedData.goBackToHome = false;
		SharedData.wifiEnabled = false;
	}

	protected File photo(String album, String name, int width, int height, int color, int orientation) throws Exception {
		return photo(album, name, width, height, color, color, orientation);
	}

	/** Writes a JPEG, its left half one colour and its right half another, with an EXIF orientation when it is not 0. */
	protected File photo(String album, String name, int width, int height, int left, int right, int orientation) throws Exception {
		File f = new File(photos, album + "/" + name);
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(left);
		c.clipRect(width / 2, 0, width, height);
		c.drawColor(right);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		if (orientation != 0) {
			ExifInterface exif = new ExifInterface(f.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
			exif.saveAttributes();
		}
		return f;
	}

	protected List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		started.add(c);
		settle();
		return c.get();
	}

	/** Opens the activity that the last one started, as Android would. */
	protected Activity next() {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		try {
			return start(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Pauses and destroys the screens, which closes their printer links and frees the ports. */
	@After
	public void closeScreens() {
		if (Connection.alertTitleView != null) {
			closeDialog();
			Connection.alertTitleView = null;
		}
		for (ActivityController<?> c : started) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
			}
		}
		idle();
	}

	/** Lets worker threads finish and runs what they posted to the UI thread. */
	protected void idle() {
		for (int i = 0; i < 10; i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
			ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
	}

	/** Waits while a screen's progress dialog shows: its work runs on a thread and ends on the UI thread. */
	protected void settle() {
		idle();
		for (int i = 0; i < 150; i++) {
			android.app.Dialog d = ShadowDialog.getLatestDialog();
			if (!(d instanceof android.app.ProgressDialog) || !d.isShowing())
				return;
			idle();
		}
	}

	/** Waits until the screen starts the next one, as its finished work does. */
	protected void awaitStart(Activity a) {
		for (int i = 0; i < 150 && shadowOf(a).peekNextStartedActivity() == null; i++)
			idle();
	}

	/** The photo that the last render left in the private file SharedData.defaultTemplateName. */
	protected Bitmap rendered() {
		return android.graphics.BitmapFactory.decodeFile(new File(context.getFilesDir(), SharedData.defaultTemplateName).getPath());
	}

	protected static boolean near(int pixel, int color) {
		return Math.abs(Color.red(pixel) - Color.red(color)) < 40 && Math.abs(Color.green(pixel) - Color.green(color)) < 40
				&& Math.abs(Color.blue(pixel) - Color.blue(color)) < 40;
	}
}
