/*
 * Checks DbHandler and GenericDAO against the database: a transaction log is written and read back
 * with SQL, subscribers are found by mobile, a profile is saved and a member bank is looked up by
 * its code.
 */
package com.velsalin;

import static com.velsalin.StandIns.*;
import static org.junit.Assert.*;

import com.velsalin.gcb.menu.dao.DbHandler;
import com.velsalin.gcb.menu.dao.GenericDAO;
import com.velsalin.justtop.model.UssdSubscriber;
import com.velsalin.justtop.model.UssdTransactionLog;

import java.util.List;

import org.junit.Test;

public class DaoTest {

	@Test
	public void transactionIsRecordedAndSubscribersFoundByMobile() throws Exception {
		DbHandler handler = new DbHandler();
		UssdTransactionLog log = new UssdTransactionLog();
		log.setMobileNo("233209990001");
		// nanoTime gives each run a new id, so the read-back cannot hit an older row.
		String id = "DAO-" + System.nanoTime();
		log.setUniqueTransId(id);
		log.setResponseMessage("recorded");
		assertTrue(handler.logTransaction(log));
		assertEquals("recorded", sql("SELECT response_message FROM ussd_transaction_log WHERE unique_trans_id = ?", id));

		// Deleting first leaves exactly one row for this mobile, so the count is 1 on reruns too.
		sql("DELETE FROM gcb_ussd_subscriber WHERE mobile_no = ?", "233209990001");
		sql("INSERT INTO gcb_ussd_subscriber (mobile_no) VALUES (?)", "233209990001");
		assertEquals(1, handler.getGcbUssdSubscriberByMobile("233209990001").size());
		assertEquals(0, handler.getGcbUssdSubscriberByMobile("233209990002").size());
	}

	@Test
	public void profileIsSavedAndMemberBankFound() throws Exception {
		GenericDAO dao = new GenericDAO();
		// Cleared first, so the saved profile is the only match.
		sql("DELETE FROM ussd_subscriber WHERE mobile_no = ?", "233209990003");
		UssdSubscriber subscriber = new UssdSubscriber();
		subscriber.setMobileNo("233209990003");
		subscriber.setAccountNo("5550001");
		subscriber.setBankCode("033");
		assertTrue(dao.logProfile(subscriber));
		List<UssdSubscriber> found = dao.getUssdSubscriberByMobile("233209990003");
		assertEquals(1, found.size());
		assertEquals("5550001", found.get(0).getAccountNo());

		assertEquals("USSDBANK", dao.getMemberBankByBankCode("033").getAppId());
		// An unknown bank code gives null instead of throwing.
		assertNull(dao.getMemberBankByBankCode("999"));
	}
}
