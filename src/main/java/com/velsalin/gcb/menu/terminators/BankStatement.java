/*
 * Produces a bank statement for a USSD session: processUssdRequest parses the engine's JSON into a
 * map, trims MSISDN at the first "**", and asks MobileGateProcessor.doStatement for the text using
 * alias, mobile and PIN. The result is returned in an {"error":"00","msg":...} envelope, which
 * processUssdResponse unpacks to give the engine the msg alone.
 */
package com.velsalin.gcb.menu.terminators;

import com.velsalin.gcb.menu.processor.MobileGateProcessor;
import com.fnm.ussd.engine.util.UssdSessionTerminatorInterface;
import com.google.gson.Gson;

import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class BankStatement extends UssdSessionTerminatorInterface {

	static Logger logger = null;
	static MobileGateProcessor mobileGateProcessor;

	static {
		// getLogger is inherited, so an instance is needed here just to name the logger before any
		// request arrives.
		logger = new BankStatement().getLogger("BankStatement");
		mobileGateProcessor = new MobileGateProcessor(logger);
	}

	@Override
	public String processUssdRequest(String jsonReq) {
		String response = "";
		try {
			logger.info("BankStatement terminator >>> Json Received from USSDEngine");
			Gson gson = new Gson();
			Map<String, String> params = gson.fromJson(jsonReq, Map.class);
			String mobile = params.get("MSISDN").split(Pattern.quote("**"))[0];
			String pin = params.get("PIN");
			String alias = params.get("OLDUSERACCT");
			// Without OLDUSERACCT the alias falls back to "Default" before the statement call.
			if (alias == null) {
				alias = "Default";
			}
			response = mobileGateProcessor.doStatement(alias, mobile, pin);

		} catch (Exception ex) {
			ex.printStackTrace();
			response = "You request cannot be processed at the moment. Please try again in a few minutes";
			logger.info("Exception in BankStatement >>>" + ex.getMessage());
		}
		System.out.println("Returning json to engine :: " + response);
		logger.info("Returning response to engine :: " + response);
		// The error code is "00" even after a failure; toJson quotes and escapes the text so
		// embedded quotes keep the envelope valid JSON.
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
