package com.velsalin;

import static com.velsalin.StandIns.*;
import static org.junit.Assert.*;

import com.velsalin.justtop.action.intermediate.AirtelTopupDBUsers;
import com.velsalin.justtop.action.intermediate.JustTopupDbVerify;
import com.velsalin.justtop.terminators.BankJustTopup;
import com.velsalin.justtop.terminators.SkyeJustTopup;
import com.velsalin.justtop.utilities.UssdUtilities;

import java.math.BigDecimal;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import standin.OutsideServers;

public class JustTopupTest {

	OutsideServers servers;

	@Before
	public void registerNoAccount() throws Exception {
		servers = servers();
		// Clearing MOBILE's bank-033 registration lets each test start unregistered in any order;
		// registeredAccountsAreCounted relies on this for its first, empty result.
		sql("DELETE FROM ussd_subscriber WHERE mobile_no = ? AND bank_code = ?", MOBILE, "033");
	}

	private String topup(String shortcode, String... more) {
		// The pairs in more are appended after these, and json puts them into a LinkedHashMap, so
		// a repeated key in more replaces the value given here.
		String[] request = { "MSISDN", MOBILE + "**5", "SHORTCODE", shortcode, "PROVIDER", "VODAFONEGH" };
		return run(new BankJustTopup(), with(request, more));
	}

	private String loggedRows(String reply) throws Exception {
		// Takes the text after the five characters of "~Ref:" as the transaction id, e.g. "...
		// ~Ref:AB12" gives "AB12". Without the marker, indexOf gives -1 and the reply minus its
		// first four characters is looked up instead.
		String transid = reply.substring(reply.indexOf("~Ref:") + 5);
		return sql("SELECT COUNT(*) FROM ussd_transaction_log WHERE unique_trans_id = ?", transid);
	}

	@Test
	public void registrationChecksTheAccountWithTheBank() throws Exception {
		// An account other than ACCOUNT is expected to be refused, with no subscriber row written.
		String refused = topup("*389*033*0#", "ACCOUNT", "1301010099887");
		assertEquals("Your account 1301010099887 and phone number do not match. Please visit your branch to update yout records. Thank you", refused);
		assertEquals("0", sql("SELECT COUNT(*) FROM ussd_subscriber WHERE mobile_no = ?", MOBILE));

		assertEquals("Account number " + ACCOUNT + " successfully registered for justtopup", topup("*389*033*0#", "ACCOUNT", ACCOUNT));
		assertEquals("Kofi Mensah", sql("SELECT account_name FROM ussd_subscriber WHERE mobile_no = ? AND account_no = ?", MOBILE, ACCOUNT));

		// Bank code 999 is expected to give the error JSON straight from processUssdRequest,
		// before any response formatting.
		assertEquals("{\"error\":\"99\",\"msg\":\"Your transaction cannot be processed at this time, please try again later.\"}",
				new BankJustTopup().processUssdRequest(json("MSISDN", MOBILE + "**5", "SHORTCODE", "*389*999*0#",
						"PROVIDER", "VODAFONEGH", "ACCOUNT", ACCOUNT)));
	}

	@Test
	public void topupOfARegisteredAccount() throws Exception {
		topup("*389*033*0#", "ACCOUNT", ACCOUNT);
		// The balance and SMS count are read here because earlier tests may already have changed
		// them.
		BigDecimal before = servers.balance(ACCOUNT);
		int sms = servers.smsSent.size();

		// The amount 20 is the last shortcode segment, as shortCodeParameters shows.
		String done = topup("*389*033*20#");
		assertTrue(done, done.startsWith("Your recharge is successful! ~Ref:"));
		assertEquals(before.subtract(new BigDecimal(20)), servers.balance(ACCOUNT));
		assertEquals("1", loggedRows(done));
		assertEquals(MOBILE + " Your account has been debited, you will get the airtime topup shortly.", servers.smsSent.get(sms));

		String poor = topup("*389*033*900000#");
		assertTrue(poor, poor.startsWith("You have insufficient funds for this transaction."));
		assertEquals("1", loggedRows(poor));

		// 5000 is expected to be refused without a debit: the balance stays at before minus 20,
		// yet one log row is still written.
		String refused = topup("*389*033*5000#");
		assertTrue(refused, refused.startsWith("Your transaction cannot be processed at this time"));
		assertEquals(before.subtract(new BigDecimal(20)), servers.balance(ACCOUNT));
		assertEquals("1", loggedRows(refused));
	}

	@Test
	public void registeredAccountsAreCounted() throws Exception {
		String request = json("MSISDN", MOBILE + "**5", "SHORTCODE", "*389*033#");
		assertEquals(new TreeMap<>(), new JustTopupDbVerify().processIntermediateAction(request));
		topup("*389*033*0#", "ACCOUNT", ACCOUNT);
		assertEquals("1", new JustTopupDbVerify().processIntermediateAction(request).get("NO_OF_ACCOUNT"));

		// Counts the database server's open connections through MySQL's information_schema status
		// table.
		String connected = "SELECT VARIABLE_VALUE FROM information_schema.GLOBAL_STATUS WHERE VARIABLE_NAME = 'THREADS_CONNECTED'";
		int before = Integer.parseInt(sql(connected));
		for (int i = 0; i < 5; i++) {
			new JustTopupDbVerify().processIntermediateAction(request);
		}
		int opened = Integer.parseInt(sql(connected)) - before;
		// The five calls together may leave at most two more connections open than before.
		assertTrue("connections opened: " + opened, opened < 3);
	}

	@Test
	public void airtelAccountsAreTheFixedMap() {
		// Whatever the input, a fixed two-entry map keyed "bankcode-account" is expected.
		TreeMap<String, String> accounts = new AirtelTopupDBUsers().processIntermediateAction("{}");
		assertEquals("{033-0987343234=0987343234, 214-9765455555=9765455555}", accounts.toString());
	}

	@Test
	public void skyeTopupDebitsTheCardThroughTheSwitch() {
		BigDecimal before = servers.balance("1301010099887");
		// The nanoTime reference keeps each request's REFERENCE distinct between calls and runs.
		String reply = new SkyeJustTopup().processUssdRequest(json("MSISDN", "0244000111", "SHORTCODE", "*389*7*50#",
				"PROVIDER", "mtngh", "REFERENCE", "SK" + System.nanoTime()));
		assertEquals("{\"error\":\"00\",\"msg\":\"::Skye Returns\"}", reply);
		assertEquals(before.subtract(new BigDecimal(50)), servers.balance("1301010099887"));

		reply = new SkyeJustTopup().processUssdRequest(json("MSISDN", "0209999999", "SHORTCODE", "*389*7*50#",
				"PROVIDER", "mtngh", "REFERENCE", "SK" + System.nanoTime()));
		// A second MSISDN gets code 14 with the same message text.
		assertEquals("{\"error\":\"14\",\"msg\":\"::Skye Returns\"}", reply);
	}

	@Test
	public void shortCodeParameters() {
		// The segments after 389 come back with the trailing # dropped.
		assertArrayEquals(new String[] { "033", "50" }, UssdUtilities.getShortCodeParameters("*389*033*50#"));
		assertArrayEquals(new String[] { "033", "0" }, UssdUtilities.getShortCodeParameters("*389*033*0#"));
	}
}
