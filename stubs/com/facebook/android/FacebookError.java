// Stand-in for the Facebook SDK's FacebookError (a sign-in and social service this project must
// not reach): an error answer from the service, with its type.
package com.facebook.android;

public class FacebookError extends RuntimeException {
	private final String errorType;

	/**
	 * No error code here, unlike the SDK's FacebookError.
	 */
	public FacebookError(String message, String errorType) {
		super(message);
		this.errorType = errorType;
	}

	public String getErrorType() {
		return errorType;
	}
}
