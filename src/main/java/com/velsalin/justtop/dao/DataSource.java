/*
 * Each call to getDBConnection loads the configured driver and opens a fresh connection, which the
 * caller must close.
 */
package com.velsalin.justtop.dao;

import com.velsalin.justtop.processor.MyProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens a plain JDBC connection to the subscriber database named in the settings, with no pooling.
 */
public class DataSource {
	
	/**
	 * Read once when the class loads, from the MOBILEDB_* keys of MyProperties; a key missing from
	 * the file falls back to the default written here.
	 */
	private static final String DB_DRIVER = MyProperties.getInstance().getProperty("MOBILEDB_DRIVER", "com.sybase.jdbc2.jdbc.SybDriver");
	private static final String DB_CONNECTION = MyProperties.getInstance().getProperty("MOBILEDB_URL", "jdbc:sybase:Tds:172.16.40.4:7160");
	private static final String DB_USER = MyProperties.getInstance().getProperty("MOBILEDB_USER", "DB_USER_PLACEHOLDER");
	private static final String DB_PASSWORD = MyProperties.getInstance().getProperty("MOBILEDB_PWD", "DB_PASSWORD_PLACEHOLDER");
	
	public static Connection getDBConnection() {

		Connection dbConnection = null;

		try {
			// A missing driver class is only printed, and the method still tries to connect.
			Class.forName(DB_DRIVER);
		} catch (ClassNotFoundException e) {

			System.out.println(e.getMessage());

		}

		try {
			dbConnection = DriverManager.getConnection(DB_CONNECTION, DB_USER, DB_PASSWORD);
			return dbConnection;

		} catch (SQLException e) {
			System.out.println(e.getMessage());

		}

		// Reached only when DriverManager threw, so the caller gets null and must check for it.
		return dbConnection;
	}
}
