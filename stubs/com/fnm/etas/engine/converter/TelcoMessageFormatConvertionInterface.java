package com.fnm.etas.engine.converter;

/**
 * Stand-in for the engine HTTP front's translator type (the engine is a host program, not rebuilt
 * here): a telco's HTTP request goes in as a servlet request, the engine's menu reply comes out in
 * the telco's form.
 */
public abstract class TelcoMessageFormatConvertionInterface {

	public abstract String translateInRequestMessage(Object req);

	public abstract Object translateOutResponseMessage(String response);
}
