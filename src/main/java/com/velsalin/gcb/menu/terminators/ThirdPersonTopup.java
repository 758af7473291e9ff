/*
 * Tops up another person's phone: processUssdRequest takes the number in MOBILE2TOPUP, the amount,
 * PIN and alias from the engine's JSON and calls MobileGateProcessor.doTopupThirdPerson, with the
 * sender's MSISDN trimmed at "**". The processor's text, or a fixed apology after any exception,
 * returns as {"error":"00","msg":...}, and processUssdResponse extracts that msg for the engine.
 */
package com.velsalin.gcb.menu.terminators;

import com.velsalin.gcb.menu.processor.MobileGateProcessor;
import com.fnm.ussd.engine.util.UssdSessionTerminatorInterface;
import com.google.gson.Gson;

import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * This class will be responsible for processing 
 * all requests related to toping up of orthers
 */
public class ThirdPersonTopup extends UssdSessionTerminatorInterface {

	static Logger logger = null;
	static MobileGateProcessor mobileGateProcessor;

	static {
		// Runs once when the class loads, so every request shares one logger and one
		// MobileGateProcessor.
		logger = new ThirdPersonTopup().getLogger("ThirdPersonTopup");
		mobileGateProcessor = new MobileGateProcessor(logger);
	}

	@Override
	public String processUssdRequest(String jsonReq) {
		
		String response = "";
		try {
			logger.info("ThirdPersonTopup terminator >>> Json Received from USSDEngine");
			Gson gson = new Gson();
			Map<String, String> params = gson.fromJson(jsonReq, Map.class);

			// Only the sender's number is trimmed at "**"; MOBILE2TOPUP is passed on exactly as
			// received.
			String mobile = params.get("MSISDN").split(Pattern.quote("**"))[0];
			String amount = params.get("AMOUNT");
			String pin = params.get("PIN");
			String topupMobile = params.get("MOBILE2TOPUP");
			String alias = params.get("OLDUSERACCT");
			// Requests without OLDUSERACCT fall back to the "Default" alias.
			if(alias == null) {
				alias = "Default";
			}

			response = mobileGateProcessor.doTopupThirdPerson(alias, topupMobile, amount, mobile, pin);
		} catch (Exception ex) {
			ex.printStackTrace();
			response = "You request cannot be processed at the moment. Please try again in a few minutes";
			logger.info("Exception in ThirdPersonTopup >>>" + ex.getMessage());
		}
		System.out.println("Returning json to engine :: " + response);
		logger.info("Returning response to engine :: " + response);
		// The status is "00" on success and failure alike; toJson escapes the text so that the
		// envelope remains valid JSON.
		return "{\"error\":\"00\",\"msg\":" + new Gson().toJson(response) + "}";
	}

	@Override
	public String processUssdResponse(String formatter, String msg2format) {
		String result = "";
		try {
			Gson gson = new Gson();
			Map<String, String> params = gson.fromJson(msg2format, Map.class);

			// Returns null when the envelope has no msg key; a parse error is logged and gives the
			// empty string.
			result = params.get("msg");
		} catch (Exception e) {
			logger.error(e, e);
		}
		return result;
	}

}
