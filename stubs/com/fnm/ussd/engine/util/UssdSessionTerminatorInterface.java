package com.fnm.ussd.engine.util;

import org.apache.log4j.Logger;

/**
 * Stand-in for the USSD engine's terminator type (the engine is a host program, not rebuilt here).
 * The engine loads a terminator by class name, calls processUssdRequest with the request JSON,
 * then processUssdResponse with the reply to get the text the subscriber sees.
 */
public abstract class UssdSessionTerminatorInterface {

	public abstract String processUssdRequest(String jsonReq);

	public abstract String processUssdResponse(String formatter, String msg2format);

	public Logger getLogger(String name) {
		return Logger.getLogger(name);
	}
}
