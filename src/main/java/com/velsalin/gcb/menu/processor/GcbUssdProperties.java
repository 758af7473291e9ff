/*
 * Holds the menu's settings and its fixed customer messages. A static block loads
 * cfg/gcbmenu.properties, resolved against the working directory, once when the class is first
 * used. If the file is missing or unreadable, the error is printed and every property getter
 * returns null. Getters look up their key on each call, while the message methods build fixed
 * text, most of them ending with "~Ref:" and the transaction id.
 */
package com.velsalin.gcb.menu.processor;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class GcbUssdProperties {

	/**
	 * This is shared by all the static getters. Only the static block fills it, and nothing
	 * reloads it afterwards.
	 */
	static Properties prop = new Properties();

	static {

		try {

			InputStream input = new FileInputStream("cfg/gcbmenu.properties");
			// load a properties file
			prop.load(input);
			input.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static String getMobileGateUrl() {

		return prop.getProperty("MOBILE_GATE_URL");
	}

	public static String getAutoSwitchPort() {

		return prop.getProperty("AUTOSWITCH_PORT");
	}

	public static String getAppId() {

		return prop.getProperty("APP_ID");

	}

	public static String VasVtuUrl() {

		return prop.getProperty("VASVTU_URL");
	}

	/**
	 * Returns a constant sender ID that is not read from the properties file.
	 */
	public static String SmsSenderID() {

		return "Paylink";
	}

	/**
	 * Example: transid "T1" gives text ending in "~Ref:T1". A null transid appends the word null.
	 */
	public static String TransactionCannotProccessMessage(String transid) {

		return "Your transaction cannot be processed at this time, please try again later. ~Ref:" + transid;

	}

	public static String InsufficientFundsmessage(String transid) {

		return "You have insufficient funds for this transaction. Please confirm your balance and try again. ~Ref:"
				+ transid;

	}

	public static String BankDidNotApproveMessage(String transid) {

		return "Your bank did not approve this transaction. ~Ref:" + transid;
	}

	public static String AccountDebitedMessage() {

		return "Your account has been debited, you will get the airtime topup shortly.";

	}

	public static String RechargeSuccessfulMessage(String transid) {

		return "Your recharge is successful! ~Ref:" + transid;
	}

	/**
	 * The database credentials and URL come from the MYS_ keys. An absent key returns null.
	 */
	public static String DbUserName() {
		return prop.getProperty("MYS_DBUSER");
	}

	public static String DbPassword() {
		return prop.getProperty("MYS_DBPWD");
	}

	public static String DbDriver() {
		return prop.getProperty("MYS_DBDRIVER");
	}

	public static String DbUrl() {
		return prop.getProperty("MYS_DBURI");
	}

	public static String VasPublicKeyUrl() {

		return prop.getProperty("VAS_PUBLIC_KEY");
	}

}
