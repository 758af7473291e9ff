/*
 * Runs each GCB menu terminator and MobileGateProcessor against the outside servers, checking the
 * reply texts and the shared account's balance, then checks the PIN sync period and the layout of
 * the one-time value.
 */
package com.velsalin;

import static com.velsalin.StandIns.*;
import static org.junit.Assert.*;

import com.velsalin.gcb.menu.processor.MobileGateProcessor;
import com.velsalin.gcb.menu.terminators.AccountBalance;
import com.velsalin.gcb.menu.terminators.BankStatement;
import com.velsalin.gcb.menu.terminators.BillPayment;
import com.velsalin.gcb.menu.terminators.FundsTransferBank;
import com.velsalin.gcb.menu.terminators.FundsTransferSavingsLoans;
import com.velsalin.gcb.menu.terminators.SelfTopup;
import com.velsalin.gcb.menu.terminators.ThirdPersonTopup;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.OutsideServers;

public class GcbMenuTest {

	static OutsideServers servers;

	@BeforeClass
	public static void start() throws Exception {
		servers = servers();
	}

	@Test
	public void programCreatesThePin() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Program.main prints to System.out, so its output is captured here and the old stream is
		// restored in finally.
		System.setOut(new PrintStream(printed));
		try {
			Program.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("The results >>> Your PIN has been created for account " + ACCOUNT));
	}

	@Test
	public void balanceIsShownAndAWrongPinRefused() {
		assertEquals("Your balance on account " + ACCOUNT + " is GHS " + servers.balance(ACCOUNT),
				run(new AccountBalance(), "MSISDN", MOBILE + "**1", "PIN", PIN));
		// 9999 is a wrong PIN, and OLDUSERACCT 999 names an account the servers do not know.
		assertEquals("Wrong PIN", run(new AccountBalance(), "MSISDN", MOBILE + "**1", "PIN", "9999"));
		assertEquals("Unknown account 999", run(new AccountBalance(), "MSISDN", MOBILE + "**1", "PIN", PIN, "OLDUSERACCT", "999"));
	}

	@Test
	public void miniStatementListsTheLatestDebit() {
		// The bill paid first must be the last line of the statement, with the biller upper-cased.
		run(new BillPayment(), "MSISDN", MOBILE + "**1", "PIN", PIN, "AMOUNT", "3", "BILLERID", "4011223344", "BILLERCHOICE", "gotv");
		String statement = run(new BankStatement(), "MSISDN", MOBILE + "**1", "PIN", PIN, "OLDUSERACCT", ACCOUNT);
		assertTrue(statement, statement.startsWith("Mini statement " + ACCOUNT));
		assertTrue(statement, statement.endsWith("Bill GOTV 4011223344 -3"));
	}

	@Test
	public void eachBillerChoiceSendsItsBiller() {
		// Each pair is the choice typed and the biller expected in the reply; the case of the
		// choice does not matter, and gbcl and mtnpp map to other names.
		String[][] choices = { { "dstv", "DSTV" }, { "GOTV", "GOTV" }, { "ecg", "ECG" }, { "gbcl", "GBCTV" },
				{ "mtnpp", "MTNPOST" }, { "adsl", "ADSL" } };
		for (String[] choice : choices) {
			BigDecimal before = servers.balance(ACCOUNT);
			String reply = run(new BillPayment(), "MSISDN", MOBILE + "**1", "PIN", PIN, "AMOUNT", "2", "BILLERID", "777",
					"BILLERCHOICE", choice[0]);
			assertTrue(reply, reply.startsWith("You have successfully made Bill " + choice[1] + " 777 GHS 2."));
			// Each payment of 2 must lower ACCOUNT by exactly 2.
			assertEquals(before.subtract(new BigDecimal(2)), servers.balance(ACCOUNT));
		}
	}

	@Test
	public void transferToABankAccount() {
		BigDecimal before = servers.balance(ACCOUNT);
		// OLDUSERACCT Default still debits ACCOUNT, by 12.
		String reply = run(new FundsTransferBank(), "MSISDN", MOBILE + "**1", "PIN", PIN, "AMOUNT", "12", "BANK", "040",
				"ACCOUNT", "9988776655", "OLDUSERACCT", "Default");
		assertTrue(reply, reply.startsWith("You have successfully made Transfer to 040 9988776655 GHS 12."));
		assertEquals(before.subtract(new BigDecimal(12)), servers.balance(ACCOUNT));
	}

	@Test
	public void transferToASavingsAndLoansAccount() {
		String reply = run(new FundsTransferSavingsLoans(), "MSISDN", MOBILE + "**1", "PIN", PIN, "AMOUNT", "7",
				"SAVNLOANS", "301", "ACCOUNT", "1122", "OLDUSERACCT", ACCOUNT);
		assertTrue(reply, reply.startsWith("You have successfully made Transfer to 301 1122 GHS 7."));
	}

	@Test
	public void airtimeForOnesOwnNumber() {
		String reply = run(new SelfTopup(), "MSISDN", MOBILE + "**1", "PIN", PIN, "AMOUNT", "5");
		// Topping up one's own number shows VODAFONE with MOBILE.
		assertTrue(reply, reply.startsWith("You have successfully made Airtime VODAFONE " + MOBILE + " GHS 5."));
	}

	@Test
	public void airtimeForAnotherNumber() {
		String reply = run(new ThirdPersonTopup(), "MSISDN", MOBILE + "**1", "PIN", PIN, "AMOUNT", "4",
				"MOBILE2TOPUP", "0244000111");
		// 0244000111 is shown as 233244000111 on MTN.
		assertTrue(reply, reply.startsWith("You have successfully made Airtime MTN 233244000111 GHS 4."));
	}

	@Test
	public void transferToACard() {
		String reply = new MobileGateProcessor().doFundsTransferToCard("6", "5061000011112222", "Default", MOBILE, PIN);
		assertTrue(reply, reply.startsWith("You have successfully made Transfer to card 5061000011112222 GHS 6."));
	}

	@Test
	public void pinSyncIsDueAfterFourteenDays() {
		// popBin is an inner class, so it needs a MobileGateProcessor instance to be created.
		MobileGateProcessor.popBin pop = new MobileGateProcessor().new popBin();
		// 86,400,000 milliseconds.
		long day = 24L * 60 * 60 * 1000;
		Date now = new Date();
		// Exactly 14 days gives 1; one millisecond less gives 0.
		assertEquals(1, pop.validatePeriod(now.getTime() - 14 * day, now));
		assertEquals(0, pop.validatePeriod(now.getTime() - 14 * day + 1, now));
	}

	@Test
	public void oneTimeValueLayout() {
		Calendar c = Calendar.getInstance();
		// set leaves the seconds and milliseconds of the current time, so only the fields that are
		// set are fixed.
		c.set(2026, Calendar.MARCH, 7, 15, 4);
		String otp = new MobileGateProcessor().new popBin().getOTP2("ABCD", c.getTime());
		// All but four characters are fixed by the key and the time set; those four may be digits
		// or dashes.
		assertTrue(otp, otp.matches("DAB04[-0-9]{4}07CD03B"));
		// An empty key gives an empty string.
		assertEquals("", new MobileGateProcessor().new popBin().getOTP2("", c.getTime()));
	}
}
