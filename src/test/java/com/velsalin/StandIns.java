package com.velsalin;

import com.fnm.ussd.engine.util.UssdSessionTerminatorInterface;
import com.google.gson.Gson;
import com.velsalin.gcb.menu.processor.MobileGateProcessor;
import com.velsalin.justtop.processor.MyProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.OutsideServers;

/**
 * What the tests share: the stand-ins of stubs/ on 127.0.0.1:8089 (started once, with the PIN of
 * the first account created), engine requests, and the ussd database.
 */
public class StandIns {

	public static final String MOBILE = "233200000001", ACCOUNT = "1301010034154", PIN = "2304";
	private static OutsideServers servers;

	public static synchronized OutsideServers servers() throws Exception {
		if (servers == null) {
			servers = OutsideServers.start(8089, "stubs/ledger.txt");
			new MobileGateProcessor().doCreatePin(ACCOUNT, MOBILE, PIN);
		}
		return servers;
	}

	/** The request JSON of the engine, from key and value pairs. */
	public static String json(String... keysAndValues) {
		Map<String, String> map = new LinkedHashMap<>();
		// Pairs are read two at a time, and an odd count throws ArrayIndexOutOfBoundsException. A
		// repeated key keeps its first position but takes the last value.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return new Gson().toJson(map);
	}

	/** A request's key and value pairs, then more of them. */
	public static String[] with(String[] request, String... more) {
		String[] all = Arrays.copyOf(request, request.length + more.length);
		System.arraycopy(more, 0, all, request.length, more.length);
		return all;
	}

	/** What the subscriber sees, as the engine gets it from a terminator. */
	public static String run(UssdSessionTerminatorInterface terminator, String... keysAndValues) {
		String reply = terminator.processUssdRequest(json(keysAndValues));
		// The formatter is null, as in EngineRunner.
		return terminator.processUssdResponse(null, reply);
	}

	public static Connection db() throws Exception {
		MyProperties p = MyProperties.getInstance();
		return DriverManager.getConnection(p.DbUrl(), p.DbUserName(), p.DbPassword());
	}

	/** Runs an update, or a query whose first column of the first row is returned as text. */
	public static String sql(String statement, String... params) throws Exception {
		// Each call opens a new connection and closes it when done.
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(statement)) {
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			// execute() gives false for an update, and the update count is returned. A query with
			// no rows gives null.
			if (!ps.execute()) {
				return String.valueOf(ps.getUpdateCount());
			}
			ResultSet rs = ps.getResultSet();
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
