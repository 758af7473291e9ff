package com.velsalin.gcb.menu.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A mobile banking subscriber, found by mobile number.
 */
@DatabaseTable(tableName = "gcb_ussd_subscriber")
public class GcbUssdSubscriber {

	/**
	 * Assigned by the database on insert; 0 until the row is stored.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(columnName = "mobile_no")
	private String mobileNo;
}
