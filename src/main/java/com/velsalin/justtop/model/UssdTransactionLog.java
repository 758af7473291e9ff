/*
 * ORMLite row of ussd_transaction_log for one transaction. Callers fill it through setters and
 * DbHandler.logTransaction writes it, as DaoTest shows. Only the response message can be read back
 * from the object.
 */
package com.velsalin.justtop.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * One row a transaction: who, how much, and the code and message it ended with.
 */
@DatabaseTable(tableName = "ussd_transaction_log")
public class UssdTransactionLog {

	/**
	 * Set by the database when the row is inserted.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(columnName = "mobile_no")
	private String mobileNo;

	@DatabaseField(columnName = "bank_code")
	private String bankCode;

	@DatabaseField(columnName = "user_bank_code")
	private String userBankCode;

	/**
	 * Kept as text, so whatever string the caller passes is stored unchanged.
	 */
	@DatabaseField(columnName = "amount")
	private String amount;

	@DatabaseField(columnName = "appid")
	private String appid;

	@DatabaseField(columnName = "action_type")
	private String actionType;

	/**
	 * DaoTest reads the written row back by this value and gives each run its own id.
	 */
	@DatabaseField(columnName = "unique_trans_id")
	private String uniqueTransId;

	/**
	 * Any field left unset is written as null, including this date.
	 */
	@DatabaseField(columnName = "trans_date")
	private Date trans_date;

	@DatabaseField(columnName = "provider")
	private String provider;

	@DatabaseField(columnName = "short_code")
	private String shortCode;

	@DatabaseField(columnName = "response_code")
	private String responseCode;

	@DatabaseField(columnName = "response_message")
	private String responseMessage;

	public void setMobileNo(String mobileNo) {
		this.mobileNo = mobileNo;
	}

	public void setBankCode(String bankCode) {
		this.bankCode = bankCode;
	}

	public void setUserBankCode(String userBankCode) {
		this.userBankCode = userBankCode;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public void setUniqueTransId(String uniqueTransId) {
		this.uniqueTransId = uniqueTransId;
	}

	public void setTrans_date(Date trans_date) {
		this.trans_date = trans_date;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public void setShortCode(String shortCode) {
		this.shortCode = shortCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}
}
