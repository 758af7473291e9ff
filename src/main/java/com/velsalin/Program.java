/*
 * Sends one PIN-creation request with fixed arguments through the mobile gate processor and prints
 * the result.
 */
package com.velsalin;

import com.velsalin.gcb.menu.processor.MobileGateProcessor;

public class Program {
	public static void main(String[] args) {
		
	MobileGateProcessor processor = new MobileGateProcessor();
		String results = processor.doCreatePin("1301010034154", "233200000001", "2304");
		
		System.out.println("The results >>> " + results);

	}

}
