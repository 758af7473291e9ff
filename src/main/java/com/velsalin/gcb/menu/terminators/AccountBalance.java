/*
 * Answers a USSD balance request: processUssdRequest reads the JSON map sent by the engine, keeps
 * the part of MSISDN before any "**", and passes alias, mobile and PIN to the shared
 * MobileGateProcessor. The processor's text comes back wrapped as {"error":"00","msg":...}, and
 * processUssdResponse later takes the msg field back out of that same shape.
 */
package com.velsalin.gcb.menu.terminators;

import com.velsalin.gcb.menu.processor.MobileGateProcessor;
import com.fnm.ussd.engine.util.UssdSessionTerminatorInterface;
import com.google.gson.Gson;

import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class AccountBalance extends UssdSessionTerminatorInterface {

	static Logger logger = null;
	static MobileGateProcessor mobileGateProcessor;

	static {
		// A throwaway instance is built only to reach the inherited getLogger; the logger and the
		// processor made here are then shared by every request this class handles.
		logger = new AccountBalance().getLogger("AccountBalance");
		mobileGateProcessor = new MobileGateProcessor(logger);
	}

	@Override
	public String processUssdRequest(String jsonReq) {
		String response = "";
		try {
			logger.info("AccountBalance terminator >>> Json Received from USSDEngine");
			Gson gson = new Gson();
			Map<String, String> params = gson.fromJson(jsonReq, Map.class);
			// For "0241234567**2" the split keeps "0241234567", and a value without "**" is kept
			// whole; a missing MSISDN throws here and falls through to the catch.
			String mobile = params.get("MSISDN").split(Pattern.quote("**"))[0];
			String pin = params.get("PIN");
			String alias = params.get("OLDUSERACCT");
			if(alias == null) {
				alias = "Default";
			}
			response = mobileGateProcessor.doBalance(alias,mobile, pin);
		} catch (Exception ex) {
			ex.printStackTrace();
			response = "You request cannot be processed at the moment. Please try again in a few minutes";
			logger.info("Exception in AccountBalance >>>" + ex.getMessage());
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

			result = params.get("msg");
		} catch (Exception e) {
			logger.error(e, e);
		}
		return result;
	}

}
