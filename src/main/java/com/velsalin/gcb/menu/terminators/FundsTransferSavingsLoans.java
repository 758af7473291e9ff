/*
 * Sends a USSD transfer to a savings and loans destination through the same bank-transfer call:
 * the code in SAVNLOANS takes the bankCode slot of doFundsTransferToBank, alongside AMOUNT,
 * ACCOUNT, PIN, alias and the MSISDN trimmed at "**". The reply is wrapped as
 * {"error":"00","msg":...}, and processUssdResponse returns its msg.
 */
package com.velsalin.gcb.menu.terminators;

import com.velsalin.gcb.menu.processor.MobileGateProcessor;
import com.fnm.ussd.engine.util.UssdSessionTerminatorInterface;
import com.google.gson.Gson;

import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class FundsTransferSavingsLoans extends UssdSessionTerminatorInterface {

	static Logger logger = null;
	static MobileGateProcessor mobileGateProcessor;

	static {
		logger = new FundsTransferSavingsLoans().getLogger("FundsTransferSavingsLoans");
		mobileGateProcessor = new MobileGateProcessor(logger);
	}

	@Override
	public String processUssdRequest(String jsonReq) {
		String response = "";
		try {
			logger.info("FundsTransferSavingsLoans terminator >>> Json Received from USSDEngine");
			Gson gson = new Gson();
			Map<String, String> params = gson.fromJson(jsonReq, Map.class);
			String mobile = params.get("MSISDN").split(Pattern.quote("**"))[0];
			String amount = params.get("AMOUNT");
			// Only the key differs from the bank transfer; this value travels in the same argument
			// position that BANK uses there.
			String bankCode = params.get("SAVNLOANS");
			String accountNumber = params.get("ACCOUNT");
			String pin = params.get("PIN");
			// A missing OLDUSERACCT stays null rather than becoming "Default".
			String alias = params.get("OLDUSERACCT");
			
			response = mobileGateProcessor.doFundsTransferToBank(amount, mobile, accountNumber, bankCode, alias, mobile, pin);
		} catch (Exception ex) {
			ex.printStackTrace();
			response = "You request cannot be processed at the moment. Please try again in a few minutes";
			logger.info("Exception in FundsTransferSavingsLoans >>>" + ex.getMessage());
		}
		System.out.println("Returning json to engine :: " + response);
		logger.info("Returning response to engine :: " + response);
		// Gson escapes the response text so that it forms a valid JSON string inside the
		// hand-built envelope.
		return "{\"error\":\"00\",\"msg\":" + new Gson().toJson(response) + "}";
	}

	@Override
	public String processUssdResponse(String formatter, String msg2format) {
		String result = "";
		try {
			Gson gson = new Gson();
			Map<String, String> params = gson.fromJson(msg2format, Map.class);

			// Yields null if msg is absent, and the empty string if msg2format cannot be parsed.
			result = params.get("msg");
		} catch (Exception e) {
			logger.error(e, e);
		}
		return result;
	}

}
