package com.calravio.bollecommon;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import twitter.TwitterStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The share screen as Preview opens it: e-mail, Facebook and Twitter. */
public class ShareTest extends AppTestBase {

	static TwitterStandIn twitter;

	static {
		try {
			twitter = new TwitterStandIn(0, new File("target/twitter-out"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		String base = "http://127.0.0.1:" + twitter.port() + "/";
		System.setProperty("twitter4j.oauth.consumerKey", "key");
		System.setProperty("twitter4j.oauth.consumerSecret", "secret");
		System.setProperty("twitter4j.restBaseURL", base + "1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
	}

	Share share() throws Exception {
		File red = photo("a", "red.jpg", 1500, 1000, Color.RED, 0);
		Preview preview = start(Preview.class, new Intent().putExtra("URI", Uri.fromFile(red).toString()));
		preview.findViewById(R.id.button_share).performClick();
		return (Share) next();
	}

	byte[] photoBytes() throws Exception {
		// Every share must carry exactly these bytes: the composed template Preview leaves in the
		// files directory.
		return Files.readAllBytes(new File(context.getFilesDir(), SharedData.defaultTemplateName).toPath());
	}

	@Test
	public void emailCarriesSubjectTextAndPhoto() throws Exception {
		Share share = share();
		share.findViewById(R.id.btnShareEmail1).performClick();
		// The started intent is a chooser; the mail travels inside it as EXTRA_INTENT, with the
		// photo first in its stream list.
		Intent mail = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Cool photo with Bolle Photo", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Photo by Bolle Photo", mail.getStringExtra(Intent.EXTRA_TEXT));
		Uri attached = mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
		assertArrayEquals(photoBytes(), Files.readAllBytes(new File(attached.getPath()).toPath()));
	}

	@Test
	public void facebookGetsThePhotoOrTheFailureIsShown() throws Exception {
		// With activity checks on, Robolectric throws for an intent that no registered activity
		// handles. The first attempt therefore fails as it would with no Facebook app.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
		Share share = share();
		share.findViewById(R.id.btnShareFacebook1).performClick();
		assertEquals(context.getString(R.string.failed_to_upload_photo), ShadowToast.getTextOfLatestToast());
		idle();
		assertTrue(share.isFinishing());
		ComponentName app = new ComponentName(UploadToFacebook.FACEBOOK_PACKAGE, "com.facebook.composer.Share");
		// Registering an activity in the Facebook package that accepts image/jpeg sends lets the
		// second attempt hand the photo to it.
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(app);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("image/jpeg");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(app, filter);
		share = share();
		share.findViewById(R.id.btnShareFacebook1).performClick();
		Intent handOff = shadowOf(share).getNextStartedActivity();
		assertEquals(UploadToFacebook.FACEBOOK_PACKAGE, handOff.getPackage());
		Uri photo = handOff.getParcelableExtra(Intent.EXTRA_STREAM);
		assertArrayEquals(photoBytes(), Files.readAllBytes(new File(photo.getPath()).toPath()));
	}

	@Test
	public void twitterAuthorizesAndPostsThePhoto() throws Exception {
		Share share = share();
		share.findViewById(R.id.btnShareTwitter1).performClick();
		Intent browser = null;
		// The browser intent appears only after the click returns, so the loop idles up to 100
		// times for it.
		for (int i = 0; i < 100 && browser == null; i++) {
			idle();
			browser = shadowOf(share).getNextStartedActivity();
		}
		// The browser signs in and follows the service's redirect to the app's callback.
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		// Redirects are not followed, so the 302's Location, the app's callback with its verifier,
		// can be read.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		Uri callback = Uri.parse(page.getHeaderField("Location"));
		assertEquals("bollephoto", callback.getScheme());
		assertEquals("verified", callback.getQueryParameter("oauth_verifier"));
		// The callback reaches the newest screen as a new intent, as a browser would deliver it.
		// The loop then waits for Share to finish after posting.
		started.get(started.size() - 1).newIntent(new Intent(Intent.ACTION_VIEW, callback));
		for (int i = 0; i < 100 && !share.isFinishing(); i++)
			idle();
		assertEquals(context.getString(R.string.photo_uploaded), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(photoBytes(), Files.readAllBytes(new File(twitter.out, "photo-1.jpg").toPath()));
		assertEquals("Photo by Bolle Photo", new String(Files.readAllBytes(new File(twitter.out, "status-1.txt").toPath()), "UTF-8"));
	}
}
