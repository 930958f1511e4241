package com.calravio.bollecommon;

import android.app.Activity;

/** Categories opens it only for a category named "custom", which no category is. */
public class CustomIDPhoto extends Activity {
}
