package com.velsalin.justtop.utilities;

import com.velsalin.ussdutils.UssdUtils;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class UssdUtilities {

	private static final AtomicInteger sequence = new AtomicInteger();

	/**
	 * The fields after the service code: "*389*033*50#" gives {"033", "50"}.
	 */
	public static String[] getShortCodeParameters(String shortcode) {
		// Field 0 is the empty text before the leading "*" and field 1 is the service code, hence
		// the copy from 2. "*389#" gives an empty array; input with fewer than two fields throws.
		String[] fields = shortcode.replace("#", "").split(Pattern.quote("*"));
		return Arrays.copyOfRange(fields, 2, fields.length);
	}

	/**
	 * The mobile's last four digits, the time in milliseconds and a counter, so no two calls give
	 * the same id.
	 */
	public static String generateUniqueId(String mobile) {
		// A mobile shorter than four digits is used whole. The counter belongs to this JVM and
		// starts again at 1 after a restart.
		return mobile.substring(Math.max(0, mobile.length() - 4)) + System.currentTimeMillis()
				+ sequence.incrementAndGet();
	}

	/**
	 * Asks the gateway whether the account belongs to the mobile: ["true", reply] when the reply
	 * starts with 00, else ["false", reply].
	 */
	public static List<String> verifyAccountNumber(String appId, String mobile, String accountNumber) {
		// A null reply would throw at trim().
		String reply = MessageProcessor.processMessage(mobile, "?=ACCV*" + appId + " " + accountNumber, appId).trim();
		return Arrays.asList(String.valueOf(reply.startsWith("00")), reply);
	}

	/**
	 * Asks the airtime vendor for the top-up and returns its code (0 sold), or -1 when it cannot be
	 * reached.
	 */
	public static int doVTUOne(String amount, String url, String transid, String provider, String mobile) {
		try {
			String reply = UssdUtils.postHttpRequest(url + "?transid=" + URLEncoder.encode(transid, "UTF-8")
					+ "&provider=" + URLEncoder.encode(provider, "UTF-8") + "&mobile="
					+ URLEncoder.encode(mobile, "UTF-8") + "&amount=" + URLEncoder.encode(amount, "UTF-8"));
			// A reply that is not a whole number, or a null argument to encode, also ends in the
			// catch. Either way it returns -1, the same as an unreachable vendor.
			return Integer.parseInt(reply.trim());
		} catch (Exception e) {
			return -1;
		}
	}
}
