/*
 * Handles one USSD request that either registers a bank account for mobile top-up or tops up
 * airtime from an account already registered, then returns a small JSON reply to the engine. The
 * request JSON gives the caller's number, the dialled short code and the network, and the short
 * code is split into a bank code and an amount. An amount of exactly "0", or a caller with no
 * registered account at that bank, takes the registration path; otherwise the top-up path runs.
 * Both paths check the account against the mobile through JustTopupProcessor and put the
 * user-facing text into one UssdTransactionLog, whose message becomes the reply.
 */
package com.velsalin.justtop.terminators;

import com.velsalin.justtop.dao.GenericDAO;
import com.velsalin.justtop.model.UssdMemberBank;
import com.velsalin.justtop.model.UssdSubscriber;
import com.velsalin.justtop.model.UssdTransactionLog;
import com.velsalin.justtop.processor.JustTopupProcessor;
import com.velsalin.justtop.utilities.UssdUtilities;
import com.velsalin.ussdutils.UssdUtils;
import com.fnm.ussd.engine.util.UssdSessionTerminatorInterface;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class BankJustTopup extends UssdSessionTerminatorInterface {
	
	static Logger logger = null;

	static {

		logger = new BankJustTopup().getLogger("BankJustTopup");
	}

	@Override
	public String processUssdRequest(String jsonReq) {
		// A new DAO, processor and transaction log are made for each request, so nothing carries
		// over between callers; tlog is replaced when a top-up runs and otherwise only has its
		// message set here.
		GenericDAO dao = new GenericDAO ();
		JustTopupProcessor justTopup = new JustTopupProcessor(logger);
		UssdTransactionLog tlog = new UssdTransactionLog();
		// Reply error code: it stays "00" unless an exception reaches the catch below, which sets
		// "99".
		String error = "00";
		try {
			logger.info("BankJustTopup terminator >>> Json Received from USSDEngine: " + jsonReq);

			Gson gson = new Gson();

			Map<String, String> map = gson.fromJson(jsonReq, Map.class);
			
			
			// Keeps only the text before the first "**", e.g. "08012345678**7" gives
			// "08012345678"; a missing MSISDN key throws here and ends in the "99" reply.
			String mobile = map.get("MSISDN").split(Pattern.quote("**"))[0];
			String shortcode = map.get("SHORTCODE");
			String engineProvider = map.get("PROVIDER");
			String provider = UssdUtils.getProviderByTelcoCall (engineProvider);
			// Index 0 is taken as the bank code and index 1 as the amount; with fewer than two
			// parameters this throws and ends in the "99" reply.
			String[] parameters = UssdUtilities.getShortCodeParameters (shortcode);
			String bankCode = parameters[0];
			String  amount = parameters[1];
			
			
			System.out.println("Bank Code is >>>" + bankCode);
			logger.info("Bank Code is >>>" + bankCode);
			
			
			UssdMemberBank memberBank = dao.getMemberBankByBankCode (bankCode);
			System.out.println("Member bank is >>>>");
			logger.info("Member bank is >>>>");
			System.out.println(memberBank);
			logger.info(memberBank);
			
			//-----Decide on action, perform account registration or do topup
			boolean isRegistration = false;
			List<UssdSubscriber> subscribers = new ArrayList<UssdSubscriber>();
			
			// This is a string comparison, so only the literal "0" forces registration; "00" or
			// "0.0" fall through to the account lookup.
			if (amount.equals("0")) {
				//XX*ZZZ*0#
				isRegistration = true;
				
			}else {
				// With a non-zero amount, a caller who has no registered account at this bank is
				// registered first and then topped up in the registration branch.
				subscribers = justTopup.getRegisteredAccountsByMobile (mobile,bankCode);
				if ( subscribers.size () == 0) {
					isRegistration = true;
				}
				
			}
			
			
			

			if (!isRegistration) {
				System.out.println("BankJustTopup User profile already exist processing topup for Mobile is >>>" + mobile);
				logger.info("BankJustTopup User profile already exist processing topup for Mobile is >>>" + mobile);
					
				// Because of the break, only the first subscriber whose bank code equals the
				// member bank's is handled; if none matches, this method sets no message on tlog.
				for (UssdSubscriber subscriber : subscribers) {
					System.out.println(subscriber.getBankCode());
					System.out.println(subscriber.getAppcode());
					System.out.println(subscriber.getId ());
					System.out.println(subscriber.getMobileNo ());
					// memberBank comes from the DAO lookup above; if it is null this call throws
					// and the reply becomes the generic "99" message.
					if (subscriber.getBankCode().equals(memberBank.getBankCode())) {
						UssdSubscriber verifiedAccount =
								justTopup.verifyBankAccount(mobile, subscriber.getAccountNo(), memberBank);
						if (verifiedAccount != null) {
							System.out.println("BankJustTopup User profile already exist " + "Account number is >> "
									+ subscriber.getAccountNo() + " , Mobile is >>>" + mobile);
							logger.info("BankJustTopup User profile already exist " + "Account number is >> "
									+ subscriber.getAccountNo() + " , Mobile is >>>" + mobile);
							// processTopUp returns a new log that replaces tlog, so its response
							// message is what the engine receives.
							tlog = justTopup.processTopUp(subscriber, amount, provider);
						} else {
							System.out.println("BankJustTopup Verification failed for account number  >>> " + subscriber.getAccountNo()
									+ " Mobile is >>>" + mobile);
							logger.info("BankJustTopup Web service Verification failed for account number  >>> "
									+ subscriber.getAccountNo() + " Mobile is >>>" + mobile);
							tlog.setResponseMessage("Your account " + subscriber.getAccountNo()
									+ " and phone number do not match. Please visit your branch to update your records. Thank you.");
							System.out.println(tlog.getResponseMessage());
							logger.info (tlog.getResponseMessage());
						}
						break;
					}
				}
				
				
					
				
				}else {
				System.out.println ("BankJustTopup Initiating registration >>>  ");
				logger.info ("BankJustTopup Initiating registration >>>  ");
				
				// The account to register comes from the engine's ACCOUNT field, not from the
				// short code.
				String accountNumber = map.get ("ACCOUNT");
				System.out.println ("BankJustTopup Initiating registration for account Number >>>  " + accountNumber 
						+ " Mobile is >>>" + mobile);
				logger.info ("BankJustTopup Initiating registration for account Number >>>  " + accountNumber 
						+ " Mobile is >>>" + mobile);
				
				UssdSubscriber subscriber = justTopup.verifyBankAccount (mobile, accountNumber, memberBank);
				if (subscriber != null) {
					System.out.println("BankJustTopup Verification successful for account number  >>> "
							+ accountNumber + " Saving profile >>>");
					logger.info("BankJustTopup Verification successful for account number  >>> "
							+ accountNumber + " Saving profile >>>");
					
					boolean registered = justTopup.registerForJustTopUp(subscriber, shortcode);
					if (registered) {
						System.out.println("BankJustTopup Account number " + accountNumber
								+ " successfully registered for justtopup , Mobile is >>>" + mobile);
						logger.info("BankJustTopup Account number " + accountNumber
								+ " successfully registered for justtopup , Mobile is >>>" + mobile);
						
						logger.info("BankJustTopup Topping up mobile >>" + mobile + " with  amount" + amount);
						// A first-time caller who reaches registration with a positive amount,
						// e.g. "500", is topped up straight away; an amount of "0" only confirms
						// the registration.
						if (Double.parseDouble (amount) > 0) {
							System.out.println ("BankJustTopup Now processing topup for account >>" + accountNumber
									+ " Mobile is >>>" + mobile);
							logger.info ("BankJustTopup Now processing topup for account >>" + accountNumber 
									+ " Mobile is >>>" + mobile);
							tlog = justTopup.processTopUp(subscriber, amount, provider);
						} else {
							tlog.setResponseMessage("Account number " + accountNumber + " successfully registered for justtopup");
						}

					} else {
						logger.info("BankJustTopup Saving user profile failed >> "
								+ subscriber.getAccountNo() + " , Mobile is >>>" + mobile);

						tlog.setResponseMessage("Unknown error saving profile with account number " + accountNumber);
					}
					

				} else {
					System.out.println("BankJustTopup Verification failed for account number " +
							" >>> " + accountNumber + " Mobile is >>>" + mobile);
					logger.info("BankJustTopup Verification failed for account number " + 
							" >>> " + accountNumber + " Mobile is >>>" + mobile);
					tlog.setResponseMessage("Your account " + accountNumber + 
							" and phone number do not match. Please visit your branch to update yout records. Thank you");
					System.out.println(tlog.getResponseMessage());
					logger.info(tlog.getResponseMessage());
				}
				
			}
			System.out.println("Response received from doBanlance :: " + tlog.getResponseMessage());
			logger.info("Response received from doBanlance :: " + tlog.getResponseMessage());
			
		} catch (Exception e) {
			System.out.println("processUssdRequest() >>" + e.getMessage());
			e.printStackTrace();
			logger.error("processUssdRequest()", e);
			error = "99";
			tlog.setResponseMessage("Your transaction cannot be processed at this time, please try again later.");
		}
		System.out.println("Returning json to engine :: " + tlog.getResponseMessage());
		logger.info("Returning json to engine :: " +  tlog.getResponseMessage());
		// The reply is built by string concatenation in the {"error":...,"msg":...} shape that
		// processUssdResponse reads back.
		return "{\"error\":\"" + error + "\",\"msg\":\"" + 
						 tlog.getResponseMessage() + "\"}";
	}

	/**
	 * Pulls the msg field out of the JSON built by processUssdRequest; any parse failure is logged
	 * and gives an empty string.
	 */
	public String processUssdResponse(String formatter, String msg2format) {

		String msg = "";

		try {
			Gson gson = new Gson();
			Map<String, String> map = gson.fromJson(msg2format, Map.class);
			msg = map.get("msg");

		} catch (Exception e) {
			logger.error(e, e);
		}

		return msg;
	}

}
