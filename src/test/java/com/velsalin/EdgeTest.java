/*
 * Each translator test serves one canned engine reply through exchange, then compares what the
 * engine received with what the caller got back, and also calls the translator directly with
 * malformed replies. The other tests call Breeze247, TransactionLogger and UssdUtils directly and
 * compare their outputs.
 */
package com.velsalin;

import static com.velsalin.StandIns.*;
import static org.junit.Assert.*;

import com.fnm.etas.engine.converter.TelcoMessageFormatConvertionInterface;
import com.google.gson.Gson;
import com.velsalin.breeze.terminators.Breeze247;
import com.velsalin.justtop.utilities.TransactionLogger;
import com.velsalin.telco.conversion.MtnInOutTranslator;
import com.velsalin.telco.conversion.TigoInOutTranslator;
import com.velsalin.telco.conversion.VodafoneInOutTranslator;
import com.velsalin.ussdutils.UssdUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.Test;

import standin.EngineRunner;

/** The engine's edges: the telco translators, the Breeze forwarder, and the shared utilities. */
public class EdgeTest {

	/**
	 * After Java and JSON unescaping, the delimiter is a backslash followed by a pipe; the
	 * Vodafone output splits the message at the pipe, while MTN returns it whole.
	 */
	static final String MENU = "{\"menu-type\":\"list\",\"menu-type-delimiter\":\"\\\\|\",\"out-message\":"
			+ "\"Welcome|1. Balance\",\"terminator\":\"true\",\"ussdx-refrence\":\"R7\"}";

