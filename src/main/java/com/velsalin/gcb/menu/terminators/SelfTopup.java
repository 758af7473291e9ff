/*
 * Tops up the caller's own phone from a USSD session: processUssdRequest reads AMOUNT, PIN and
 * OLDUSERACCT, trims MSISDN at "**", and calls MobileGateProcessor.doSelfTopup with alias, amount,
 * mobile and PIN. Whatever text the processor returns, or a fixed apology on any exception, goes
 * back as {"error":"00","msg":...}, which processUssdResponse unpacks.
 */
package com.velsalin.gcb.menu.terminators;

import com.velsalin.gcb.menu.processor.MobileGateProcessor;
import com.fnm.ussd.engine.util.UssdSessionTerminatorInterface;
import com.google.gson.Gson;

import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class SelfTopup extends UssdSessionTerminatorInterface {

	static Logger logger = null;
	static MobileGateProcessor mobileGateProcessor;

	static {
		logger = new SelfTopup().getLogger("SelfTopup");
		mobileGateProcessor = new MobileGateProcessor(logger);
	}

	@Override
	public String processUssdRequest(String jsonReq) {
		String response = "";
		try {
			logger.info("SelfTopup terminator >>> Json Received from USSDEngine");
			Gson gson = new Gson();
			Map<String, String> params = gson.fromJson(jsonReq, Map.class);

			// The trimmed MSISDN serves both as the account holder and as the number being topped
			// up.
			String mobile = params.get("MSISDN").split(Pattern.quote("**"))[0];
			String amount = params.get("AMOUNT");
			String pin = params.get("PIN");
			String alias = params.get("OLDUSERACCT");
			// Requests without OLDUSERACCT use the "Default" alias.
			if(alias == null) {
				alias = "Default";
			}

			response = mobileGateProcessor.doSelfTopup(alias,amount,mobile,pin);
		} catch (Exception ex) {
			ex.printStackTrace();
			response = "You request cannot be processed at the moment. Please try again in a few minutes";
			logger.info("Exception in SelfTopup >>>" + ex.getMessage());
		}
		System.out.println("Returning json to engine :: " + response);
		logger.info("Returning response to engine :: " + response);
		return "{\"error\":\"00\",\"msg\":" + new Gson().toJson(response) + "}";
	}

	@Override
	public String processUssdResponse(String formatter, String msg2format) {
		String result = "";
		try {
			Gson gson = new Gson();
			Map<String, String> params = gson.fromJson(msg2format, Map.class);

			// The formatter argument is ignored; only the msg field of the envelope is returned.
			result = params.get("msg");
		} catch (Exception e) {
			logger.error(e, e);
		}
		return result;
	}

}
