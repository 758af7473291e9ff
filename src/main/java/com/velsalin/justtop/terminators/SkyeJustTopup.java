/*
 * Performs a Skye top-up by sending a payment request through an XProcessor to a host whose
 * address and port come from MyProperties. processUssdRequest takes the amount from the short code
 * and passes the provider, reference and MSISDN, with a fixed bank code, to processSkye.
 * processSkye builds a card number from the mobile and sends the payment. The numeric result goes
 * back to the engine as the error field of a JSON reply with a fixed message.
 */
package com.velsalin.justtop.terminators;

import com.velsalin.http.etc.Card;
import com.velsalin.http.etc.HttpHost;
import com.velsalin.http.etc.TransCode;
import com.velsalin.http.etc.XProcessor;
import com.velsalin.http.etc.XRequest;
import com.velsalin.http.etc.XResponse;
import com.velsalin.justtop.processor.MyProperties;
import com.fnm.ussd.engine.util.UssdSessionTerminatorInterface;
import com.google.gson.Gson;

import java.util.Map;

import org.apache.log4j.Logger;

public class SkyeJustTopup extends UssdSessionTerminatorInterface {
	
	static Logger logger = null;

	static {

		logger = new SkyeJustTopup().getLogger("SkyeJustTopup");
	}

	@Override
	public String processUssdRequest(String jsonReq) {
		String resp = "";
		try {
			logger.info("Json Received from USSDEngine: " + jsonReq);

			Gson gson = new Gson();

			Map<String, String> map = gson.fromJson(jsonReq, Map.class);
			String sc = map.get("SHORTCODE");
			// The amount is the text after the last "*" with "#" removed, e.g. "*123*45*500#"
			// gives "500".
			String amt = sc.substring(sc.lastIndexOf("*") + 1).replace("#", "");
			
			
			int result = processSkye(map.get("PROVIDER"), map.get("REFERENCE"),"076", map.get("MSISDN"), amt);
			// A result of 0 is reported as "00"; other results such as -1 or 99 from processSkye
			// pass through as text, and an exception here leaves the error field empty.
			if (result == 0){
				resp = "00";
			}else{
				resp = String.valueOf(result);
			}
			
		} catch (Exception e) {
			logger.error("processUssdRequest()", e);
		}

		return "{\"error\":\"" + resp + "\",\"msg\":\"::Skye Returns\"}";
	}

	public String processUssdResponse(String formatter, String msg2format) {
       return null;
	}
	
/**
 * Returns -1 when the processor gives no response, 99 when building or sending the request throws,
 * and otherwise the processor's own response code.
 */
public int processSkye(String provider, String reference, String bankCode, String mobile, String amount){
		
		// This is parsed before the try, so a non-numeric port escapes to processUssdRequest,
		// whose catch leaves the error field empty.
		int port = Integer.parseInt(MyProperties.getInstance().getAutoSwitchPort());
    	int response = -1;
		
		HttpHost httpHost = new HttpHost();
    	httpHost.setServerAddress(MyProperties.getInstance().getAutoSwitchIP());
    	httpHost.setPort(port);
    	String key = "<SECURE_KEY>";
    	httpHost.setSecureKey(key);
    	
    	// strip the local "0" or "234" country prefix from the mobile number
    	if (mobile.startsWith("0")){
    		mobile = mobile.substring(1);
    	}else if(mobile.startsWith("234")){
    		mobile = mobile.substring(3);
    	}
    	// For example, bank code "076" and mobile "08031234567" give "0768898031234567".
    	String pan = bankCode + "889" + mobile;
    	
    	String expiration = MyProperties.getInstance().getProperty("SKYE_CARD_EXPIRY", null);
    	
    	String pin = MyProperties.getInstance().getProperty("SKYE_CARD_PIN", null);
    	
    	System.out.println("Skye Pan :::" + pan);
    	
    	Card card = new Card();
    	card.setCardNumber(pan);
    	card.setCardExpiration(expiration);
    	card.setAccountType("CA");
    	card.setCardPin(pin);
    	
    	
    	XProcessor processor = new XProcessor();
    	XResponse xResponse = null;
		try {
			XRequest xrequest = new XRequest();
			xrequest.setCard(card);
			xrequest.setTransCode(TransCode.PAYMENT);
			
			xrequest.setReference(reference);
	    	xrequest.setMerchantCode("0440019910");
	    	
			// A non-numeric amount throws here and is reported as 99.
			xrequest.setTransAmount(Double.parseDouble(amount));
			xrequest.setMobileNumber(mobile);
			xrequest.setDescription("instant:skye-topup:"  + mobile + ":" + provider.toUpperCase ());
			    	
			
			xResponse = processor.process(httpHost, xrequest);
			if(xResponse!=null){
				response = xResponse.getResponse();
				
			}
		} catch (Exception e) {
			response = 99;
			logger.error("processSkye()", e);
		}
    	
    	
    	return response;	
	}

}
