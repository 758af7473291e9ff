-- The subscriber database that CardRequest.getAcctNo reads (H2, MSSQLServer mode, named mobiledb).
CREATE TABLE IF NOT EXISTS m_mobile_subscriber (
  id INT PRIMARY KEY,
  mobile_no VARCHAR(32) NOT NULL
);

CREATE TABLE IF NOT EXISTS m_mobile_subscriber_card (
  subscriber_id INT NOT NULL,
  alias VARCHAR(32) NOT NULL
);

MERGE INTO m_mobile_subscriber (id, mobile_no) KEY (id) VALUES (1, '233200000001');
MERGE INTO m_mobile_subscriber_card (subscriber_id, alias) KEY (subscriber_id) VALUES (1, '1301010034154');
