/*
 * ORMLite row of ussd_subscriber that links a mobile number to a bank account and bank code;
 * GenericDAO saves it with logProfile and finds it by mobile, as DaoTest shows.
 */
package com.velsalin.justtop.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A bank account registered for top-ups from a mobile number.
 */
@DatabaseTable(tableName = "ussd_subscriber")
public class UssdSubscriber {

	/**
	 * Filled in by the database on insert; only a getter is given.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(columnName = "mobile_no")
	private String mobileNo;

	@DatabaseField(columnName = "account_no")
	private String accountNo;

	@DatabaseField(columnName = "account_name")
	private String accountName;

	@DatabaseField(columnName = "bank_code")
	private String bankCode;

	@DatabaseField(columnName = "appcode")
	private String appcode;

	/**
	 * A primitive, so a row saved without setActive stores false.
	 */
	@DatabaseField(columnName = "active")
	private boolean active;

	/**
	 * Null until set; accountName, active, lastTranTime and created have setters but no getters
	 * here.
	 */
	@DatabaseField(columnName = "last_tran_time")
	private Date lastTranTime;

	@DatabaseField(columnName = "created")
	private Date created;

	public int getId() {
		return id;
	}

	public String getMobileNo() {
		return mobileNo;
	}

	public void setMobileNo(String mobileNo) {
		this.mobileNo = mobileNo;
	}

	public String getAccountNo() {
		return accountNo;
	}

	public void setAccountNo(String accountNo) {
		this.accountNo = accountNo;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getBankCode() {
		return bankCode;
	}

	public void setBankCode(String bankCode) {
		this.bankCode = bankCode;
	}

	public String getAppcode() {
		return appcode;
	}

	public void setAppcode(String appcode) {
		this.appcode = appcode;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setLastTranTime(Date lastTranTime) {
		this.lastTranTime = lastTranTime;
	}

	public void setCreated(Date created) {
		this.created = created;
	}
}
