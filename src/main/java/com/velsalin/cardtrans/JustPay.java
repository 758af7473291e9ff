/*
 * Handles USSD requests from the engine. A balance request (VASTYPE BAL) is answered at once
 * through doBalance; every other request, including one with no VASTYPE, is acknowledged
 * immediately and posted as JSON to the payment URL six seconds later on a one-shot Timer.
 * postJson rewrites the request by shortcode (bill, surf or airtime top-up on *543#) or by
 * MMNOCODE, fills in a missing or blank amount, lowercases the body and POSTs it.
 * processUssdResponse extracts the msg field from the JSON reply built by processUssdRequest, and
 * maskPins keeps PIN values out of the logs.
 */
package com.velsalin.cardtrans;

import com.fnm.ussd.engine.util.UssdSessionTerminatorInterface;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class JustPay extends UssdSessionTerminatorInterface {
	/**
	 * Logger shared by every instance and by the background payment task.
	 */
	static org.apache.log4j.Logger logger = new CardRequest().getLogger("sc_389");

	/**
	 * Returns a JSON string with error and msg fields. Any exception, such as a missing MSISDN on
	 * a balance request, is printed to stdout and an empty string is returned.
	 */
	public String processUssdRequest(String jsonReq) {
		String respMsg = "";
		try {
			logger.info("Json Received from USSDEngine to JustPay: " + maskPins(jsonReq));
			Gson gson = new Gson();
			Map<String, String> params = gson.fromJson(jsonReq, Map.class);
			String transType;
			try {
				// A missing VASTYPE makes requireNonNull throw, and the request is then treated as
				// GLO, so it goes to the payment path rather than balance.
				transType = Objects.requireNonNull(params.get("VASTYPE"));
			} catch (NullPointerException ne) {
				transType = "GLO";
			}
			logger.info("Transtype >>> " + transType);
			if (transType.equalsIgnoreCase("BAL")) {
				String pin = params.get("PIN");
				logger.info("Pin >>> ****");
				// Keeps the part of MSISDN before the first literal "**"; "12345**9" gives
				// "12345".
				String mobile = params.get("MSISDN").split(Pattern.quote("**"))[0];
				logger.info("Mobile >>> " + mobile);
				String msg = doBalance(mobile, pin, "eTzMobile", "Default");
				// gson.toJson quotes and escapes the balance text for use as the msg value.
				respMsg = "{\"error\":\"00\",\"msg\": " + gson.toJson(msg) + "}";
			} else {
				// post the payment in the background after a short delay
				Timer t = new Timer();
				// Posts the untouched request after 6000 ms, then cancels its own Timer so the
				// thread ends. The postJson result is discarded, and the caller receives the
				// prompt below without waiting.
				TimerTask tt = new TimerTask() {
					public void run() {
						postJson(jsonReq, CardRequest.prop.getProperty("PAYMENT_URL", "http://172.16.30.19:5601/justpay/pay"));
						t.cancel();
					}
				};
				t.schedule(tt, 6000);
				respMsg = "{\"error\":\"00\",\"msg\":\"Press OK OR CANCEL to authorize payment\"}";
			}

		} catch (Exception ex) {

			ex.printStackTrace(System.out);
		}
		return respMsg;
	}

	/**
	 * Reads the msg field from the reply; formatter is unused. A parse failure gives an empty
	 * string and a missing field gives null.
	 */
	public String processUssdResponse(String formatter, String msg2format) {
		String result = "";

		try {

			Gson gson = new Gson();
			Map<String, String> params = gson.fromJson(msg2format, Map.class);
			result = params.get("msg");

		} catch (Exception e) {
			logger.error(e, e);
		}

		return result;

	}

	/**
	 * Yields the body on HTTP 200, "code:" on any other status (e.g. "500:"), or the status read
	 * so far plus the exception text on failure.
	 */
	public String postJson(String json, String url) {
		HttpURLConnection conn = null;
		String resp = "";
		String body = "";
		int responseCode = 0;
		try {

			String jsonData = null;
			Gson mapGson = new Gson();
			Map<String, String> request = mapGson.fromJson(json, Map.class);
			String shortCode = request.get("SHORTCODE");
			String mmnoCde = request.get("MMNOCODE");

			// Checks run in order and the first match wins. Shortcodes are tested before MMNOCODE,
			// so an 863 request on one of these shortcodes keeps its REFERENCE unchanged.
			if (shortCode.equalsIgnoreCase("*389*5#") || shortCode.equalsIgnoreCase("*389*8#")) {
				JsonParser parser = new JsonParser();
				JsonElement jelement = parser.parse(json);
				JsonObject jobject = jelement.getAsJsonObject();
				jobject.addProperty("MAINOPTIONS", "BILL");
				Gson gson = new Gson();
				jsonData = gson.toJson(jelement);
			} else if (shortCode.equalsIgnoreCase("*389*7#")) {
				JsonParser parser = new JsonParser();
				JsonElement jelement = parser.parse(json);
				JsonObject jobject = jelement.getAsJsonObject();
				jobject.addProperty("MAINOPTIONS", "BILL");
				jobject.addProperty("VASTYPE", "SURF");
				Gson gson = new Gson();
				jsonData = gson.toJson(jelement);
			}else if (shortCode.equalsIgnoreCase("*543#")) {
				logger.info("doing glo topup");
				JsonParser parser = new JsonParser();
				JsonElement jelement = parser.parse(json);
				JsonObject jobject = jelement.getAsJsonObject();
				jobject.addProperty("MAINOPTIONS", "AIRTIME");
				jobject.addProperty("VASTYPE", "GLO");
				Gson gson = new Gson();
				jsonData = gson.toJson(jelement);
			}else if (mmnoCde.equalsIgnoreCase("863")) {
				String reference = request.get("REFERENCE");
				String vPin = request.get("VPIN");
				String referencePin = reference + "#" + vPin;
				JsonParser parser = new JsonParser();
				JsonElement jelement = parser.parse(json);
				JsonObject jobject1 = jelement.getAsJsonObject();
				jobject1.addProperty("REFERENCE", referencePin);
				Gson gson = new Gson();
				jsonData = gson.toJson(jelement);
			} else {
				jsonData = json;
			}

			Gson gson = new Gson();
			Map<String, String> params = gson.fromJson(jsonData, Map.class);
			String mainOptions = params.get("MAINOPTIONS");
			String biller = params.get("VASTYPE");
			String amount = params.get("AMOUNT");

			// Billers 686, 844, 863 and empty bypass the amount fallback and are sent as they are.
			// A null MAINOPTIONS or VASTYPE throws here and lands in the catch.
			if (mainOptions.equalsIgnoreCase("TRANSFER")
					&& !(biller.equalsIgnoreCase("686"))
					&& !(biller.equalsIgnoreCase("844"))
					&& !(biller.equalsIgnoreCase("863"))
					&& !(biller.equalsIgnoreCase(""))) {

				// if amount is null check project input
				if (amount == null) {
					// A null AMOUNT takes PROJECTEDINPUT, or "1" when that is missing or blank.
					String projectedAmount = params.get("PROJECTEDINPUT");
					if (projectedAmount == null || projectedAmount.trim().equals("")) {
						amount = "1";
					} else {
						amount = projectedAmount;
					}
				}
				body = jsonData.replaceAll("\"\":\"\"", "\"AMOUNT\":\"" + amount + "\"");
			} else if (mainOptions.equalsIgnoreCase("BILL")) {
				// if amount is empty check project input
				if (amount != null) {
					// Only a present but blank AMOUNT is filled here. For example, AMOUNT "" and
					// PROJECTEDINPUT "250" give "AMOUNT":"250"; a blank PROJECTEDINPUT gives "1".
					if (amount.trim().equals("")) {
						String projectedAmount = params.get("PROJECTEDINPUT");
						if (projectedAmount == null || projectedAmount.trim().equals("")) {
							amount = "1";
						} else {
							amount = projectedAmount;
						}
					}
				}
				body = jsonData.replaceAll("\"AMOUNT\":\"\"", "\"AMOUNT\":\"" + amount + "\"");
			} else {
				body = jsonData;
			}

			URL endpoint = new URL(url);
			conn = (HttpURLConnection) endpoint.openConnection();
			conn.setRequestMethod("POST");

			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Charset", "utf-8");
			conn.setRequestProperty("Accept", "application/json");
			// Length is measured on the same lowercased string that is written, keeping header and
			// body consistent.
			conn.setRequestProperty("Content-Length", Integer.toString(body.toLowerCase().getBytes().length));

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setAllowUserInteraction(true);

			try (DataOutputStream output = new DataOutputStream(conn.getOutputStream())) {
				// Keys and values are all sent in lower case.
				output.writeBytes(body.toLowerCase());
				output.flush();
			}

			StringBuilder sb = new StringBuilder();
			responseCode = conn.getResponseCode();
			resp = responseCode + ":";
			if (responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				// Response lines are concatenated without separators.
				while ((resp = in.readLine()) != null) {
					sb.append(resp);
				}
				in.close();
			} else {
				return resp;
			}
			return sb.toString();
		} catch (Exception ex) {
			// The exception text is appended to "" or to the "code:" prefix, whichever was
			// reached.
			resp += ex;
			logger.error(ex, ex);
			return resp;
		} finally {

			// Runs after every return, including the non-200 early return.
			try {
				if (conn != null) {
					conn.disconnect();
				}
			} catch (Exception exConn) {
				logger.error(exConn, exConn);
			}

		}
	}

	/**
	 * Masks PIN and VPIN as **** in a newly parsed tree used only for logging. Unparseable input
	 * is logged as a fixed placeholder.
	 */
	private static String maskPins(String json) {
		try {
			JsonElement element = new JsonParser().parse(json);
			if (element != null && element.isJsonObject()) {
				JsonObject obj = element.getAsJsonObject();
				for (String key : new String[] { "PIN", "VPIN" }) {
					if (obj.has(key)) {
						obj.addProperty(key, "****");
					}
				}
			}
			return new Gson().toJson(element);
		} catch (Exception e) {
			return "[unparseable request]";
		}
	}

	/**
	 * Passes the PIN and mobile number to CardRequest.scramblePin and forms a ?=B* command from
	 * appName, alias and the result. It URL-encodes that command with the platform default charset
	 * and returns the reply of CardRequest.makeGetRequest as is.
	 */
	public String doBalance(String mobile, String pin, String appName, String alias) {
		String encryptedPin = CardRequest.scramblePin(pin, mobile);
		String payload = "?=B*" + appName + " " + alias + " CA " + encryptedPin;
		// The scrambled PIN is replaced with **** before the payload is logged.
		logger.info("payload >>> " + payload.replace(encryptedPin, "****"));
		String encodepayload = URLEncoder.encode(payload);
		String response = CardRequest.makeGetRequest(mobile, encodepayload);
		logger.info("doBalance response >>>>  :: " + response);
		return response;
	}

}
