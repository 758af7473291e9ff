/*
 * Answers an intermediate USSD action with the same fixed two-entry map on every call, each key a
 * three-digit prefix, a dash and a ten-digit number, each value that number; the incoming JSON is
 * only logged.
 */
package com.velsalin.justtop.action.intermediate;

import com.fnm.ussd.engine.util.UssdActionClassInterface;

import java.util.TreeMap;

import org.apache.log4j.Logger;

public class AirtelTopupDBUsers extends UssdActionClassInterface {
	
   static Logger logger = Logger.getLogger(AirtelTopupDBUsers.class);
	
	public AirtelTopupDBUsers() {
	}

	@Override
	public TreeMap<String, String> processIntermediateAction(String jsonData) {
		logger.info("AirtelTopupDBUsers:::RECEIVED:" + jsonData);
		TreeMap<String, String> result = new TreeMap<String, String>();
		result.put("033-0987343234", "0987343234");
		result.put("214-9765455555", "9765455555");
		return result;
	}
}
