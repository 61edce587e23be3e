/*
 * Drives FacebookJSONAsyncTask against the Facebook class, whose static posts list records each
 * post. Saved preferences and posts are cleared first, so no earlier sign-in carries over.
 * FacebookWorkoutHandler then signs in through Utility.mFacebook, and the same task is asked
 * again.
 */
package com.selvador.android.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.facebook.android.Facebook;
import com.facebook.android.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** FacebookJSONAsyncTask's answers: the name, the whole answer when it has only an id, null on an error. */
@RunWith(RobolectricTestRunner.class)
public class FacebookRulesTest {

	@Test
	public void theTaskAnswersTheNameTheIdOrNull() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().commit();
		Facebook.posts.clear();
		Facebook facebook = new Facebook("app");
		assertNull(new FacebookJSONAsyncTask(facebook, new Bundle(), "GET", null).doInBackground("me")); // not signed in
		Utility.mFacebook = facebook;
		new FacebookWorkoutHandler(activity).updateToFacebook(new Bundle()); // signs in, then posts
		// The post happens off the test thread, so the test polls up to 500 times every 20 ms,
		// about 10 s in all, for the post to appear.
		for (int i = 0; i < 500 && Facebook.posts.isEmpty(); i++)
			Thread.sleep(20);
		assertEquals(1, Facebook.posts.size());
		assertEquals(Facebook.ACCOUNT_NAME, new FacebookJSONAsyncTask(facebook, new Bundle(), "GET", null).doInBackground("me"));
		String posted = new FacebookJSONAsyncTask(facebook, new Bundle(), "POST", null).doInBackground("/me/feed");
		// The answer to a feed post holds only an id, so the whole JSON text comes back.
		assertTrue(posted.startsWith("{\"id\":\"" + Facebook.ACCOUNT_ID));
	}
}
