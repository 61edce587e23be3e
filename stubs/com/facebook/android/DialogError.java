// Stand-in for the Facebook SDK's DialogError (a sign-in and social service this project must not
// reach): a failure of the sign-in dialog. The stand-in's sign-in never fails, so nothing raises it.
package com.facebook.android;

/**
 * Carries no message, error code or failing URL, unlike the SDK's DialogError.
 */
public class DialogError extends Throwable {
}
