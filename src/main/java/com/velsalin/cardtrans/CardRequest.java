/*
 * Turns USSD engine requests into coded banking commands and sends them to a gateway as HTTP GET
 * calls. processUssdRequest parses the engine JSON and picks an operation from TRANS_TYPE, with
 * TXNCHOICE also able to select balance. It resolves an app name from the short code and an
 * account alias either from the database or as "Default", then calls a do* builder. Each builder
 * scrambles the PIN against the caller's number and formats a "?="-prefixed command with an
 * operation code. The command is URL-encoded and passed to makeGetRequest, and the gateway's text
 * reply becomes the msg of the JSON returned to the engine. Settings come from a properties file
 * that a static block loads once for all instances.
 */
package com.velsalin.cardtrans;

import com.velsalin.justtop.dao.DataSource;
import com.velsalin.mobile.security.AccessEncoder;
import com.velsalin.mobile.security.Base64Encoder;
import com.velsalin.ussdutils.UssdUtils;
import com.fnm.ussd.engine.util.UssdSessionTerminatorInterface;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class CardRequest extends UssdSessionTerminatorInterface {

	/**
	 * Declared before the static block, so it already exists when a failed property load needs to
	 * be logged; the instance is built only to call the inherited getLogger.
	 */
	static Logger l = new CardRequest().getLogger("sc_389");
	public static final Properties prop = new Properties();

	static {
		// The path is relative to the working directory. If loading fails, the error is logged,
		// and each lookup then returns its default, or null when none is given.
		try (FileInputStream input = new FileInputStream(new File(
				"cfg/mobileBanking.properties"))) {
			System.out.println("Loading properties...");
			prop.load(input);
		} catch (Exception e) {
			l.error(e, e);
		}

	}

	/**
	 * Builds, for example, "?=B*X Default CA <scrambled pin>" for app name "X" and alias
	 * "Default", then encodes it. The gateway's reply is returned unchanged, or "" if the HTTP
	 * call fails.
	 */
	public String doBalance(String mobile, String pin, String appName,
			String alias) {

		String encryptedPin = CardRequest.scramblePin(pin, mobile);

		String payload = "?=B*" + appName + " " + alias + " CA " + encryptedPin;

		payload = URLEncoder.encode(payload);

		String response = CardRequest.makeGetRequest(mobile, payload);

		return response;
	}

	/**
	 * Both PINs are scrambled against the same mobile number; the format leaves a trailing space
	 * after the new PIN.
	 */
	public String doChangePin(String oldPin, String newPin, String mobile,
			String appName, String alias) {

		String encryptedOldPin = CardRequest.scramblePin(oldPin, mobile);
		String encryptedNewPin = CardRequest.scramblePin(newPin, mobile);

		String payload = String.format("?=CP*" + appName + " %s CA %s %s ",
				alias, encryptedOldPin, encryptedNewPin);

		payload = URLEncoder.encode(payload);

		String response = CardRequest.makeGetRequest(mobile, payload);

		return response;
	}

	/**
	 * Same shape as the balance command, with operation L and a trailing space.
	 */
	public String doMiniStatement(String pin, String mobile, String appName,
			String alias) {

		String encryptedPin = CardRequest.scramblePin(pin, mobile);

		String payload = String.format("?=L*" + appName + " %s CA %s ", alias,
				encryptedPin);

		payload = URLEncoder.encode(payload);

		String response = CardRequest.makeGetRequest(mobile, payload);

		return response;
	}

	/**
	 * The PIN is scrambled against the sender, and the request goes out under the sender's id. The
	 * number being topped up travels inside the command, and the literal fields "1 0" are sent as
	 * they stand.
	 */
	private String doVirtualTopup(String senderMobile, String mobile,
			String alias, String network, String amount, String pin,
			String appName) {

		String encryptedPin = CardRequest.scramblePin(pin, senderMobile);

		String payload = String.format("?=VL*" + appName + " %s CA %s %s %s 1 0 %s",
				alias, network, mobile, amount, encryptedPin);

		payload = URLEncoder.encode(payload);

		String response = CardRequest.makeGetRequest(senderMobile, payload);

		return response;
	}

	/**
	 * The biller and account are checked first. The verify reply is read as '#'-separated with the
	 * status first, so "00#..." proceeds. Any other status, including an empty reply, returns the
	 * invalid-account message without contacting the gateway.
	 */
	public String doBillPayment(String amount, String biller, String acctNo,
			String alias, String accountMobile, String pin, String appId) {
		String verifyStatus = "99";

		String vStatus = CardRequest.verifyPayment(biller, acctNo);
		try {
			verifyStatus = vStatus.split("#")[0];
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
		if (!verifyStatus.equals("00")) {
			return "Invalid Account Detail entered";
		}
		String encryptedPin = CardRequest.scramblePin(pin, accountMobile);
		String payload = String.format("?=BILL*%s %s CA %s %s %s %s", appId, alias,
				biller, amount, acctNo, encryptedPin);
		payload = URLEncoder.encode(payload);
		String response = CardRequest.makeGetRequest(accountMobile, payload);
		// A reply that starts with "you have successfully", in any letter case, counts as success
		// and is also sent by SMS to the account mobile.
		if (response.toLowerCase().startsWith("you have successfully")){
			UssdUtils.sendSMS(accountMobile, response, appId,"");
		}
		
		return response;
	}

	/**
	 * Operation T carries the destination card number and the amount; appId is the name resolved
	 * from the short code.
	 */
	public String doFundsTransferToCard(String amount, String cardNumber,
			String alias, String accountMobile, String pin, String appId) {
		String encryptedPin = CardRequest.scramblePin(pin, accountMobile);
		String payload = String.format("?=T*%s %s CA %s %s %s", appId, alias,
				cardNumber, amount, encryptedPin);
		payload = URLEncoder.encode(payload);
		String response = CardRequest.makeGetRequest(accountMobile, payload);
		return response;
	}
	
	
	/**
	 * Sends both a recipient mobile and an account number; processUssdRequest passes the same
	 * wallet number for both.
	 */
	public String doFundsTransferToBank(String amount, String recipientMobile,
			String accountNumber, String bankCode, String alias,String accountMobile, String pin, String appId) {
		String encryptedPin = CardRequest.scramblePin(pin, accountMobile);
		String payload = String.format("?=TAM*%s %s CA %s %s %s %s %s", appId, alias,
				bankCode,accountNumber,recipientMobile, amount, encryptedPin);
		payload = URLEncoder.encode(payload);
		String response = CardRequest.makeGetRequest(accountMobile, payload);
		return response;
	}
	
	
	/**
	 * Same field order as doFundsTransferToBank, under operation TAMMD.
	 */
	public String doMobileMoneyDebit(String amount, String recipientMobile,
			String accountNumber, String bankCode, String alias,String accountMobile, String pin, String appId) {
		String encryptedPin = CardRequest.scramblePin(pin, accountMobile);
		String payload = String.format("?=TAMMD*%s %s CA %s %s %s %s %s", appId, alias,
				bankCode,accountNumber,recipientMobile, amount, encryptedPin);
		payload = URLEncoder.encode(payload);
		String response = CardRequest.makeGetRequest(accountMobile, payload);
		return response;
	}
	

	public static String encryptData(String keygen) {

		return Base64Encoder.encode(keygen);

	}

	/**
	 * Two steps: AccessEncoder derives a code from the phone number and the PIN, then that code is
	 * Base64-encoded. Every command builder puts this value in the payload in place of the PIN.
	 */
	public static String scramblePin(String initpin, String phoneNo) {

		String keygen = new AccessEncoder().getESACode(phoneNo, initpin);

		System.out.println("ESA Code generated");

		return CardRequest.encryptData(keygen);

	}

	/**
	 * The payload must already be URL-encoded, while the mobile is appended as id without
	 * encoding. Only a 200 reply is read, with its lines joined without separators. Another status
	 * code or any exception gives "", which processUssdRequest turns into a try-again message.
	 */
	public static String makeGetRequest(String mobile, String payload) {

		String url = prop.getProperty("GATEWAY_URL", "http://172.16.30.26:8080/MobileRequestBridge/MessageReceiver") + "?id="
				+ mobile + "&msg=" + payload;


		String response = "";

		try {

			URL obj = new URL(url);

			HttpURLConnection con = (HttpURLConnection) obj.openConnection();

			con.setRequestMethod("GET");

			int responseCode = con.getResponseCode();

			try (BufferedReader in = new BufferedReader(new InputStreamReader(
					con.getInputStream()))) {
				String inputLine;

				if (responseCode == HttpURLConnection.HTTP_OK) {
					while ((inputLine = in.readLine()) != null) {
						response += inputLine;
					}
				}
			}

		} catch (Exception ee) {
			ee.printStackTrace();
			System.out.println("Error:  " + ee.getMessage());
		}

		return response;

	}

	/**
	 * Unlike makeGetRequest, this encodes both values itself, so callers pass raw text. It returns
	 * the joined body, or "" on any failure, and doBillPayment treats "" as not verified.
	 */
	public static String verifyPayment(String alias, String account) {
		String url = prop.getProperty("BILL_VERIFY_URL", "http://172.16.30.8:7777/BillVerify/") + "?alias=" + URLEncoder.encode(alias)
				+ "&account=" + URLEncoder.encode(account);

		String response = "";

		try {

			URL obj = new URL(url);

			HttpURLConnection con = (HttpURLConnection) obj.openConnection();

			con.setRequestMethod("GET");

			int responseCode = con.getResponseCode();

			try (BufferedReader in = new BufferedReader(new InputStreamReader(
					con.getInputStream()))) {
				String inputLine;

				if (responseCode == HttpURLConnection.HTTP_OK) {
					while ((inputLine = in.readLine()) != null) {
						response += inputLine;
					}
				}
			}

		} catch (Exception ee) {
			ee.printStackTrace();

		}

		return response;

	}

	@Override
	public String processUssdRequest(String jsonReq) {

		// Branches on TRANS_TYPE, with TXNCHOICE defaulting to "A", where "B" also selects
		// balance. An unknown type, or any exception such as a missing field, leaves resp empty.
		// The three mismatch checks return error "06" at once; every other path returns "00".
		String resp = "";
		try {
			// Masks the values of PIN, OLDPIN, NEW1PIN and NEW2PIN before logging, so "PIN":"1234"
			// is logged as "PIN":"****".
			l.info("Json Received from USSDEngine: "
					+ jsonReq.replaceAll("(\"(OLD|NEW1|NEW2)?PIN\"\\s*:\\s*\")[^\"]*", "$1****"));

			Gson j = new Gson();
			Map<String, String> m = j.fromJson(jsonReq, Map.class);

			// Only the part before "**" is used as the number; any session suffix is dropped.
			String mobile = m.get("MSISDN").split(Pattern.quote("**"))[0];
			String transType = m.get("TRANS_TYPE");

			l.info("TRANS_TYPE::: " + transType);

			String trnxChoice = m.get("TXNCHOICE");
			trnxChoice = trnxChoice == null ? "A" : trnxChoice;

			l.info("trnxChoice::: " + trnxChoice);

			String pin = m.get("PIN");

			l.info("pin::: " + (pin == null ? "null" : "****"));
			
			String shortCode = m.get("SHORTCODE");

			String appName = getAppName(m.get("SHORTCODE"));

			l.info("appName ::: " + appName);

			l.info("VL ::: " + transType);

			if (transType.equals("B") || trnxChoice.equals("B")) {
				l.info(":::: Initiating Balance Enquiry ::::");
				// Balance uses "Default" as the alias only for one app name, while every other
				// branch decides by the short code "*389*1#".
				String alias = appName.equalsIgnoreCase("eTzMobile") ? "Default" : getAcctNo(mobile);
				resp = doBalance(mobile, pin, appName, alias);
			} else if (transType.equals("VL")) {
				// CONFIRM AND CALL VIRTUAL LOAD
				l.info(":::: Initiating Airtime Topup ::::");
				String network = m.get("NETWORK");
				String amount = m.get("AMOUNT");
				// A MOBILE field tops up that number, otherwise the caller's own; formatMobile
				// puts it in 233 form.
				String alias = shortCode.equalsIgnoreCase("*389*1#") ? "Default" : getAcctNo(mobile);
				String mob = m.get("MOBILE") == null ? mobile : m
						.get("MOBILE");
				String topupMobile = formatMobile(mob);

				resp = doVirtualTopup(mobile, topupMobile, alias, network, amount,
						pin, appName);
			} else if (transType.equals("TAM")) {
				l.info(":::: Initiating Transfer to Account ::::");
				String amount = m.get("AMOUNT");

				String wallNo1 = m.get("WALLET_NUMBER1");
				String wallNo2 = m.get("WALLET_NUMBER2");
				String walletNo = wallNo1;
				// Both wallet entries must match. If WALLET_NUMBER1 is absent, this line throws,
				// and the engine gets the generic message.
				if (!wallNo1.equals(wallNo2)) {
					return "{\"error\":\"06\",\"msg\":\"Sorry! Account No. entered do not match\"}";
				}
				String bankCode = m.get("MM_NETWORK");
				// For these four MM_NETWORK codes, a local wallet number is rewritten to 233 form,
				// so "0241234567" becomes "233241234567". Other codes keep the number as entered.
				if(bankCode.equals("686")||bankCode.equals("844")||bankCode.equals("863")||bankCode.equals("247")){
					
					walletNo = "233"+wallNo1.substring(1);
				}
				
				String alias = shortCode.equalsIgnoreCase("*389*1#") ? "Default" : getAcctNo(mobile);

				resp = doFundsTransferToBank(amount, walletNo,
						walletNo, bankCode, alias, mobile, pin, appName);
			} else if (transType.equalsIgnoreCase("TAMMD")) {
				l.info(":::: Initiating Transfer to Account ::::");
				
				String amount 	= m.get("AMOUNT");

				String account 	= m.get("ACCT");
				
				String bankCode = m.get("MM_NETWORK");
				
				String wallNo 	= m.get("WALLET_NO");
				
				String alias = shortCode.equalsIgnoreCase("*389*1#") ? "Default" : getAcctNo(mobile);
				
				resp = doMobileMoneyDebit(amount, wallNo,
						account, bankCode, alias, mobile, pin, appName);
				
			} else if (transType.equals("T")) {
				String amount = m.get("AMOUNT");
				String cardNo = m.get("DEST_CARD");
				String alias = shortCode.equalsIgnoreCase("*389*1#") ? "Default" : getAcctNo(mobile);

				resp = doFundsTransferToCard(amount, cardNo, alias, mobile, pin, appName);
			} else if (transType.equals("BILL")) {
				// The amount comes from AMT, and the two account keys contain a space, unlike the
				// keys in other branches.
				String amount = m.get("AMT");
				String billAcct1 = m.get("BILL ACCT_1");
				String billAcct2 = m.get("BILL ACCT_2");
				String biller = m.get("BILLER");
				if (!billAcct1.equals(billAcct2)) {
					return "{\"error\":\"06\",\"msg\":\"Sorry! Account details entered do not match\"}";
				}
				String alias = shortCode.equalsIgnoreCase("*389*1#") ? "Default" : getAcctNo(mobile);
				resp = doBillPayment(amount, biller, billAcct1, alias, mobile, pin, appName);
			} else if (transType.equals("CP")) {
				String new1Pin = m.get("NEW1PIN");
				String new2Pin = m.get("NEW2PIN");
				String oldPin = m.get("OLDPIN");
				// Only the two new PINs are compared here; the old PIN is checked by the gateway,
				// if at all.
				if (!new1Pin.equals(new2Pin)) {
					return "{\"error\":\"06\",\"msg\":\"Sorry! new Pin details entered do not match\"}";
				}
				String alias = shortCode.equalsIgnoreCase("*389*1#") ? "Default" : getAcctNo(mobile);
				resp = doChangePin(oldPin, new1Pin, mobile, appName, alias);
			} else if (transType.equals("MINI")) {
				String alias = shortCode.equalsIgnoreCase("*389*1#") ? "Default" : getAcctNo(mobile);
				resp = doMiniStatement(pin, mobile, appName, alias);
			}

			l.info("Response received from :: " + resp);

		} catch (Exception e) {
			l.error(e, e);
		}

		// An empty result from any cause is replaced, so the user always sees a message.
		if(resp.equals("")){
			resp = "Transaction can not be processed at the moment please try again later";
		}
		
		l.info("Returning json to engine :: " + resp);

		return "{\"error\":\"00\",\"msg\":" + new Gson().toJson(resp) + "}";
	}

	@Override
	public String processUssdResponse(String formatter,
			String msg2format) {
		String w = "";
		try {
			Gson gson = new Gson();
			Map<String, String> m = gson.fromJson(msg2format, Map.class);
			w = m.get("msg");

		} catch (Exception e) {
			l.error(e, e);
		}
		return w;
	}

	/**
	 * Normalises to the 233 prefix: "0241234567" and "+233241234567" both become "233241234567".
	 * Any other form is returned unchanged, and a null number throws.
	 */
	private String formatMobile(String mobile) {
		if (mobile.startsWith("233")) {
			return mobile;
		} else if (mobile.startsWith("0")) {
			mobile = "233" + mobile.substring(1);
		} else if (mobile.startsWith("+")) {
			mobile = mobile.substring(1);
		}
		return mobile;
	}

	/**
	 * Maps the first five characters of a 233-form number to a network name, with a fixed fallback
	 * for unlisted prefixes; a number shorter than five characters throws.
	 */
	private String getProvider(String mobile) {
		String prefix = mobile.substring(0, 5);
		HashMap<String, String> hashMap = new HashMap<>();
		hashMap.put("23320", "VODAFONE");
		hashMap.put("23350", "VODAFONE");
		hashMap.put("23324", "MTN");
		hashMap.put("23354", "MTN");
		hashMap.put("23355", "MTN");
		hashMap.put("23326", "AIRTEL");
		hashMap.put("23356", "AIRTEL");
		hashMap.put("23327", "TIGO");
		hashMap.put("23357", "TIGO");
		hashMap.put("23329", "TIGO");
		hashMap.put("23325", "SURFLINE");
		hashMap.put("23323", "GLO");
		if (hashMap.containsKey(prefix)) {
			return hashMap.get(prefix);
		} else {
			return "MTN";
		}
	}

	/**
	 * Turns the short code into a property key. A 7-character code keeps its last two characters
	 * without '#', so "*389*1#" gives "1". Longer codes keep the last four, so "*389*12#" gives
	 * "*12". Codes of five characters or fewer drop only the first, so "*389#" gives "389". A null
	 * code falls back to key "389".
	 */
	private String getAppName(String code) {

		String c = "";
		try {
			if (code.length() == 7) {
				c = code.substring(code.length() - 2, code.length()).replace(
						"#", "");
			} else if (code.length() > 5) {
				c = code.substring(code.length() - 4, code.length()).replace(
						"#", "");
			} else {
				c = code.substring(1).replace("#", "");
			}

		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			return prop.getProperty("389");
		}

		return prop.getProperty(c);
	}
	
	/**
	 * Returns the property stored under the given name and logs it; a missing key yields null.
	 */
	private String getMobileMoneyCodes(String name) {
		
		String c = "";
		try {
			c = prop.getProperty(name);
			l.info("NETWORK ::: " + c);
			return c;
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			return prop.getProperty("MM_MTN");
		}

	}

	
	/**
	 * Looks up the card alias linked to the subscriber with this mobile number, using only the
	 * first row if several match. When no row is found, or the query fails, the string "null" is
	 * returned rather than a null reference. A failure while closing in finally is thrown to the
	 * caller.
	 */
	public String getAcctNo(String mobile) throws SQLException {

		Connection dbConnection = null;
		
		PreparedStatement preparedStatement = null;

		String acctNo = "null";
		
		String selectSQL = "select a.alias from mobiledb..m_mobile_subscriber_card a, mobiledb..m_mobile_subscriber b where a.subscriber_id = b.id and b.mobile_no = ?";

		try {
			dbConnection = DataSource.getDBConnection();
			preparedStatement = dbConnection.prepareStatement(selectSQL);

			preparedStatement.setString(1, mobile);

			// execute select SQL statement
			ResultSet rs = preparedStatement.executeQuery();

			if (rs.next()) {

				acctNo = rs.getString("alias");

				System.out.println("alias : " + acctNo);

			}

		} catch (SQLException e) {

			System.out.println(e.getMessage());

			return acctNo;
		} finally {

			if (preparedStatement != null) {
				preparedStatement.close();
			}

			if (dbConnection != null) {
				dbConnection.close();
			}

		}

		return acctNo;
	}
	
	

}