	/** Sends one request through the engine's HTTP front: what the engine got, and the answer. */
	private static String[] exchange(TelcoMessageFormatConvertionInterface translator, String query, String reply)
			throws Exception {
		List<String> engine = new ArrayList<>();
		// Port 0 lets the server pick a free port, which is read back from its first connector.
		Server server = EngineRunner.serve(translator, 0, reply, engine::add);
		try {
			int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/ussd?" + query).openConnection();
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream()) {
				// The body is always <request/>; the telco fields travel in the query.
				out.write("<request/>".getBytes(StandardCharsets.UTF_8));
			}
			String answer = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			// Only the first message the engine got is returned; the server is stopped in finally
			// even when a check throws.
			return new String[] { engine.get(0), answer };
		} finally {
			server.stop();
		}
	}

	@Test
	public void mtnRequestInReplyOut() throws Exception {
		// The in-message keeps %23 undecoded, and type=1 appears as aod 1.
		String[] done = exchange(new MtnInOutTranslator(), "msisdn=233241234567&msg=*389%23&sessionid=S1&type=1", MENU);
		assertEquals(Map.of("in-message", "*389%23", "msisdn", "233241234567", "aod", "1", "telco-reference", "S1"),
				new Gson().fromJson(done[0], Map.class));
		assertEquals("Welcome|1. Balance", done[1]);
		// A query without values gives the engine an empty message.
		assertEquals("", exchange(new MtnInOutTranslator(), "msisdn", MENU)[0]);
		// A reply without out-message gives null, and text that is not JSON gives Oops! No Menu.
		assertNull(new MtnInOutTranslator().translateOutResponseMessage("{\"menu-type\":\"list\"}"));
		assertEquals("Oops! No Menu", new MtnInOutTranslator().translateOutResponseMessage("not json"));
	}

	@Test
	public void vodafoneRequestInReplyOut() throws Exception {
		// The reply becomes XML with type 3, newlines in place of the delimiter, and R7 as the
		// ref.
		String[] done = exchange(new VodafoneInOutTranslator(), "ussd?msisdn=233201234567&msg=1&sessionid=S2", MENU);
		assertEquals(Map.of("in-message", "1", "msisdn", "233201234567", "telco-reference", "S2"),
				new Gson().fromJson(done[0], Map.class));
		assertEquals("<ussd><type>3</type><msg>Welcome\n1. Balance</msg><premium><cost>0</cost><ref>R7</ref></premium></ussd>",
				done[1]);
		// Without msg and sessionid, the engine gets an empty message.
		assertEquals("", exchange(new VodafoneInOutTranslator(), "msisdn=233201234567", MENU)[0]);
		// A reply with no menu-type becomes type 2 with Oops! No Menu and an empty ref.
		assertEquals("<ussd><type>2</type><msg>Oops! No Menu</msg><premium><cost>0</cost><ref></ref></premium></ussd>",
				new VodafoneInOutTranslator().translateOutResponseMessage("{\"out-message\":\"x\"}"));
	}

	@Test
	public void tigoRequestLoggedReplyOut() throws Exception {
		String[] done = exchange(new TigoInOutTranslator(), "msisdn=233271234567",
				"{\"menu-type\":\"text\",\"menu-type-delimiter\":\"#\",\"out-message\":\"a<b#c\"}");
		// Tigo passes the engine this fixed text, whatever the query holds.
		assertEquals("This is a test ", done[0]);
		// The < is escaped, the # delimiter becomes a newline, and a missing reference shows as
		// null.
		assertEquals("<ussd><type>2</type><msg>a&lt;b\nc</msg><premium><cost>0</cost><ref>null</ref></premium></ussd>", done[1]);
		assertEquals("<ussd><type>2</type><msg>Oops! No Menu</msg><premium><cost>0</cost><ref></ref></premium></ussd>",
				new TigoInOutTranslator().translateOutResponseMessage("{\"out-message\":\"x\"}"));
	}

	@Test
	public void breezeForwardsTheSession() throws Exception {
		// Makes sure the outside servers are running before Breeze247 forwards the session.
		servers();
		assertEquals("Breeze menu for " + MOBILE + ": you sent 2",
				run(new Breeze247(), "MSISDN", MOBILE + "**4455", "SHORTCODE", "*247#", "SCBMENU", "2", "PROVIDER", "MTNGH"));
	}

	@Test
	public void transactionLoggerPrefixesAtItsLevel() {
		List<String> published = new ArrayList<>();
		Logger logger = Logger.getLogger(TransactionLogger.class.getName());
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				// Keeps a record only when the logger's level allows it, so the list shows what
				// passes the level set through TransactionLogger.
				if (logger.isLoggable(record.getLevel())) {
					published.add(record.getLevel() + " " + record.getMessage());
				}
			}
			public void flush() {
			}
			public void close() {
			}
		};
		logger.addHandler(handler);
		try {
			TransactionLogger log = new TransactionLogger();
			log.setPrefix("TX ");
			log.setLevel("warning");
			log.log(Level.INFO, "dropped");
			log.log(Level.SEVERE, "kept");
			log.setLevel("FINE");
			log.log(Level.SEVERE, "off");
			// Only the SEVERE line logged under warning is published: INFO was below the level,
			// and the line logged after setLevel("FINE") was not published either.
			assertEquals(List.of("SEVERE TX kept"), published);
		} finally {
			logger.removeHandler(handler);
		}
	}

	@Test
	public void providerLookupAndNumberFormatting() {
		assertEquals("MTN", UssdUtils.getProviderByMobile("233241234567"));
		// The prefix 23399 also maps to MTN, and a null telco call gives MTN too.
		assertEquals("MTN", UssdUtils.getProviderByMobile("233991234567"));
		assertEquals("AIRTEL", UssdUtils.getProviderByTelcoCall("AIRTEL2"));
		assertEquals("MTN", UssdUtils.getProviderByTelcoCall(null));
		assertEquals("233241234567", UssdUtils.formatMobile("0241234567"));
		assertEquals("233241234567", UssdUtils.formatMobile("+233241234567"));
		assertEquals("233241234567", UssdUtils.formatMobile("233241234567"));
		// Numbers starting with 0 or +233 become 233 numbers; a nine-digit number with neither is
		// left as it is.
		assertEquals("241234567", UssdUtils.formatMobile("241234567"));
	}
}
