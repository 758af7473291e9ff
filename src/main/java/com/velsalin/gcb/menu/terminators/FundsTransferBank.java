/*
 * Carries out a USSD transfer to another bank: processUssdRequest reads AMOUNT, BANK, ACCOUNT, PIN
 * and OLDUSERACCT from the engine's JSON and passes them, with the trimmed MSISDN, to
 * MobileGateProcessor.doFundsTransferToBank. Its text is returned inside {"error":"00","msg":...},
 * and processUssdResponse extracts that msg for the engine.
 */
package com.velsalin.gcb.menu.terminators;

import com.velsalin.gcb.menu.processor.MobileGateProcessor;
import com.fnm.ussd.engine.util.UssdSessionTerminatorInterface;
import com.google.gson.Gson;

import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class FundsTransferBank extends UssdSessionTerminatorInterface {

	static Logger logger = null;
	static MobileGateProcessor mobileGateProcessor;

	static {
		logger = new FundsTransferBank().getLogger("FundsTransferBank");
		mobileGateProcessor = new MobileGateProcessor(logger);
	}

	@Override
	public String processUssdRequest(String jsonReq) {
		String response = "";
		try {
			logger.info("FundsTransferBank terminator >>> Json Received from USSDEngine");
			Gson gson = new Gson();
			Map<String, String> params = gson.fromJson(jsonReq, Map.class);
			// Only the text before the first "**" is used as the sender's number.
			String mobile = params.get("MSISDN").split(Pattern.quote("**"))[0];
			String amount = params.get("AMOUNT");
			String bankCode = params.get("BANK");
			String accountNumber = params.get("ACCOUNT");
			String pin = params.get("PIN");
			// No "Default" is put in place of a missing OLDUSERACCT here, so the processor can
			// receive a null alias.
			String alias = params.get("OLDUSERACCT");
			
			response = mobileGateProcessor.doFundsTransferToBank(amount, mobile, accountNumber, bankCode, alias, mobile, pin);
		} catch (Exception ex) {
			ex.printStackTrace();
			response = "You request cannot be processed at the moment. Please try again in a few minutes";
			logger.info("Exception in FundsTransferBank >>>" + ex.getMessage());
		}
		System.out.println("Returning json to engine :: " + response);
		logger.info("Returning response to engine :: " + response);
		// Failures are signalled only through the message text, since the error field stays "00".
		return "{\"error\":\"00\",\"msg\":" + new Gson().toJson(response) + "}";
	}

	@Override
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

}
