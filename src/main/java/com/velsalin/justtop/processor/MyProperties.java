/*
 * Holds the JustTopup settings as a lazily created singleton. The constructor loads
 * cfg/justtopup.properties once and copies the known keys into fields served by the getters. It
 * passes any MESSAGE_SERVER value to MessageProcessor. Static methods return fixed SMS texts, most
 * of them carrying a transaction reference.
 */
package com.velsalin.justtop.processor;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.velsalin.justtop.utilities.MessageProcessor;

/*
 * Used to read all properties from the file location 
 * cfg/justtopup.properties
 */
public class MyProperties {
	public String autoswitchIp;
	public String autoswitchPort;
	public String appId;
	public String vasVtuUrl;
	public String dbUrl;
	public String dbPassword;
	public String dbUsername;
	public String vasPublicUrl;
	public String mysqlDriver;
	private final Properties prop = new Properties();
	/**
	 * Set on the first getInstance call; later calls return the same object, so the file is read
	 * once.
	 */
	private static MyProperties instance;
	
	public static MyProperties getInstance(){
		if(instance != null){
			return instance;
		}
		instance = new MyProperties();
		return instance;
	}
	
	private MyProperties() {
		// The path is relative to the working directory; if the file is missing or unreadable, the
		// error is printed, every field stays null and getProperty returns its defaults.
		try (InputStream input = new FileInputStream(
					"cfg/justtopup.properties")) {

			prop.load(input);
			this.vasPublicUrl =prop.getProperty("VAS_PUBLIC_KEY");
			this.dbUrl = prop.getProperty("MYS_DBURI");
			this.dbPassword = prop.getProperty("MYS_DBPWD");
			this.dbUsername = prop.getProperty("MYS_DBUSER");
			this.vasVtuUrl = prop.getProperty("VASVTU_URL");
			this.autoswitchIp = prop.getProperty("AUTOSWITCH_IP");
			this.autoswitchPort = prop.getProperty("AUTOSWITCH_PORT");
			this.appId = prop.getProperty("APP_ID");
			this.mysqlDriver = prop.getProperty("MYS_DBDRIVER");
			// The message server URL is set only when the key is present.
			if (prop.getProperty("MESSAGE_SERVER") != null) {
				MessageProcessor.setServerUrl(prop.getProperty("MESSAGE_SERVER"));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getAutoSwitchIP() {
		return this.autoswitchIp;
	}

	public String getAutoSwitchPort() {
		return this.autoswitchPort;
	}

	public String getAppId() {
		return this.appId;
	}
	
	public String VasVtuUrl(){
		return this.vasVtuUrl;
	}
	
	/**
	 * Fixed here, not read from the file.
	 */
	public static String SmsSenderID(){
		return "eTranzact";
	}
	
	/**
	 * The texts that take a reference end with "~Ref:" followed by the transaction id.
	 */
	public static String TransactionCannotProccessMessage(String transid){
		return "Your transaction cannot be processed at this time, please try again later. ~Ref:" + transid;
	}
	
	public static String InsufficientFundsmessage(String transid){
		return "You have insufficient funds for this transaction. Please confirm your balance and try again. ~Ref:" + transid;
	}
	
	public static String BankDidNotApproveMessage(String transid){
		return "Your bank did not approve this transaction. ~Ref:" + transid;
	}
	
	public static String AccountDebitedMessage(){
		return "Your account has been debited, you will get the airtime topup shortly.";
	}
	
	public static String RechargeSuccessfulMessage(String transid){
		return "Your recharge is successful! ~Ref:"+transid;
	}
	
	
	public String DbUserName(){
		return this.dbUsername;
	}
	
	
	public String DbPassword(){
		return this.dbPassword;
	}
	
	public String DbDriver(){
		return this.mysqlDriver;
	}
	
	public String DbUrl(){
		return this.dbUrl;
	}
	
	
	
	public String VasPublicKeyUrl(){
		return this.vasPublicUrl;
	}

	/**
	 * Any other key of the file, or the default when the file has none.
	 */
	public String getProperty(String key, String defaultValue){
		return prop.getProperty(key, defaultValue);
	}
}
