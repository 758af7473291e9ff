package com.velsalin.justtop.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A bank that takes part in top-ups, found by its code in the short code.
 */
@DatabaseTable(tableName = "ussd_member_bank")
public class UssdMemberBank {

	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * Lookup key. DaoTest expects null, not an exception, for a code with no row.
	 */
	@DatabaseField(columnName = "bank_code")
	private String bankCode;

	@DatabaseField(columnName = "app_id")
	private String appId;

	public String getBankCode() {
		return bankCode;
	}

	public String getAppId() {
		return appId;
	}
}
