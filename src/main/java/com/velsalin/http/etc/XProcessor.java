/*
 * Sends one XRequest to the card switch as a URL-encoded form POST and turns the first line of the
 * reply into an XResponse. The host gives the address, the port and the key field, and the request
 * and its Card give every other field. The connection is opened, written, read and closed within
 * the one call.
 */
package com.velsalin.http.etc;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Card switch client: posts the request as a form to http://host:port/switch and reads the
 * response code from the first line of the reply.
 */
public class XProcessor {

	public XResponse process(HttpHost host, XRequest request) throws Exception {
		Card card = request.getCard();
		// A null value goes out as an empty field; the amount is a double, so 5 is sent as
		// amount=5.0.
		String form = "key=" + encode(host.getSecureKey())
				+ "&transCode=" + encode(request.getTransCode().name())
				+ "&card=" + encode(card.getCardNumber())
				+ "&expiry=" + encode(card.getCardExpiration())
				+ "&pin=" + encode(card.getCardPin())
				+ "&accountType=" + encode(card.getAccountType())
				+ "&amount=" + encode(String.valueOf(request.getTransAmount()))
				+ "&reference=" + encode(request.getReference())
				+ "&merchant=" + encode(request.getMerchantCode())
				+ "&mobile=" + encode(request.getMobileNumber())
				+ "&description=" + encode(request.getDescription());

		URL url = new URL("http://" + host.getServerAddress() + ":" + host.getPort() + "/switch");
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
			try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(),
					StandardCharsets.UTF_8))) {
				// A reply with no line, or with a first line that is not a number, makes this
				// throw instead of returning.
				return new XResponse(Integer.parseInt(in.readLine().trim()));
			}
		} finally {
			conn.disconnect();
		}
	}

	private static String encode(String value) throws Exception {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}
}
