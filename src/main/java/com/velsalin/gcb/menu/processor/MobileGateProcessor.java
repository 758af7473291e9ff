/*
 * Sends one gateway command per operation and returns the gateway's raw response text. Each public
 * do-method scrambles the PIN against the account mobile with scramblePin. It then formats a
 * command made of "?=", a verb, the configured app id and the alias, and passes it to
 * doPosRequest. doPosRequest URL-encodes the command and appends it, with the account mobile as
 * id, to the configured MOBILE_GATE_URL. The inner popBin class builds the time-and-seed based key
 * that doCreatePin sends.
 */
package com.velsalin.gcb.menu.processor;

import com.velsalin.mobile.security.AccessEncoder;
import com.velsalin.mobile.security.Base64Encoder;
import com.velsalin.ussdutils.UssdUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.apache.log4j.Logger;

public class MobileGateProcessor {

	Logger logger;

	public MobileGateProcessor() {

		logger = Logger.getLogger(MobileGateProcessor.class);
	}

	/**
	 * Lets the caller supply a log4j logger. The no-argument constructor uses this class's own
	 * logger.
	 */
	public MobileGateProcessor(Logger logger) {
		super();
		this.logger = logger;
	}

	public String doBalance(String alias,String accountMobile, String pin) {
		String appid = GcbUssdProperties.getAppId();
		String encryptedPin = scramblePin(pin, accountMobile);
		// The command is one space-separated string. After the verb and "*" come the app id, the
		// alias, the literal CA and the scrambled PIN. The other builders insert their extra
		// fields between CA and the PIN.
		String p = String.format("?=B*%s %s CA %s", appid, alias, encryptedPin);
		return doPosRequest(accountMobile, p);
	}

	public String doTopupThirdPerson(String alias ,String mobile, String amount,
			String accountMobile, String pin) {

		// The recipient number is normalised first. The provider lookup and the number placed in
		// the command therefore both use the formatted form.
		String formattedMobile = UssdUtils.formatMobile(mobile);

		String provider = UssdUtils.getProviderByMobile(formattedMobile);

		String encryptedPin = scramblePin(pin, accountMobile);

		String appid = GcbUssdProperties.getAppId();

		String p = String.format("?=VL*%s %s CA %s %s %s 1 0 %s", appid, alias, provider, formattedMobile, amount,
				encryptedPin);

		return doPosRequest(accountMobile, p);

	}

	public String doSelfTopup(String alias,String amount, String accountMobile,
			String pin) {
		// The formatted own number is used only to look up the provider and is not placed in the
		// command, unlike in doTopupThirdPerson.
		String formattedMobile = UssdUtils.formatMobile(accountMobile);
		String provider = UssdUtils.getProviderByMobile(formattedMobile);

		String encryptedPin = scramblePin(pin, accountMobile);
		String appid = GcbUssdProperties.getAppId();
		String p = String.format("?=VL*%s %s CA %s %s 1 0 %s", appid, alias, provider, amount, encryptedPin);
		return doPosRequest(accountMobile, p);
	}

	public String doStatement(String alias,String accountMobile, String pin) {

		String encryptedPin = scramblePin(pin, accountMobile);
		String appid = GcbUssdProperties.getAppId();
		String p = String.format("?=L*%s %s CA %s", appid, alias, encryptedPin);
		return doPosRequest(accountMobile, p);
	}

	public String doDstv(String amount, String dstvNo, String alias,String accountMobile, String pin) {

		String encryptedPin = scramblePin(pin, accountMobile);
		String appid = GcbUssdProperties.getAppId();
		// All bill commands share one layout and differ only in the code after CA. That code is
		// followed by the amount, the customer's bill number and the scrambled PIN.
		String p = String.format("?=BILL*%s %s CA DSTV %s %s %s", appid,alias, amount, dstvNo, encryptedPin);
		return doPosRequest(accountMobile, p);
	}

	public String doGotv(String amount, String gotvNo, String alias,String accountMobile, String pin) {

		String encryptedPin = scramblePin(pin, accountMobile);
		String appid = GcbUssdProperties.getAppId();
		String p = String.format("?=BILL*%s %s CA GOTV %s %s %s", appid,alias, amount, gotvNo, encryptedPin);
		return doPosRequest(accountMobile, p);
	}

