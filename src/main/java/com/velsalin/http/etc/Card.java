/*
 * Holds the account fields that BankRechargeProcessor fills and that XProcessor turns into form
 * fields of a switch request.
 */
package com.velsalin.http.etc;

/**
 * The card (or account) that a card switch request debits.
 */
public class Card {

	/**
	 * Every field starts as an empty string, so a field that is never set is still sent, as an
	 * empty form value.
	 */
	private String cardNumber = "";
	private String cardExpiration = "";
	private String cardPin = "";
	private String accountType = "";

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getCardExpiration() {
		return cardExpiration;
	}

	public void setCardExpiration(String cardExpiration) {
		this.cardExpiration = cardExpiration;
	}

	public String getCardPin() {
		return cardPin;
	}

	public void setCardPin(String cardPin) {
		this.cardPin = cardPin;
	}

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}
}
