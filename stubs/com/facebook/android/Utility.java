// Stand-in for the Facebook sample code's Utility (it travels with the Facebook SDK, which is a
// sign-in and social service this project must not reach): holds the app's shared Facebook
// instance.
package com.facebook.android;

public class Utility {
	public static Facebook mFacebook;
}