	public String doVodafoneAdsl(String amount, String vodaNumber, String alias, String accountMobile, String pin) {

		String encryptedPin = scramblePin(pin, accountMobile);
		String appid = GcbUssdProperties.getAppId();
		String p = String.format("?=BILL*%s %s CA ADSL %s %s %s", appid,alias, amount, vodaNumber, encryptedPin);
		return doPosRequest(accountMobile, p);
	}

	public String doEcgBillPayment(String amount, String ecgNumber,String alias, String accountMobile, String pin) {

		String encryptedPin = scramblePin(pin, accountMobile);
		String appid = GcbUssdProperties.getAppId();
		String p = String.format("?=BILL*%s %s CA ECG %s %s %s", appid,alias, amount, ecgNumber, encryptedPin);
		return doPosRequest(accountMobile, p);
	}

	public String doTVlicencePayment(String amount, String tvlNumber,String alias, String accountMobile, String pin) {

		String encryptedPin = scramblePin(pin, accountMobile);
		String appid = GcbUssdProperties.getAppId();
		String p = String.format("?=BILL*%s %s CA GBCTV %s %s %s", appid,alias, amount, tvlNumber, encryptedPin);
		return doPosRequest(accountMobile, p);
	}

	public String doMtnPostPaid(String amount, String mtnNumber, String alias, String accountMobile, String pin) {

		String encryptedPin = scramblePin(pin, accountMobile);
		String appid = GcbUssdProperties.getAppId();
		String p = String.format("?=BILL*%s %s CA MTNPOST %s %s %s", appid,alias, amount, mtnNumber, encryptedPin);
		return doPosRequest(accountMobile, p);
	}

	public String doFundsTransferToCard(String amount, String cardNumber,String alias, String accountMobile, String pin) {
		String encryptedPin = scramblePin(pin, accountMobile);
		String appid = GcbUssdProperties.getAppId();
		// Unlike the bill commands, the card number comes before the amount here.
		String p = String.format("?=T*%s %s CA %s %s %s", appid,alias, cardNumber, amount, encryptedPin);
		return doPosRequest(accountMobile, p);
	}

	public String doFundsTransferToBank(String amount, String recipientMobile,
			String accountNumber,String bankCode, String alias, String accountMobile, String pin) {

		String encryptedPin = scramblePin(pin, accountMobile);
		String appid = GcbUssdProperties.getAppId();
		// The field order after CA is bank code, account number, recipient mobile, amount and
		// scrambled PIN.
		String p = String.format("?=TAM*%s %s CA %s %s %s %s %s",
				appid,alias,bankCode, accountNumber, recipientMobile, amount, encryptedPin);
		return doPosRequest(accountMobile, p);
	}

	/**
	 * The account number and PIN are Base64-encoded. A popBin key is derived from the encoded PIN
	 * and the current time, then encoded again. The command ends with a fixed "000000", the app id
	 * a second time and AccessEncoder's system date. If popBin returns an empty string, the key
	 * field holds the encoding of that empty string.
	 */
	public String doCreatePin(String accountNumber, String accountMobile, String pin) {

		String encryptedPin = scramblePin(pin, accountMobile);

		String encryptedAcctNumber = encryptData(accountNumber);
		String appid = GcbUssdProperties.getAppId();

		String userSyncKey = this.encryptData(pin);

		popBin pop = new popBin();

		String otp = pop.getOTP2(userSyncKey, new Date());

		String encryptKey = encryptData(otp);

		String p = "?=ACCSYNCP*" + appid + " " + encryptKey + " " + encryptedAcctNumber + " " + encryptedPin + " "
				+ "000000 " + appid + " " + new AccessEncoder().getSystemDate();
		return doPosRequest(accountMobile, p);
	}

	/*
	 * This method generates an Encrypted Mobile Gate pin from the mobile number
	 * and the user pin entered
	 */
	private String scramblePin(String initpin, String phoneNo) {
		// AccessEncoder derives a code from the phone number and PIN. The result is Base64-encoded
		// so it goes into the command as one token.
		String keygen = new AccessEncoder().getESACode(phoneNo,  initpin);
		System.out.println("ESA Code generated");
		return Base64Encoder.encode(keygen);
	}

	/*
	 * This method generates an Encoded String of the passed String
	 */
	public String encryptData(String keygen) {
		// Applies only Base64 encoding to the input, with no key involved.
		return Base64Encoder.encode(keygen);
	}

