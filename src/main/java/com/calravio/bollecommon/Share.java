/*
 * Offers three ways to share: a Facebook upload, a Twitter upload whose authorization result comes
 * back through onNewIntent, and email. For email, a file from the app's private files directory is
 * first copied to external storage so that a mail app can attach it. The twitter field marks an
 * authorization in progress and is cleared in onNewIntent or onResume. The handler closes the
 * activity when it gets message 0.
 */
package com.calravio.bollecommon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Share extends Activity implements View.OnClickListener {

	/**
	 * Self-reference so the handler can call finish.
	 */
	Share share;
	/**
	 * Non-null while a Twitter authorization is in progress, which blocks a second start.
	 */
	UploadToTwitter twitter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		share = this;
		
		setContentView(R.layout.share);
		
		findViewById(R.id.btnShareFacebook1).setOnClickListener(this);
		findViewById(R.id.btnShareTwitter1).setOnClickListener(this);
		findViewById(R.id.btnShareEmail1).setOnClickListener(this);
	}
	
	/**
	 * onNewIntent runs before onResume and clears twitter, so this branch runs only when the user
	 * comes back without an authorization result. It then closes the pending progress dialog.
	 */
	@Override
	public void onResume()
	{		
		super.onResume();
		
		if (twitter != null) {
			twitter.pd.dismiss();
			twitter = null;
		}
	}
	
	public void onBackPressed()
	{
		System.gc();
	    super.onBackPressed();
	}
	
	public void onClick(View v)
	{
		// facebook
		if (v.getId() == R.id.btnShareFacebook1) {
			new UploadToFacebook("", this, handler);
		}
		else if (v.getId() == R.id.btnShareTwitter1)
		{
			// Start Twitter authorization once
			if (twitter == null) {
				twitter = new UploadToTwitter();
				twitter.initializeTwitterAuth("", this, handler);
			}
		}
		else if (v.getId() == R.id.btnShareEmail1)
		{
			// Save pic to memory card so it is accessible through email application
			String filename = Environment.getExternalStorageDirectory() + "/BollePhoto/";
			File file = new File(filename);
			file.mkdirs();

			String shareFileName = "bolle";
			
			filename += shareFileName + ".jpg";
			System.out.println("Filename: " + filename);
			file = new File(filename);
			
			// Copy from temp to sd card
			String tempCoverFilename = getApplicationContext().getFilesDir().getAbsolutePath() + "/" + SharedData.defaultTemplateName;
			File tempFile = new File(tempCoverFilename);
			
		    try
		    {
		        InputStream in = new FileInputStream(tempFile);
		        OutputStream out = new FileOutputStream(file);

		        // Transfer bytes from in to out
		        byte[] buf = new byte[1024];
		        int len;
		        // read returns -1 at end of stream, which ends the loop.
		        while ((len = in.read(buf)) > 0){
		            out.write(buf, 0, len);
		        }

		        in.close();
		        out.close();
		    
		        String message = getString(R.string.photo_by_bolle_photo);
		        // A fixed phrase in the message and subject is replaced with SharedData.shareName.
		        message = message.replace("Bolle Photo", SharedData.shareName);
		        String subject = getString(R.string.cool_photo_with_bolle_photo);
		        subject = subject.replace("Bolle Photo", SharedData.shareName);
		        
		        email(this, "", "", subject, message, filename);
		    }
		    catch(Exception ex)
		    {
		    	// Any failure while copying or sending is shown as a toast.
		    	ex.printStackTrace();
				Toast toast = Toast.makeText(getBaseContext(),
					"Exception: " + ex.toString(),
					Toast.LENGTH_SHORT );
				toast.show();
		    }
		}
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{
	    super.onNewIntent(intent);
		if (twitter != null) {
	    	twitter.onNewIntent(intent);
	    	twitter = null;
		}
	}	

	/**
	 * Sends the single file as a one-item EXTRA_STREAM list through a chooser so the user picks
	 * the mail app.
	 */
	public void email(Context context, String emailTo, String emailCC,
			String subject, String emailText, String filePath) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);

		ArrayList<Uri> uris = new ArrayList<Uri>();
		// convert from path to Uri
		File fileIn = new File(filePath);
		Uri u = Uri.fromFile(fileIn);
		uris.add(u);
		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

		context.startActivity(Intent.createChooser(
				emailIntent, "Send mail..."));
	}
	
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Message 0 from the upload helpers closes the activity.
			if (msg.what == 0)
			{
				share.finish();
			}
		}
	};

}
