/*
 * Shows the help layout held in layout, which subclasses such as Helpchoose replace before
 * onCreate runs.
 */
package com.calravio.bollecommon;

import android.app.Activity;
import android.os.Bundle;

/** Preview's help screen for Wi-Fi printing. */
public class Helppreview extends Activity {

	int layout = R.layout.helppreviewphoto;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout);
	}
}