	private String doPosRequest(String id, String payload) {

		String encodedPayload = encodePayload(payload);

		// The payload must be URL-encoded because it contains spaces, "*", "=" and "?". The id is
		// appended as given. Only the base URL is logged, not the full request that carries the
		// scrambled PIN.
		String url = GcbUssdProperties.getMobileGateUrl() + "?id=" + id + "&msg=" + encodedPayload;
		logger.info("Final Mobile GateUrl >>>" + GcbUssdProperties.getMobileGateUrl());

		String response = UssdUtils.postHttpRequest(url);
		logger.info("Response from Mobile Gate >>>" + response);

		return response;
	}

	/**
	 * Every JVM is required to support UTF-8, so this catch is not expected to run. If it did, an
	 * empty msg parameter would be sent.
	 */
	private String encodePayload(String p) {
		String payload = "";

		try {
			payload = URLEncoder.encode(p, "UTF-8");

		} catch (UnsupportedEncodingException e) {

			logger.info("Error encoding payload >>" + e.getMessage());
			e.printStackTrace();
		}

		return payload;
	}

	/**
	 * Keeps per-call state in fields (calendar, random and the formatted date parts), so one
	 * instance must not serve concurrent calls.
	 */
	public class popBin {

		private Calendar calendar;
		private Random random;

		String month, minute, day, hour;

		public String getOTP2(String key, Date date) {

			String returnVal = "";

			this.calendar = Calendar.getInstance();
			this.calendar.setTime(date);
			this.random = new SecureRandom();

			try {

				// A null or empty key gives an empty string. The key needs at least four
				// characters, because substrings up to index 4 are taken. A shorter key throws,
				// the catch prints the error, and the result is empty.
				if (key != null && !key.equals("")) {

					System.out.println("key for genrating zoor valid......");
					String seed = String.valueOf(this.random.nextLong());
					int seedLength = seed.length();
					int index = this.random.nextInt();
					System.out.println("key for genrating index first...... --- " + index);
					String indexText = String.valueOf(index);
					// Only the last character of the random int is kept, giving a start index of 0
					// to 9. It is capped at seedLength - 5 so the four-character slice fits. For
					// example, a seed of length 6 caps the index at 1.
					index = Integer.parseInt(indexText.substring(indexText.length() - 1));
					System.out.println("keya for genratingmodified to.--- " + index);
					if (seedLength - 5 < index) {

						index = seedLength - 5;
					}
					System.out.println("seda length is  :::" + seedLength);

					int x = calendar.get(Calendar.MONTH);
					if (x < 10) {

						month = "M" + x;
					} else {
						month = String.valueOf(x);
					}

					int y = calendar.get(Calendar.MINUTE);
					if (y < 10) {

						minute = "0" + y;
					} else {
						minute = String.valueOf(y);
					}

					int m = calendar.get(Calendar.DAY_OF_MONTH);

					if (m < 10) {

						day = "0" + m;
					} else {
						day = String.valueOf(m);
					}

					// Calendar.HOUR is the 12-hour field, 0 to 11, so 13:05 gives hour "01".
					int h = calendar.get(Calendar.HOUR);
					if (h < 10) {

						hour = "0" + h;
					} else {
						hour = String.valueOf(h);
					}

					String seedDigits = seed.substring(index, index + 4);

					// Example: key "ABCDEF" at 09:07 on day 5, with seed slice "4821". This gives
					// "D" + "AB" + "07" + "4821" + "05" + "CD" + "09" + "B", which is
					// "DAB07482105CD09B".
					returnVal = key.substring(3, 4) + key.substring(0, 2) + minute + seedDigits + day
							+ key.substring(2, 4) + hour + key.substring(1, 2);

					System.out.println("Current time is ::> generated");

				}

			} catch (Exception ex) {
				System.err.println("Error generating OTP is  ::> " + ex.toString());
			}
			return returnVal;

		}

		/**
		 * Returns 1 when at least 14 days (1,209,600,000 ms, which fits in an int) separate
		 * lastdate from daysDate, and 0 otherwise. A lastdate later than daysDate also gives 0,
		 * and exactly 14 days apart gives 1.
		 */
		public int validatePeriod(long lastdate, Date daysDate) {
			int y = 0;
			long periodMillis = 1000 * 60 * 60 * 24 * 14;

			System.out.println("MILLISECONDS FOR 14DAYS IS ::> " + periodMillis);

			if (daysDate.getTime() - lastdate >= periodMillis) {
				System.out.println("READY FOR UPDATE :::>" + lastdate);
				y = 1;
			} else {

				y = 0;
			}

			return y;

		}

	}

}
