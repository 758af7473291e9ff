/*
 * Reads and writes the member-bank, subscriber and transaction-log tables through ORMLite. All
 * instances share one static pooled connection source, which the first constructor creates from
 * the MySQL URL and credentials in MyProperties. Each instance then builds its own three DAOs on
 * that pool. Query methods turn SQL errors into an empty list or null, and the write methods turn
 * them into false, logging the error instead of throwing it.
 */
package com.velsalin.justtop.dao;

import com.velsalin.justtop.model.UssdMemberBank;
import com.velsalin.justtop.model.UssdSubscriber;
import com.velsalin.justtop.model.UssdTransactionLog;
import com.velsalin.justtop.processor.MyProperties;
import com.velsalin.justtop.terminators.BankJustTopup;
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

import org.apache.log4j.Logger;

public class GenericDAO {
     static Logger logger = null;
	private Dao<UssdMemberBank, Integer> ussdMemberBanks;
	private Dao<UssdSubscriber, Integer> ussdSubscribers;
	private Dao<UssdTransactionLog, Integer> ussdTransactionLogs;
	/**
	 * Static and created at most once, under the class lock, so all GenericDAO instances draw from
	 * the same pool.
	 */
	private static JdbcPooledConnectionSource connectionSource;
	
	static {
		logger = new BankJustTopup().getLogger("BankJustTopup");
	}

	// constructor
	public GenericDAO() {
		// create the connection source object once; every instance shares it
		try {
			synchronized (GenericDAO.class) {
				if (connectionSource == null) {
					DatabaseType databaseType = new MysqlDatabaseType();
					connectionSource = new JdbcPooledConnectionSource(MyProperties.getInstance().DbUrl(),
							MyProperties.getInstance().DbUserName(),
							MyProperties.getInstance().DbPassword(),
							databaseType);
					// A connection older than five minutes (5 × 60 × 1000 = 300000 ms) is closed
					// instead of reused, idle connections are checked every 60 seconds, and each
					// connection is tested before it is handed out.
					connectionSource.setMaxConnectionAgeMillis(5 * 60 * 1000);
					connectionSource.setCheckConnectionsEveryMillis(60000);
					connectionSource.setTestBeforeGet(true);
				}
			}
			// Runs for every instance; if creating the pool throws, this step is skipped and the
			// three DAO fields stay null.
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

		ussdMemberBanks = DaoManager.createDao(connectionSource, UssdMemberBank.class);
		ussdSubscribers = DaoManager.createDao(connectionSource, UssdSubscriber.class);
		ussdTransactionLogs = DaoManager.createDao(connectionSource, UssdTransactionLog.class);
		

	}

	/**
	 * True only when the insert reports at least one row; an SQLException is printed and gives
	 * false.
	 */
	public boolean logTransaction(UssdTransactionLog tLog) {
		boolean flag = false;
		try{
			int rows = ussdTransactionLogs.create(tLog);
			if(rows > 0){
				flag = true;
			}
			
		}catch(SQLException e){
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * Inserts the subscriber row and logs its account number with the row count; any exception
	 * gives false.
	 */
	public  boolean  logProfile(UssdSubscriber ussdSub) {
	    boolean flag = false;
	    try{
	    	int rows = ussdSubscribers.create(ussdSub);
	    	logger.info("Account profile saved successfully AcctNumber >>>"+ussdSub.getAccountNo()+" Rows affected >>"+ rows);
	    	if(rows > 0){
	    		flag  = true;
	    	}
	    }catch(SQLException e){
	    	logger.info(e.getMessage());
	    	logger.info("Error saving user profile >>>"+ussdSub.getAccountNo());
	    	e.printStackTrace();
	    } catch (Exception ex) {
			ex.printStackTrace();
		}
	    return flag;
	}
	
	/**
	 * Matches both mobile_no and bank_code exactly; a query error returns the empty list, the same
	 * result as no match.
	 */
	public List<UssdSubscriber> getUssdSubscriberByMobile(String mobileNo, String bankCode) {
		QueryBuilder<UssdSubscriber, Integer> statementBuilder = ussdSubscribers.queryBuilder();
		List<UssdSubscriber> subscribers = new ArrayList<UssdSubscriber>();
		try {
			statementBuilder.where().eq("mobile_no", mobileNo).and().eq("bank_code", bankCode);
			subscribers = ussdSubscribers.query(statementBuilder.prepare());
			System.out.println("Subscribers search complete ");
			logger.info("Subscribers search complete ");
		} catch (SQLException e) {
			System.out.println("Error quering the db >>" + e.getMessage());
			logger.info("Error quering the db >>" + e.getMessage());
			e.printStackTrace();
		}
		return subscribers;
	}
	
	/**
	 * Returns the first row whose bank_code matches, or null when there is none or the query
	 * fails.
	 */
	public UssdMemberBank getMemberBankByBankCode(String bankCode) {
		QueryBuilder<UssdMemberBank, Integer> statementBuilder = ussdMemberBanks.queryBuilder();
		List<UssdMemberBank> banks = new ArrayList<UssdMemberBank>();
		try {
			statementBuilder.where().eq("bank_code", bankCode);
			banks = ussdMemberBanks.query(statementBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (banks.size() > 0) {
			return banks.get(0);
		}
		return null;
	}

}
