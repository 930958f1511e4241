/*
 * The home screen's buttons open the picker, the template or panorama categories, Wi-Fi settings
 * and a test print. The screen registers itself as SharedData.main, and each resume clears
 * goBackToHome, which ends the unwinding of screens that finish on that flag.
 */
package com.calravio.bollecommon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

import com.calravio.bollecommon.imagepicker.ImageSelector;

/** The home screen: every job of the app starts here. */
public class Main extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedData.main = this;
		setContentView(R.layout.main);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedData.goBackToHome = false;
		// The flag is cleared first so that only one resume reopens the picker.
		if (SharedData.restartLastSelected) {
			SharedData.restartLastSelected = false;
			choosePhotoClick(null);
		}
	}

	public void choosePhotoClick(View view) {
		startActivity(new Intent(this, ImageSelector.class));
	}

	public void createPhotoClick(View view) {
		startActivity(new Intent(this, Categories.class));
	}

	public void panoramaClick(View view) {
		startActivity(new Intent(this, Categories.class).putExtra("panorama", true));
	}

	public void wifiSettingsClick(View view) {
		startActivity(new Intent(this, wifiset.class));
	}

	public void testPrintClick(View view) {
		startActivity(new Intent(this, Preview.class).putExtra("TEST", "TEST"));
	}

	public void wifiPrintingClick(View view) {
		// The handler must be bound to a ToggleButton, and it stores the button's checked state
		// for other screens.
		SharedData.wifiEnabled = ((ToggleButton) view).isChecked();
	}
}
