package com.velsalin.http.etc;

/**
 * The card switch's answer: 0 approved, 25 insufficient funds, any other number refused.
 */
public class XResponse {

	/**
	 * Kept as received; this class does not check the code.
	 */
	private final int response;

	public XResponse(int response) {
		this.response = response;
	}

	public int getResponse() {
		return response;
	}
}
