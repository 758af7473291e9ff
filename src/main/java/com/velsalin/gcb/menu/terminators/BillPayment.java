/*
 * Routes a USSD bill payment by its BILLERCHOICE field: after reading amount, biller id, PIN and
 * alias from the engine's JSON, it lowercases the choice and calls the matching
 * MobileGateProcessor method for dstv, gotv, ecg, gbcl, mtnpp or adsl, each with the same five
 * arguments. The reply is returned as {"error":"00","msg":...}, and processUssdResponse pulls msg
 * back out.
 */
package com.velsalin.gcb.menu.terminators;

import com.velsalin.gcb.menu.processor.MobileGateProcessor;
import com.fnm.ussd.engine.util.UssdSessionTerminatorInterface;
import com.google.gson.Gson;

import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class BillPayment extends UssdSessionTerminatorInterface {

	static Logger logger = null;
	static MobileGateProcessor mobileGateProcessor;

	static {
		// The logger is registered under "DstvPayment", so entries for every biller choice appear
		// under that name.
		logger = new BillPayment().getLogger("DstvPayment");
		mobileGateProcessor = new MobileGateProcessor(logger);
	}

	@Override
	public String processUssdRequest(String jsonReq) {
		String response = "";
		try {
			logger.info("DstvPayment terminator >>> Json Received from USSDEngine");
			Gson gson = new Gson();
			// Gson fills a raw Map, so a numeric JSON value arrives as a Double and fails when
			// read into a String variable below, ending in the catch.
			Map<String, String> params = gson.fromJson(jsonReq, Map.class);
			String mobile = params.get("MSISDN").split(Pattern.quote("**"))[0];
			String amount = params.get("AMOUNT");
			String billerid = params.get("BILLERID");
			String billerchoice = params.get("BILLERCHOICE");
			String pin = params.get("PIN");
			String alias = params.get("OLDUSERACCT");
			if(alias == null) {
				alias = "Default";
			}
			
			// do choice based billpayment
			if(billerchoice != null) {
				// Lowercasing makes the match case-insensitive, so "DSTV" and "Dstv" both reach
				// doDstv.
				billerchoice = billerchoice.toLowerCase();
				
				// A missing or unlisted choice matches no branch and leaves response as the empty
				// string, so the engine receives an empty msg with error "00".
				if(billerchoice.equals("dstv")) {
					response = mobileGateProcessor.doDstv(amount, billerid, alias, mobile, pin);
				} else if(billerchoice.equals("gotv")) {
					response = mobileGateProcessor.doGotv(amount, billerid, alias, mobile, pin);
				} else if(billerchoice.equals("ecg")) {
					response = mobileGateProcessor.doEcgBillPayment(amount, billerid, alias, mobile, pin);
				} else if(billerchoice.equals("gbcl")) {
					response = mobileGateProcessor.doTVlicencePayment(amount, billerid, alias, mobile, pin);
				} else if(billerchoice.equals("mtnpp")) {
					response = mobileGateProcessor.doMtnPostPaid(amount, billerid, alias, mobile, pin);
				} else if(billerchoice.equals("adsl")) {
					response = mobileGateProcessor.doVodafoneAdsl(amount, billerid, alias, mobile, pin);	
				}
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			response = "You request cannot be processed at the moment. Please try again in a few minutes";
			logger.info("Exception in DstvPayment >>>" + ex.getMessage());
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

			// Returns null when the parsed JSON has no msg key; only a parse failure yields the
			// empty string.
			result = params.get("msg");
		} catch (Exception e) {
			logger.error(e, e);
		}
		return result;
	}

}
