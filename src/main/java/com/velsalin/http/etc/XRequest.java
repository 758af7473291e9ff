/*
 * Carries the fields of one switch request from BankRechargeProcessor to XProcessor, which reads
 * each one through its getter into the form.
 */
package com.velsalin.http.etc;

/**
 * One card switch request: a PAYMENT, or the REVERSAL of the PAYMENT with the same reference.
 */
public class XRequest {

	/**
	 * Starts as an empty Card, so getCard never returns null unless null is set.
	 */
	private Card card = new Card();
	/**
	 * Has no default, so it must be set before XProcessor.process, which calls name() on it.
	 */
	private TransCode transCode;
	private String reference = "";
	private String merchantCode = "";
	/**
	 * A double, so XProcessor sends it in Java's double text form.
	 */
	private double transAmount;
	private String mobileNumber = "";
	private String description = "";

	public Card getCard() {
		return card;
	}

	public void setCard(Card card) {
		this.card = card;
	}

	public TransCode getTransCode() {
		return transCode;
	}

	public void setTransCode(TransCode transCode) {
		this.transCode = transCode;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getMerchantCode() {
		return merchantCode;
	}

	public void setMerchantCode(String merchantCode) {
		this.merchantCode = merchantCode;
	}

	public double getTransAmount() {
		return transAmount;
	}

	public void setTransAmount(double transAmount) {
		this.transAmount = transAmount;
	}

	public String getMobileNumber() {
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
