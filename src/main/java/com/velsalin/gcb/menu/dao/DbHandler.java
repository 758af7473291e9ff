/*
 * Gives the menu code ORMLite access to two MySQL tables: subscribers, found by mobile number, and
 * transaction logs. The constructor builds a pooled connection source from MyProperties settings.
 * setupDatabase then creates one DAO for each entity on that source, and both public methods
 * depend on it having succeeded. Errors in the insert and the query are caught, so callers get
 * false or an empty list instead of an exception.
 */
package com.velsalin.gcb.menu.dao;

import com.velsalin.gcb.menu.model.GcbUssdSubscriber;
import com.velsalin.justtop.model.UssdTransactionLog;
import com.velsalin.justtop.processor.MyProperties;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.db.MysqlDatabaseType;
import com.j256.ormlite.jdbc.JdbcPooledConnectionSource;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class DbHandler {

	final Logger logger = Logger.getLogger(DbHandler.class.getName());

	private Dao<GcbUssdSubscriber, Integer> ussdSubscribers;

	private Dao<UssdTransactionLog, Integer> ussdTransactionLogs;

	public DbHandler() {
		try {
			DatabaseType databaseType = new MysqlDatabaseType();
			// Each setting comes from a fresh getInstance() call. The connection source is never
			// stored in a field, so it lives on only through the DAOs that setupDatabase builds on
			// it.
			JdbcPooledConnectionSource connectionSource = new JdbcPooledConnectionSource(MyProperties.getInstance()
					.DbUrl(), MyProperties.getInstance().DbUserName(), MyProperties.getInstance().DbPassword(),
					databaseType);
			// specify how long connections to the database can last from when they were first
			// established in milliseconds
			connectionSource.setMaxConnectionAgeMillis(300000);
			// specify how often we check idle connections
			connectionSource.setCheckConnectionsEveryMillis(60000);
			// specify whether the pool should be tested on checkout
			connectionSource.setTestBeforeGet(true);
			setupDatabase(connectionSource);

		} catch (SQLException e) {
			logger.info("Error Connection to data base >> " + e.getMessage());
			e.printStackTrace();

		} catch (Exception e) {
			logger.info("Error Connection to data base >> " + e.getMessage());
			e.printStackTrace();

		}

	}

	private void setupDatabase(ConnectionSource connectionSource) throws Exception {

		ussdSubscribers = DaoManager.createDao(connectionSource, GcbUssdSubscriber.class);
		ussdTransactionLogs = DaoManager.createDao(connectionSource, UssdTransactionLog.class);
	}

	public boolean logTransaction(UssdTransactionLog tLog) {
		boolean flag = false;

		try {

			// create returns the number of rows inserted. Only a positive count gives true, and an
			// SQLException also gives false.
			int rows = ussdTransactionLogs.create(tLog);

			if (rows > 0) {

				flag = true;

			}
		} catch (SQLException e) {

			e.printStackTrace();
		}

		return flag;
	}

	public List<GcbUssdSubscriber> getGcbUssdSubscriberByMobile(String mobileNo) {

		QueryBuilder<GcbUssdSubscriber, Integer> statementBuilder = ussdSubscribers.queryBuilder();
		List<GcbUssdSubscriber> subscribers = new ArrayList<GcbUssdSubscriber>();
		try {
			// This is an exact match on mobile_no, and the argument is used as given. Callers must
			// therefore pass the number in the same format as it is stored. On an SQLException the
			// empty list made above is returned, so a failed query looks the same as no match.
			statementBuilder.where().eq("mobile_no", mobileNo);
			subscribers = ussdSubscribers.query(statementBuilder.prepare());

			System.out.println("Subscribers search complete ");
			logger.info("Subscribers search complete ");

		} catch (java.sql.SQLException e) {

			System.out.println("Error quering the db >>" + e.getMessage());
			logger.info("Error quering the db >>" + e.getMessage());
			e.printStackTrace();

		}

		return subscribers;

	}

}
