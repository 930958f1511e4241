/*
 * Checks the home screen's wiring. Each of the first five buttons must start the expected activity
 * with the right extras, and the sixth must toggle the shared Wi-Fi flag. Launching with both
 * return flags set must clear them and reopen the picker.
 */
package com.calravio.bollecommon;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.calravio.bollecommon.imagepicker.ImageSelector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen reaches every job. */
public class MainTest extends AppTestBase {

	@Test
	public void homeButtonsOpenTheirScreens() throws Exception {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Main main = start(Main.class, launch);
		assertEquals(main, SharedData.main);
		ViewGroup buttons = (ViewGroup) main.findViewById(android.R.id.content);
		// The content frame's first child is the layout root, and its children are the buttons, so
		// the indexes below follow the layout's child order.
		buttons = (ViewGroup) buttons.getChildAt(0);
		// Categories appears twice: index 2 is the same screen opened with panorama set. The loop
		// also checks that only index 4 carries the TEST extra.
		Class<?>[] screens = { ImageSelector.class, Categories.class, Categories.class, wifiset.class, Preview.class };
		for (int i = 0; i < screens.length; i++) {
			buttons.getChildAt(i).performClick();
			Intent opened = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), opened.getComponent().getClassName());
			assertEquals(i == 2, opened.getBooleanExtra("panorama", false));
			assertEquals(i == 4, opened.hasExtra("TEST"));
		}
		ToggleButton wifi = (ToggleButton) buttons.getChildAt(5);
		wifi.performClick();
		assertTrue(SharedData.wifiEnabled);
		wifi.performClick();
		assertFalse(SharedData.wifiEnabled);
	}

	@Test
	public void backFromAPhotoReopensThePicker() throws Exception {
		SharedData.goBackToHome = true;
		SharedData.restartLastSelected = true;
		Main main = start(Main.class, new Intent());
		assertFalse(SharedData.goBackToHome);
		assertFalse(SharedData.restartLastSelected);
		assertEquals(ImageSelector.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
