/*
 * Counts the accounts a caller has registered with one bank, for an intermediate USSD step. The
 * JSON request gives the mobile number and the short code, and the short code's first parameter
 * names the bank. A new JustTopupProcessor queries the subscriber table through GenericDAO, and
 * the count is returned in a TreeMap under NO_OF_ACCOUNT.
 */
package com.velsalin.justtop.action.intermediate;

import com.velsalin.justtop.model.UssdSubscriber;
import com.velsalin.justtop.processor.JustTopupProcessor;
import com.velsalin.justtop.terminators.BankJustTopup;
import com.velsalin.justtop.utilities.UssdUtilities;
import com.fnm.ussd.engine.util.UssdActionClassInterface;
import com.google.gson.Gson;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class JustTopupDbVerify extends UssdActionClassInterface {
	
	/**
	 * Static but set in the constructor, so every instance shares the logger that the latest
	 * constructor call set.
	 */
	static Logger logger = null;
	JustTopupProcessor topupProcessor;
	public JustTopupDbVerify() {
		logger = new BankJustTopup().getLogger("BankJustTopup");
	}

	@Override
	public TreeMap<String, String> processIntermediateAction(String jsonData) {
		// A new processor, and with it a new GenericDAO, is built on every call; all of them share
		// one connection pool.
		topupProcessor = new JustTopupProcessor(this.logger);
		logger.info("JustTopupDbVerify:::RECEIVED:" + jsonData);
		System.out.println("JustTopupDbVerify:::RECEIVED:" + jsonData);
		Gson gson = new Gson();
		// Gson turns the JSON object into a map, and the code reads MSISDN and SHORTCODE as
		// strings; if MSISDN is absent, the split below throws a NullPointerException.
		Map<String, String> params = gson.fromJson(jsonData, Map.class);
		// Keeps the part before the first literal "**", which must be quoted because * is a regex
		// metacharacter: "0987343234**1" gives "0987343234", and a value without "**" is kept
		// whole.
		String mobile = params.get("MSISDN").split(Pattern.quote("**"))[0];
		String shortcode = params.get("SHORTCODE");
		
		String [] parameters = UssdUtilities.getShortCodeParameters(shortcode);
		String bankCode  = parameters[0]; 
		logger.info("JustTopupDbVerify:::Getting registered accounts :"+mobile+" BankCode >> "+bankCode);
		List<UssdSubscriber>subscriberAccounts = topupProcessor.getRegisteredAccountsByMobile(mobile,bankCode);
		
		TreeMap<String, String> result = new TreeMap<String, String>();
		// With no accounts the map stays empty; otherwise it holds the count as text, so two
		// accounts give NO_OF_ACCOUNT = "2".
		if( subscriberAccounts.size() > 0){
			logger.info("JustTopupDbVerify::Account sucessfully verified No ofAccounts found >> "+subscriberAccounts.size());
			System.out.println("Account sucessfully verified No ofAccounts found >> "+subscriberAccounts.size());
			result.put("NO_OF_ACCOUNT", ""+subscriberAccounts.size());
		}
		logger.info("JustTopupDbVerify:::Account successfully verified No ofAccounts found >> "+subscriberAccounts.size());
		return result;
	}

}
