/*
 * Opens a pooled ORMLite connection to MySQL over three tables: UssdSubscriber profiles,
 * transaction logs and member banks. The constructor reads connection settings from MyProperties
 * and hands the pool to setupDatabase, which binds one DAO per entity. The insert methods return
 * true only when at least one row was written. The lookups return an empty list or null when
 * nothing matches or an SQLException occurs. Construction errors are logged and swallowed, so the
 * DAO fields can be null when the database could not be reached.
 */
package com.velsalin.gcb.menu.dao;

import com.velsalin.justtop.model.UssdTransactionLog;
import com.velsalin.justtop.model.UssdMemberBank;
import com.velsalin.justtop.model.UssdSubscriber;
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

public class GenericDAO {
	
	final Logger logger = Logger.getLogger(GenericDAO.class.getName());
	
	private Dao<UssdSubscriber, Integer> ussdSubscribers;

	private Dao<UssdTransactionLog,Integer> ussdTransactionLogs;
	
	private Dao<UssdMemberBank,Integer> ussdMemberBanks;
		
	public GenericDAO(){
		try{
			 DatabaseType databaseType = new MysqlDatabaseType();
			// All three DAOs share this one pool. It is not kept in a field, so nothing in the
			// class ever closes it.
			JdbcPooledConnectionSource connectionSource = new JdbcPooledConnectionSource(MyProperties.getInstance().DbUrl(),MyProperties.getInstance().DbUserName(),MyProperties.getInstance().DbPassword(),databaseType);
			// specify how long connections to the database can last from when they were first
			// established in milliseconds
			connectionSource.setMaxConnectionAgeMillis(300000);
			// specify how often we check idle connections
			connectionSource.setCheckConnectionsEveryMillis(60000);
			// specify whether the pool should be tested on checkout
			connectionSource.setTestBeforeGet(true);
			setupDatabase(connectionSource);
			
			}catch(SQLException e){
				logger.info("Error Connection to data base >> "+e.getMessage());
				e.printStackTrace();
				
				
				}catch(Exception e ){
				logger.info("Error Connection to data base >> "+e.getMessage());
				e.printStackTrace();
				
				}
		
	}
	
	
		
	private void setupDatabase(ConnectionSource connectionSource) throws Exception {
		
		// setupDatabase declares Exception. If one createDao call throws, the fields after it stay
		// unset and the exception reaches the constructor's catch blocks.
		ussdMemberBanks = DaoManager.createDao(connectionSource, UssdMemberBank.class);    
		ussdSubscribers = DaoManager.createDao(connectionSource, UssdSubscriber.class);      
		ussdTransactionLogs = DaoManager.createDao(connectionSource, UssdTransactionLog.class);
	}
	
	
	/**
	 * This returns true only when create reports a positive row count. An SQLException is printed
	 * and the method returns false.
	 */
	public boolean logTransaction(UssdTransactionLog tLog){
		boolean flag = false;
		
		try {
			
			int rows = ussdTransactionLogs.create(tLog);
			
			if(rows >0){
				
				flag = true;
				
				}
		} catch (SQLException e) {
			
			e.printStackTrace();
		}
		
		return flag;
	}
	
	/**
	 * Inserts one subscriber row and logs its account number with the affected row count. On an
	 * SQLException it logs the account number of the profile that failed. Any other exception is
	 * only printed. In both cases the result stays false.
	 */
	public boolean  logProfile(UssdSubscriber ussdSub){
		  boolean flag = false;
		  try {
		   int rows = ussdSubscribers.create(ussdSub);
		   logger.info("Account profile saved successfully AcctNumber >>>"+ussdSub.getAccountNo()+" Rows affected >>"+rows);
		   if(rows >0){
		    flag = true;
		   }
		  } catch (SQLException e) {
		   logger.info(e.getMessage());
		   logger.info("Error saving user profile >>>"+ussdSub.getAccountNo());
		   e.printStackTrace();
		  }catch (Exception ex) {
			ex.printStackTrace();
		}
		  
		  return flag;
	}
	
	/**
	 * This is an exact match on the mobile_no column. An SQLException leaves the pre-built empty
	 * list as the result, which cannot be told apart from having no subscriber.
	 */
	public  List<UssdSubscriber> getUssdSubscriberByMobile(String mobileNo){
		
		 QueryBuilder<UssdSubscriber, Integer> statementBuilder = ussdSubscribers.queryBuilder();
		 List<UssdSubscriber> subscribers = new ArrayList<UssdSubscriber>();
		   try {
		    statementBuilder.where().eq("mobile_no", mobileNo);
		    subscribers = ussdSubscribers.query(statementBuilder.prepare());
		   
		    System.out.println("Subscribers search complete ");
		    logger.info("Subscribers search complete ");
		    
		   }catch (java.sql.SQLException e) {
		    
		    System.out.println("Error quering the db >>" +e.getMessage());
		    logger.info("Error quering the db >>" +e.getMessage());
		    e.printStackTrace();
		    
		   }
		   
		   return subscribers;
		  
		 }
	
	
	  /**
	   * Returns the first row whose bank_code equals bankCode. It returns null when nothing
	   * matches or the query fails. If the code appears more than once, which row comes first
	   * depends on the database's row order.
	   */
	  public UssdMemberBank getMemberBankByBankCode(String bankCode){
		  
		  QueryBuilder<UssdMemberBank, Integer> statementBuilder = ussdMemberBanks.queryBuilder();
		  List<UssdMemberBank> banks = new ArrayList<>();
		  try {
			statementBuilder.where().eq("bank_code", bankCode);
			banks = ussdMemberBanks.query(statementBuilder.prepare());
		} catch (SQLException e) {
			
			e.printStackTrace();
		}
		  if(banks.size()>0){
			  return banks.get(0);
		  }
		  
		  return null;
	  }
	
}
