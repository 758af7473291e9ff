/*
 * Drives CardRequest, GloPay and JustPay with JSON requests and checks the replies, balances, SMS
 * messages, payments and log lines recorded by the outside servers started once for the class.
 * card builds a request on short code *389*1#, and msg turns the raw reply into its display text.
 * All tests share one account, so debits and PIN changes in one test carry into the balances the
 * others read.
 */
package com.velsalin;

import static com.velsalin.StandIns.*;
import static org.junit.Assert.*;

import com.fnm.ussd.engine.util.UssdSessionTerminatorInterface;
import com.velsalin.cardtrans.CardRequest;
import com.velsalin.cardtrans.GloPay;
import com.velsalin.cardtrans.JustPay;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.OutsideServers;

public class CardTransTest {

	static OutsideServers servers;

	@BeforeClass
	public static void start() throws Exception {
		servers = servers();
	}

	/**
	 * The fixed fields come first, then the extra key/value pairs from more; the MSISDN carries a
	 * **3 suffix after the number.
	 */
	private static String card(String transType, String... more) {
		String[] request = { "MSISDN", MOBILE + "**3", "TRANS_TYPE", transType, "PIN", PIN, "SHORTCODE", "*389*1#" };
		return new CardRequest().processUssdRequest(json(with(request, more)));
	}

	private static String msg(String reply) {
		// The first argument is null; only the reply text is given.
		return new CardRequest().processUssdResponse(null, reply);
	}

	@Test
	public void eachCardMenuTransaction() {
		// The five debits below total 3 + 4 + 5 + 6 + 7 = 25, which is checked after the bill.
		BigDecimal before = servers.balance(ACCOUNT);
		assertTrue(msg(card("VL", "NETWORK", "MTN", "AMOUNT", "3", "MOBILE", "0244000111")).startsWith(
				"You have successfully made Airtime MTN 233244000111 GHS 3."));
		assertTrue(msg(card("TAM", "AMOUNT", "4", "WALLET_NUMBER1", "0244000111", "WALLET_NUMBER2", "0244000111",
				"MM_NETWORK", "686")).startsWith("You have successfully made Transfer to 686 233244000111 GHS 4."));
		assertTrue(msg(card("TAMMD", "AMOUNT", "5", "ACCT", "7766", "MM_NETWORK", "300", "WALLET_NO", "0244000111"))
				.startsWith("You have successfully made Transfer to 300 7766 GHS 5."));
		assertTrue(msg(card("T", "AMOUNT", "6", "DEST_CARD", "5061000099")).startsWith(
				"You have successfully made Transfer to card 5061000099 GHS 6."));
		// Counting the SMS messages before the bill lets the next check read exactly the message
		// that the bill sent.
		int sms = servers.smsSent.size();
		String bill = msg(card("BILL", "AMT", "7", "BILL ACCT_1", "0100234567", "BILL ACCT_2", "0100234567", "BILLER", "ECG"));
		assertTrue(bill, bill.startsWith("You have successfully made Bill ECG 0100234567 GHS 7."));
		assertEquals(MOBILE + " " + bill, servers.smsSent.get(sms));
		assertEquals(before.subtract(new BigDecimal(25)), servers.balance(ACCOUNT));
		// The last line of the mini statement is the bill just paid, shown as a debit of 7.
		assertTrue(msg(card("MINI")).endsWith("Bill ECG 0100234567 -7"));
		assertEquals("Your balance on account " + ACCOUNT + " is GHS " + servers.balance(ACCOUNT), msg(card("B")));

		// The PIN is changed, the old value is shown to fail, and the PIN is then set back so
		// later tests can still use PIN.
		assertEquals("Your PIN has been changed", msg(card("CP", "OLDPIN", PIN, "NEW1PIN", "1111", "NEW2PIN", "1111")));
		assertEquals("Wrong PIN", msg(card("B")));
		assertEquals("Your PIN has been changed", msg(card("CP", "OLDPIN", "1111", "NEW1PIN", PIN, "NEW2PIN", PIN)));
	}

	@Test
	public void mismatchedEntriesAndUnknownBillAccountsAreRefused() {
		// Mismatched double entries are refused as JSON straight from processUssdRequest, without
		// going through msg.
		assertEquals("{\"error\":\"06\",\"msg\":\"Sorry! Account No. entered do not match\"}",
				card("TAM", "AMOUNT", "4", "WALLET_NUMBER1", "0244000111", "WALLET_NUMBER2", "0244000112", "MM_NETWORK", "686"));
		assertEquals("{\"error\":\"06\",\"msg\":\"Sorry! Account details entered do not match\"}",
				card("BILL", "AMT", "7", "BILL ACCT_1", "0100234567", "BILL ACCT_2", "0100234568", "BILLER", "ECG"));
		assertEquals("{\"error\":\"06\",\"msg\":\"Sorry! new Pin details entered do not match\"}",
				card("CP", "OLDPIN", PIN, "NEW1PIN", "1111", "NEW2PIN", "1112"));
		// A bill account as short as 0100 is refused.
		assertEquals("Invalid Account Detail entered",
				msg(card("BILL", "AMT", "7", "BILL ACCT_1", "0100", "BILL ACCT_2", "0100", "BILLER", "ECG")));

		String verifyUrl = CardRequest.prop.getProperty("BILL_VERIFY_URL");
		// Port 1 on loopback leaves the verify call unanswered, so the bill is refused the same
		// way; finally puts the URL back for the other tests.
		CardRequest.prop.setProperty("BILL_VERIFY_URL", "http://127.0.0.1:1/BillVerify/");
		try {
			assertEquals("Invalid Account Detail entered", msg(card("BILL", "AMT", "7", "BILL ACCT_1", "0100234567",
					"BILL ACCT_2", "0100234567", "BILLER", "ECG")));
		} finally {
			CardRequest.prop.setProperty("BILL_VERIFY_URL", verifyUrl);
		}
	}

