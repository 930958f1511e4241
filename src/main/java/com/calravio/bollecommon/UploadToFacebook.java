package com.calravio.bollecommon;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Hands the photo and its message to the Facebook app on the phone, which signs in and uploads.
 * The photo goes as a copy on external storage, as e-mail gets it.
 */
public class UploadToFacebook {

	static final String FACEBOOK_PACKAGE = "com.facebook.katana";

	public UploadToFacebook(String message, Activity parent, Handler handler) {
		if (message.equals(""))
			message = parent.getString(R.string.photo_by_bolle_photo).replace("Bolle Photo", SharedData.shareName);
		try {
			File dir = new File(Environment.getExternalStorageDirectory() + "/" + SharedData.appName);
			dir.mkdirs();
			File file = new File(dir, "bolle.jpg");
			Files.copy(new File(parent.getFilesDir(), SharedData.defaultTemplateName).toPath(), file.toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/jpeg");
			intent.setPackage(FACEBOOK_PACKAGE);
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			intent.putExtra(Intent.EXTRA_TEXT, message);
			parent.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(parent, parent.getString(R.string.failed_to_upload_photo), Toast.LENGTH_SHORT).show();
		}
		handler.sendEmptyMessage(0);
	}
}
