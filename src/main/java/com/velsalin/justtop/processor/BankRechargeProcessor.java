/*
 * Wraps XProcessor for top-ups: process sends a PAYMENT debit and doReversal sends a REVERSAL,
 * both through send, which builds the host, the card and the request. Both methods log any
 * exception and turn it into -1, so callers only ever get an int.
 */
package com.velsalin.justtop.processor;

import com.velsalin.http.etc.Card;
import com.velsalin.http.etc.HttpHost;
import com.velsalin.http.etc.TransCode;
import com.velsalin.http.etc.XProcessor;
import com.velsalin.http.etc.XRequest;

import org.apache.log4j.Logger;

/**
 * Debits a registered bank account through the card switch for a top-up, and reverses the debit
 * when the airtime is refused.
 */
public class BankRechargeProcessor {

	static Logger logger = Logger.getLogger(BankRechargeProcessor.class);

	/**
	 * Returns the switch's code: 0 debited, 25 insufficient funds, -1 when it cannot be reached.
	 */
	public static int process(String appId, String autoSwitchIp, String autoSwitchPort, String provider,
			String transid, String bankCode, String mobile, String accountNo, String amount) {
		try {
			// A non-numeric amount or port throws inside the try, so it also returns -1. With
			// provider MTN and mobile 233244000111, the description is justtopup:233244000111:MTN.
			return send(appId, autoSwitchIp, autoSwitchPort, TransCode.PAYMENT, accountNo, transid, bankCode,
					Double.parseDouble(amount), mobile, "justtopup:" + mobile + ":" + provider);
		} catch (Exception e) {
			logger.error("BankRechargeProcessor debit failed >> " + transid, e);
			return -1;
		}
	}

	public static int doReversal(String autoSwitchIp, String accountNo, String transid, String bankCode,
			String description, String reference, double amount) {
		// Unlike process, the app id and the port come from MyProperties; only the address is
		// passed in.
		MyProperties properties = MyProperties.getInstance();
		try {
			logger.info("Reversing " + reference + " for transaction " + transid);
			// The reversal goes out under reference rather than transid, with an empty mobile
			// number.
			return send(properties.getAppId(), autoSwitchIp, properties.getAutoSwitchPort(), TransCode.REVERSAL,
					accountNo, reference, bankCode, amount, "", description);
		} catch (Exception e) {
			logger.error("BankRechargeProcessor reversal failed >> " + reference, e);
			return -1;
		}
	}

	private static int send(String appId, String ip, String port, TransCode transCode, String accountNo,
			String reference, String bankCode, double amount, String mobile, String description) throws Exception {
		HttpHost httpHost = new HttpHost();
		httpHost.setServerAddress(ip);
		httpHost.setPort(Integer.parseInt(port));
		httpHost.setSecureKey(appId);

		Card card = new Card();
		card.setCardNumber(accountNo);
		// Always CA; the expiry and PIN keep their empty defaults.
		card.setAccountType("CA");

		XRequest request = new XRequest();
		request.setCard(card);
		request.setTransCode(transCode);
		request.setReference(reference);
		// The bank code travels in the merchant field.
		request.setMerchantCode(bankCode);
		request.setTransAmount(amount);
		request.setMobileNumber(mobile);
		request.setDescription(description);
		return new XProcessor().process(httpHost, request).getResponse();
	}
}
