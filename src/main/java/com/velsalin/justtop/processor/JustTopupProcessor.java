/*
 * Runs the JustTopup business steps over GenericDAO: looking up a mobile's registered accounts,
 * checking a bank account and building a subscriber from it, registering that subscriber, and
 * buying airtime. A top-up first debits the account through BankRechargeProcessor and then asks
 * the VTU service for airtime. If that request fails, it reverses the debit, and in every case it
 * writes a transaction log row. Settings and message texts come from MyProperties.
 */
package com.velsalin.justtop.processor;

import com.velsalin.justtop.dao.GenericDAO;
import com.velsalin.justtop.model.UssdMemberBank;
import com.velsalin.justtop.model.UssdSubscriber;
import com.velsalin.justtop.model.UssdTransactionLog;
import com.velsalin.justtop.utilities.UssdUtilities;
import com.velsalin.ussdutils.UssdUtils;

import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class JustTopupProcessor {
	
	Logger logger;
    GenericDAO genericDAO;
	
	/**
	 * Each instance opens its own GenericDAO, on the pool that all of them share.
	 */
	public JustTopupProcessor(){
		logger = Logger.getLogger(JustTopupProcessor.class);
		genericDAO = new GenericDAO();
	}
	
	/**
	 * Same as the no-argument constructor, but logs to the given logger.
	 */
	public JustTopupProcessor(Logger log){
		logger = log;
		genericDAO = new GenericDAO();
	}
	
	public List<UssdSubscriber>getRegisteredAccountsByMobile(String mobile,String bankCode){
		System.out.println("getRegisteredAccountsByMobile Mobile is >>> "+mobile);
		logger.info("getRegisteredAccountsByMobile Mobile is >>> "+mobile+ " bankCode >>>"+bankCode);
		logger.info("JustTopup:::Connection Properties Url >>> "+MyProperties.getInstance().DbUrl()+" Uname >>>"+MyProperties.getInstance().DbUserName());
		return genericDAO.getUssdSubscriberByMobile(mobile,bankCode);
	}
	
	
	/**
	 * The log records "0" when both the debit and the VTU succeed, "-1" when the VTU fails after a
	 * debit, and "25" when the debit status is 5 or 25. Any other debit status is stored as text,
	 * so status 12 gives "12". The log row is returned even if saving it fails.
	 */
	public UssdTransactionLog processTopUp(UssdSubscriber subscriber,String amount,String provider){
		
		String transid = UssdUtilities.generateUniqueId(subscriber.getMobileNo());
		// A null or blank provider is derived from the subscriber's mobile number.
		if(provider == null){
			provider = UssdUtils.getProviderByMobile(subscriber.getMobileNo());
		}else if(provider.trim().equals("")){
			provider = UssdUtils.getProviderByMobile(subscriber.getMobileNo());
		}
		
		String appid = MyProperties.getInstance().getAppId();
		String response = "";
		String smsMessage = "";
		
		int debitStatus =  BankRechargeProcessor.process(MyProperties.getInstance().getAppId(),
				MyProperties.getInstance().getAutoSwitchIP(),
				MyProperties.getInstance().getAutoSwitchPort(), provider, transid, subscriber.getBankCode(), 
				subscriber.getMobileNo(), subscriber.getAccountNo(), amount);
		// After a debit, only the debited notice is sent by SMS here; the success or failure text
		// is kept in the log row.
		if(debitStatus == 0){
			boolean isSendingSms = UssdUtils.sendSMS(subscriber.getMobileNo(), MyProperties.AccountDebitedMessage(), MyProperties.SmsSenderID(), transid);
			logger.info("Sending SMS >>"+isSendingSms);
			int vtuStatus = UssdUtilities.doVTUOne(amount, MyProperties.getInstance().VasVtuUrl(),transid, provider, subscriber.getMobileNo());
			logger.info("VTU Response on thread >>>"+vtuStatus);
			// A failed VTU triggers a reversal of the same amount under the same transid;
			// Double.parseDouble throws NumberFormatException if the amount is not numeric.
			if(vtuStatus == 0){
				response = "0";
				smsMessage  = MyProperties.RechargeSuccessfulMessage(transid);
			}else{
				//do a reversal
				BankRechargeProcessor.doReversal(MyProperties.getInstance().getAutoSwitchIP(), subscriber.getAccountNo(), 
						  transid, subscriber.getBankCode(), "Failed JustTopup Reversal", transid,
						  Double.parseDouble(amount));
				response = "-1";
				smsMessage  = MyProperties.TransactionCannotProccessMessage(transid);
			}
		}else if(debitStatus == 5 || debitStatus == 25){
			response = "25";
			smsMessage  = MyProperties.InsufficientFundsmessage(transid);
			UssdUtils.sendSMS(subscriber.getMobileNo(), smsMessage, MyProperties.SmsSenderID(), transid);
		}else{
			response = String.valueOf(debitStatus);
			smsMessage  = MyProperties.BankDidNotApproveMessage(transid);
			UssdUtils.sendSMS(subscriber.getMobileNo(), smsMessage, MyProperties.SmsSenderID(), transid);
		}
		
		UssdTransactionLog transactionLog = new UssdTransactionLog();
		transactionLog.setMobileNo(subscriber.getMobileNo());
		transactionLog.setBankCode(subscriber.getBankCode());
		transactionLog.setAmount(amount);
		transactionLog.setAppid(appid);
		transactionLog.setActionType("VTU");
		transactionLog.setUserBankCode(subscriber.getBankCode());
		transactionLog.setUniqueTransId(transid);
		transactionLog.setTrans_date(new Date());
		transactionLog.setProvider(provider);
		// Rebuilt from the amount, so "100" is stored as "*389*100".
		transactionLog.setShortCode("*389*"+amount);
		transactionLog.setResponseCode(response);
		transactionLog.setResponseMessage(smsMessage);
		genericDAO.logTransaction(transactionLog);
		return transactionLog;
	}
	
	/**
	 * Returns an unsaved subscriber when the verify call's first value is "true", and null
	 * otherwise. The second value is split on "~", and the account name is fields 3 and 4 joined
	 * by a space, set only when there are at least five fields: "a~b~c~First~Last" gives "First
	 * Last".
	 */
	public UssdSubscriber verifyBankAccount(String mobile,String accountNumber, UssdMemberBank memberBank){
		List<String> retValues =  UssdUtilities.verifyAccountNumber(memberBank.getAppId(), mobile, accountNumber);
		if(retValues.get(0).equals("true")){
	    	String[] vals=retValues.get(1).split(Pattern.quote("~"));
	    	UssdSubscriber subscriber = new UssdSubscriber();
	    	subscriber.setAccountNo(accountNumber);
	    	if(vals.length >= 5)
	          subscriber.setAccountName(vals[3] + " " + vals[4]);
	    	subscriber.setBankCode(memberBank.getBankCode());
	    	subscriber.setLastTranTime(new Date());
	    	subscriber.setActive(true);
	    	subscriber.setMobileNo(mobile);
	    	return subscriber;
	    }
	    return null;
	}
	
	/**
	 * Stamps the creation time and app code on the subscriber, then inserts it; the result is
	 * logProfile's, which is false on any failure.
	 */
	public boolean registerForJustTopUp(UssdSubscriber subscriber,String appcode){
		subscriber.setCreated(new Date());
		subscriber.setAppcode(appcode);
		return genericDAO.logProfile(subscriber);
	}

}
