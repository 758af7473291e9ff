-- The MySQL/MariaDB schema of the top-up and mobile banking tables.
CREATE DATABASE IF NOT EXISTS ussd;
USE ussd;

CREATE TABLE IF NOT EXISTS ussd_member_bank (
  id INT AUTO_INCREMENT PRIMARY KEY,
  bank_code VARCHAR(16) NOT NULL,
  app_id VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS ussd_subscriber (
  id INT AUTO_INCREMENT PRIMARY KEY,
  mobile_no VARCHAR(32) NOT NULL,
  account_no VARCHAR(32),
  account_name VARCHAR(128),
  bank_code VARCHAR(16),
  appcode VARCHAR(64),
  active TINYINT(1),
  last_tran_time DATETIME,
  created DATETIME,
  INDEX (mobile_no, bank_code)
);

CREATE TABLE IF NOT EXISTS ussd_transaction_log (
  id INT AUTO_INCREMENT PRIMARY KEY,
  mobile_no VARCHAR(32),
  bank_code VARCHAR(16),
  user_bank_code VARCHAR(16),
  amount VARCHAR(32),
  appid VARCHAR(64),
  action_type VARCHAR(16),
  unique_trans_id VARCHAR(64),
  trans_date DATETIME,
  provider VARCHAR(32),
  short_code VARCHAR(64),
  response_code VARCHAR(16),
  response_message VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS gcb_ussd_subscriber (
  id INT AUTO_INCREMENT PRIMARY KEY,
  mobile_no VARCHAR(32) NOT NULL,
  INDEX (mobile_no)
);

-- The bank of the *389*033*...# top-up short code.
INSERT INTO ussd_member_bank (bank_code, app_id)
  SELECT '033', 'USSDBANK' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM ussd_member_bank WHERE bank_code = '033');
