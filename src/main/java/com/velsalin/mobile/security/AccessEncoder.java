package com.velsalin.mobile.security;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Codes that the mobile banking gateway expects in its commands.
 */
public class AccessEncoder {

	/**
	 * A one-way code of the phone number and the PIN together, so one PIN gives another code on
	 * another number.
	 */
	public String getESACode(String phoneNo, String pin) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// The ":" keeps "123"+"4" and "12"+"34" from hashing the same.
			byte[] hash = digest.digest((phoneNo + ":" + pin).getBytes(StandardCharsets.UTF_8));
			// %064x pads with leading zeros, so the code is always 64 hex characters.
			return String.format("%064x", new BigInteger(1, hash));
		} catch (NoSuchAlgorithmException e) {
			// Java platforms are required to provide SHA-256, so this is not expected in practice.
			throw new IllegalStateException(e);
		}
	}

	public String getSystemDate() {
		// Fourteen digits in the JVM's default time zone. A new formatter is made each call
		// because SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}
}
