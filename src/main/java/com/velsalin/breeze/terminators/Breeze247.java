/*
 * Passes USSD engine requests on to an external USSD service over HTTP. processUssdRequest reads
 * the engine's JSON and takes the mobile number and session id from MSISDN. It sends SCBMENU, or
 * SHORTCODE when SCBMENU is blank, and wraps the raw reply in a JSON object for the engine.
 * processUssdResponse later unwraps that object and returns only its msg field. One logger, set in
 * a static block, is shared by all instances.
 */
package com.velsalin.breeze.terminators;

import com.velsalin.justtop.dao.GenericDAO;
import com.velsalin.justtop.processor.JustTopupProcessor;
import com.velsalin.justtop.processor.MyProperties;
import com.velsalin.ussdutils.UssdUtils;
import com.fnm.ussd.engine.util.UssdSessionTerminatorInterface;
import com.google.gson.Gson;

import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 *         This is the terminator subclass for handling 
 *         and redirection of requests to Breeze ussd engine.
 */
public class Breeze247 extends UssdSessionTerminatorInterface {

	static Logger logger		= null;
	JustTopupProcessor justTopup = new JustTopupProcessor(logger);
	GenericDAO dao				= new GenericDAO();
	
	static {
		// getLogger is an inherited instance method, so a temporary instance is built only to
		// reach it.
		logger = new Breeze247().getLogger("Breeze247");
	}
	
	
	/** Remap the engine request to Breeze format,
	 *  forward it with a get request
	 *  and wrap the reply for the engine
	 */
	public String processUssdRequest(String jsonReq) {
		
		String response = "";
		
		 try{
		     logger.info("Breeze247 terminator >>> Json Received from USSDEngine: " + jsonReq);
		     Gson j 		 	  = new Gson();
		     Map <String, String> m = j.fromJson(jsonReq, Map.class);
		     // MSISDN holds the number and session joined by "**". For example "233200000001**45*"
		     // gives mobile "233200000001" and, once the stars are stripped, session "45". Without
		     // "**", reading index 1 throws, and the catch leaves the reply empty.
		     String [] mobileSession = m.get("MSISDN").split(Pattern.quote("**"));
		     String mobile = mobileSession[0];
		     String sessionId = mobileSession[1].replace("*", "");
		     
		     String shortcode = m.get("SHORTCODE");
		     String scbmenu = m.get("SCBMENU");
		     
		     String msg = shortcode;
		     if (scbmenu != null && !scbmenu.trim().equals("")) {
		    	 msg = scbmenu;
		     }
		     
		     String engineProvider = m.get("PROVIDER");
		     
		     // The base URL comes from the BREEZE_URL property, with a built-in default; the
		     // provider parameter is fixed in the string.
		     String url = MyProperties.getInstance().getProperty("BREEZE_URL", "http://203.0.113.5/ussd/") + "?provider=MTNGH" + "&msisdn=" + mobile + "&sessionid=" + sessionId + "&msg="+msg;
		     
		     logger.info("Breeze247 final url >>> : " + url);
		     
		     response = UssdUtils.postHttpRequest(url);
		     logger.info("Response from Breez >>> : " + response);
		      		
	     } catch(Exception e){
	    	 System.out.println("processUssdRequest() >>" + e.getMessage());
	    	 e.printStackTrace();
	    	 logger.error("processUssdRequest()",e);
	      }  
		 
		 System.out.println("Returning json to engine :: "+response);
		 logger.info("Returning json to engine :: "+response);
		 // Every reply, even after an exception, is sent with error "00". Gson escapes the reply
		 // as a JSON string, so an empty reply becomes "msg":"".
		 return "{\"error\":\"00\",\"msg\":"+new Gson().toJson(response)+"}";
	}
		

	/** Extract the msg field from the response json 
	 */
	public String processUssdResponse(String formatter, String msg2format) {
		
		String w = "";
		try{
	    	  Gson gson 		  		  = new Gson();
	    	  Map <String,String> m = gson.fromJson(msg2format, Map.class);
              // Returns the msg field set by processUssdRequest; if parsing fails, the empty
              // string is returned.
              w = m.get("msg");
             
         }catch(Exception e){
  		  logger.error(e,e);
  	         }
		 return w;
	 }
	
	
}
