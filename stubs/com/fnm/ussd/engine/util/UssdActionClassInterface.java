package com.fnm.ussd.engine.util;

import java.util.TreeMap;

/**
 * Stand-in for the USSD engine's action class type (the engine is a host program, not rebuilt
 * here): the engine calls it with the request JSON between menus and keeps the map it returns.
 */
public abstract class UssdActionClassInterface {

	public abstract TreeMap<String, String> processIntermediateAction(String jsonData);
}