	@Test
	public void pinsAreKeptOutOfTheLog() {
		List<String> lines = new ArrayList<>();
		// Collects each rendered message sent to the sc_389 logger; it is removed in finally so
		// that other tests are not captured.
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				lines.add(event.getRenderedMessage());
			}
			public void close() {
			}
			public boolean requiresLayout() {
				return false;
			}
		};
		Logger.getLogger("sc_389").addAppender(appender);
		try {
			card("CP", "OLDPIN", PIN, "NEW1PIN", "1357", "NEW2PIN", "1358");
			new GloPay().processUssdRequest(json("MSISDN", MOBILE + "**8", "VASTYPE", "BAL", "PIN", PIN));
			new JustPay().processUssdRequest(json("MSISDN", MOBILE + "**8", "VASTYPE", "BAL", "PIN", PIN));
		} finally {
			Logger.getLogger("sc_389").removeAppender(appender);
		}
		String log = String.join("\n", lines);
		// The three PIN fields of the change request must appear masked.
		assertTrue(log, log.contains("\"OLDPIN\":\"****\",\"NEW1PIN\":\"****\",\"NEW2PIN\":\"****\""));
		// (?s) lets .* span the joined lines; no PIN value starting with a digit and no scrambled
		// PIN may appear anywhere.
		assertFalse(log, log.matches("(?s).*PIN\":\"\\d.*") || log.contains(CardRequest.scramblePin(PIN, MOBILE)));
	}

	@Test
	public void aliasComesFromTheSubscriberDatabase() throws Exception {
		// getAcctNo resolves MOBILE to ACCOUNT, and short code *389*2# reaches the same balance.
		assertEquals(ACCOUNT, new CardRequest().getAcctNo(MOBILE));
		String reply = new CardRequest().processUssdRequest(json("MSISDN", MOBILE + "**3", "TRANS_TYPE", "B", "PIN", PIN,
				"SHORTCODE", "*389*2#"));
		assertEquals("Your balance on account " + ACCOUNT + " is GHS " + servers.balance(ACCOUNT), msg(reply));
		// A mobile with no subscriber row yields the account text null.
		reply = new CardRequest().processUssdRequest(json("MSISDN", "233270000333**3", "TRANS_TYPE", "MINI", "PIN", PIN,
				"SHORTCODE", "*389*2#"));
		assertEquals("Unknown account null", msg(reply));
	}

	/** A balance through the payment terminator, then a payment, which is posted after the delay. */
	private String balanceThenPayment(UssdSessionTerminatorInterface pay, String... request) throws Exception {
		String balance = pay.processUssdRequest(json("MSISDN", MOBILE + "**8", "VASTYPE", "BAL", "PIN", PIN));
		assertEquals("Your balance on account " + ACCOUNT + " is GHS " + servers.balance(ACCOUNT), msg(balance));
		int count = servers.payments.size();
		// The payment only asks for authorization, and no payment is posted at once.
		assertEquals("Press OK OR CANCEL to authorize payment", msg(pay.processUssdRequest(json(request))));
		assertEquals(count, servers.payments.size());
		// Polls up to 100 times at 100 ms, about ten seconds in all, and returns an empty string
		// if nothing arrives, so the caller's checks fail and show it.
		for (int i = 0; i < 100 && servers.payments.size() <= count; i++) {
			Thread.sleep(100);
		}
		return servers.payments.size() > count ? servers.payments.get(count) : "";
	}

	@Test
	public void gloPayBalanceOrPaymentAfterTheDelay() throws Exception {
		// AMOUNT is empty, and the posted amount of 30 comes from PROJECTEDINPUT.
		String posted = balanceThenPayment(new GloPay(), "MSISDN", MOBILE + "**8", "VASTYPE", "DSTV", "SHORTCODE",
				"*389*5#", "AMOUNT", "", "PROJECTEDINPUT", "30", "MMNOCODE", "");
		assertTrue(posted, posted.contains("\"amount\":\"30\"") && posted.contains("\"mainoptions\":\"bill\""));
	}

	@Test
	public void justPayPostsTheAirtimeCase() throws Exception {
		String posted = balanceThenPayment(new JustPay(), "MSISDN", MOBILE + "**8", "VASTYPE", "AIR", "SHORTCODE",
				"*543#", "AMOUNT", "2", "MMNOCODE", "");
		assertTrue(posted, posted.contains("\"vastype\":\"glo\"") && posted.contains("\"mainoptions\":\"airtime\""));
		// With no VASTYPE at all, JustPay still posts vastype glo.
		posted = balanceThenPayment(new JustPay(), "MSISDN", MOBILE + "**8", "SHORTCODE", "*543#", "AMOUNT", "3", "MMNOCODE", "");
		assertTrue(posted, posted.contains("\"vastype\":\"glo\"") && posted.contains("\"amount\":\"3\""));
	}
}
