package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the servers outside the project (shared/WIRE.md), all on 127.0.0.1 at one port:
 * the mobile banking gateway (every path ending in MessageReceiver), the bill account check
 * (/BillVerify/), the payment server (/justpay/pay), the Breeze USSD engine (/ussd/), the SMS
 * gateway (/sms), the airtime vendor (/vtu) and the card switch (/switch). The gateway and the card
 * switch debit one ledger, read from stubs/ledger.txt and kept in memory while it runs.
 *
 * Start: OutsideServers [port] (8089 by default), from the project folder.
 */
public class OutsideServers {

	static class Account {
		String mobile, number, firstName, lastName, card, pin;
		BigDecimal balance;
		final List<String> statement = new ArrayList<>();
	}

	final Map<String, Account> byMobile = new HashMap<>();
	final Map<String, Account> byNumber = new HashMap<>();
	final Map<String, String> billCustomers = new HashMap<>();
	final Map<String, Account> paymentAccounts = new HashMap<>();
	final Map<String, BigDecimal> paymentAmounts = new HashMap<>();
	final Set<String> vendorTransactions = new HashSet<>();
	BigDecimal airtimeFloat = BigDecimal.ZERO;
	public final List<String> payments = new ArrayList<>();
	public final List<String> smsSent = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		start(port, "stubs/ledger.txt");
		System.out.println("Outside servers listening on 127.0.0.1:" + port);
	}

	public static OutsideServers start(int port, String ledgerFile) throws IOException {
		OutsideServers servers = new OutsideServers();
		for (String line : Files.readAllLines(Paths.get(ledgerFile))) {
			String[] f = line.split(",");
			if (f[0].equals("account")) {
				Account a = new Account();
				a.mobile = f[1];
				a.number = f[2];
				a.firstName = f[3];
				a.lastName = f[4];
				a.balance = new BigDecimal(f[5]);
				servers.byMobile.put(a.mobile, a);
				servers.byNumber.put(a.number, a);
				if (f.length > 6) {
					a.card = f[6];
					servers.byNumber.put(a.card, a);
				}
			} else if (f[0].equals("bill")) {
				servers.billCustomers.put(f[1] + "#" + f[2], f[3]);
			} else if (f[0].equals("float")) {
				servers.airtimeFloat = new BigDecimal(f[1]);
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", servers::handle);
		server.start();
		return servers;
	}

	public synchronized BigDecimal balance(String accountNumber) {
		return byNumber.get(accountNumber).balance;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> q = params(exchange.getRequestURI().getRawQuery());
		String reply;
		if (path.endsWith("MessageReceiver")) {
			reply = gateway(q.get("id"), q.getOrDefault("msg", ""));
		} else if (path.startsWith("/BillVerify")) {
			String name = billCustomers.get(q.get("alias").toUpperCase() + "#" + q.get("account"));
			reply = name == null ? "99#Unknown account " + q.get("account") + " for " + q.get("alias") : "00#" + name;
		} else if (path.startsWith("/justpay/pay")) {
			Map<?, ?> payment = new Gson().fromJson(body, Map.class);
			payments.add(body);
			System.out.println("Payment posted: " + body);
			reply = "{\"status\":\"received\",\"amount\":\"" + payment.get("amount") + "\",\"vastype\":\""
					+ payment.get("vastype") + "\"}";
		} else if (path.startsWith("/ussd")) {
			reply = "Breeze menu for " + q.get("msisdn") + ": you sent " + q.get("msg");
		} else if (path.startsWith("/sms")) {
			smsSent.add(q.get("GSM") + " " + q.get("SMSText"));
			System.out.println("SMS to " + q.get("GSM") + " from " + q.get("sender") + ": " + q.get("SMSText"));
			reply = "MSG" + smsSent.size();
		} else if (path.startsWith("/vtu")) {
			reply = vendAirtime(q.get("transid"), q.get("amount"));
		} else if (path.startsWith("/switch")) {
			reply = cardSwitch(params(body));
		} else {
			reply = "Unknown path " + path;
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String gateway(String mobile, String msg) {
		Account a = byMobile.get(mobile);
		int star = msg.indexOf('*');
		if (!msg.startsWith("?=") || star < 0) {
			return "Unknown command";
		}
		String type = msg.substring(2, star);
		String[] f = msg.substring(star + 1).trim().split(" +");
		if (a == null) {
			return "Mobile number " + mobile + " is not registered";
		}
		try {
			if (type.equals("ACCV")) {
				return a.number.equals(f[1]) ? "00~" + f[0] + "~" + f[1] + "~" + a.firstName + "~" + a.lastName
						: "99~Account " + f[1] + " is not on mobile " + mobile;
			}
			if (type.equals("ACCSYNCP")) {
				if (!a.number.equals(new String(Base64.getDecoder().decode(f[2]), StandardCharsets.UTF_8))) {
					return "Account does not belong to mobile " + mobile;
				}
				a.pin = f[3];
				return "Your PIN has been created for account " + a.number;
			}
			if (!f[1].equals("Default") && !f[1].equals(a.number)) {
				return "Unknown account " + f[1];
			}
			if (a.pin == null) {
				return "No PIN has been created for this mobile";
			}
			if (!a.pin.equals(type.equals("CP") ? f[3] : f[f.length - 1])) {
				return "Wrong PIN";
			}
			switch (type) {
			case "B":
				return "Your balance on account " + a.number + " is GHS " + a.balance;
			case "L":
				int from = Math.max(0, a.statement.size() - 5);
				return a.statement.isEmpty() ? "No transactions on account " + a.number
						: "Mini statement " + a.number + ": " + String.join("; ", a.statement.subList(from, a.statement.size()));
			case "CP":
				a.pin = f[4];
				return "Your PIN has been changed";
			case "VL":
				return debit(a, f[f.length - 4], "Airtime " + f[3] + " " + (f.length == 9 ? f[4] : mobile));
			case "BILL":
				return debit(a, f[4], "Bill " + f[3] + " " + f[5]);
			case "T":
				return debit(a, f[4], "Transfer to card " + f[3]);
			case "TAM":
			case "TAMMD":
				return debit(a, f[6], "Transfer to " + f[3] + " " + f[4]);
			default:
				return "Unknown command " + type;
			}
		} catch (RuntimeException e) {
			return "Malformed command " + type;
		}
	}

	private String debit(Account a, String amountText, String what) {
		BigDecimal amount = new BigDecimal(amountText);
		if (amount.signum() <= 0) {
			return "Invalid amount " + amountText;
		}
		if (a.balance.compareTo(amount) < 0) {
			return "Insufficient balance on account " + a.number;
		}
		a.balance = a.balance.subtract(amount);
		a.statement.add(what + " -" + amount);
		return "You have successfully made " + what + " GHS " + amount + ". New balance GHS " + a.balance;
	}

	private String vendAirtime(String transid, String amountText) {
		if (!vendorTransactions.add(transid)) {
			return "2";
		}
		try {
			BigDecimal amount = new BigDecimal(amountText);
			if (amount.signum() > 0 && amount.compareTo(airtimeFloat) <= 0) {
				airtimeFloat = airtimeFloat.subtract(amount);
				return "0";
			}
		} catch (RuntimeException e) {
			// not a number: refused below
		}
		return "1";
	}

	private String cardSwitch(Map<String, String> form) {
		String reference = form.get("reference");
		if ("REVERSAL".equals(form.get("transCode"))) {
			Account a = paymentAccounts.remove(reference);
			if (a == null) {
				return "12";
			}
			a.balance = a.balance.add(paymentAmounts.remove(reference));
			a.statement.add("Reversal " + reference);
			return "0";
		}
		Account a = byNumber.get(form.get("card"));
		if (a == null) {
			return "14";
		}
		BigDecimal amount = new BigDecimal(form.get("amount"));
		if (a.balance.compareTo(amount) < 0) {
			return "25";
		}
		a.balance = a.balance.subtract(amount);
		a.statement.add(form.get("description") + " -" + amount);
		paymentAccounts.put(reference, a);
		paymentAmounts.put(reference, amount);
		return "0";
	}

	private static Map<String, String> params(String query) {
		Map<String, String> map = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}
}
