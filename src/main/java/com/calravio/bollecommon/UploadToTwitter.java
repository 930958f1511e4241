/*
 * Posts in two steps that share this instance's fields. initializeTwitterAuth shows a progress
 * dialog, gets a request token on a worker thread and opens the authorization page. The hosting
 * activity must then pass the callback intent to onNewIntent, which trades the verifier for an
 * access token and posts the rendered template file with the message. Every failure, and the
 * finished post, ends in finish.
 */
package com.calravio.bollecommon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;

/**
 * Posts the photo with its message to Twitter. The consumer key and the service addresses come
 * from twitter4j's own configuration (twitter4j.properties or its system properties).
 */
public class UploadToTwitter {

	static final String CALLBACK_URL = "bollephoto://twitter";

	public ProgressDialog pd;
	Twitter twitter;
	RequestToken requestToken;
	String message;
	Activity parent;
	Handler handler;

	public void initializeTwitterAuth(String message, Activity parent, Handler handler) {
		// An empty message becomes the string resource, with "Bolle Photo" replaced by shareName.
		this.message = message.equals("") ? parent.getString(R.string.photo_by_bolle_photo).replace("Bolle Photo", SharedData.shareName) : message;
		this.parent = parent;
		this.handler = handler;
		pd = ProgressDialog.show(parent, "", parent.getString(R.string.login_to_twitter), true, true);
		// The network calls run off the UI thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					twitter = new TwitterFactory().getInstance();
					requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
					parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthorizationURL())));
				} catch (Exception e) {
					e.printStackTrace();
					finish(R.string.twitter_unreachable);
				}
			}
		}).start();
	}

	/** Takes the authorization callback, then posts the status with the photo. */
	public void onNewIntent(Intent intent) {
		final Uri uri = intent.getData();
		// Intents other than the callback, and any that arrive before a request token exists, are
		// ignored.
		if (uri == null || !uri.toString().startsWith(CALLBACK_URL) || requestToken == null)
			return;
		new Thread(new Runnable() {
			public void run() {
				try {
					twitter.getOAuthAccessToken(requestToken, uri.getQueryParameter("oauth_verifier"));
					StatusUpdate status = new StatusUpdate(message);
					status.setMedia(new File(parent.getFilesDir(), SharedData.defaultTemplateName));
					twitter.updateStatus(status);
					finish(R.string.photo_uploaded);
				} catch (Exception e) {
					e.printStackTrace();
					finish(R.string.failed_to_upload_photo);
				}
			}
		}).start();
	}

	/**
	 * Runs on the UI thread because worker threads call it. It dismisses the dialog, shows the
	 * text and sends handler message 0.
	 */
	void finish(final int text) {
		parent.runOnUiThread(new Runnable() {
			public void run() {
				pd.dismiss();
				Toast.makeText(parent, parent.getString(text), Toast.LENGTH_SHORT).show();
				handler.sendEmptyMessage(0);
			}
		});
	}
}
