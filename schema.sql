CREATE DATABASE IF NOT EXISTS pbxdb;
CREATE USER IF NOT EXISTS 'pbxuser'@'localhost' IDENTIFIED BY 'DB_PASSWORD';
GRANT ALL PRIVILEGES ON pbxdb.* TO 'pbxuser'@'localhost';
-- JDBC connects over TCP; a server with skip-name-resolve sees it as 127.0.0.1
CREATE USER IF NOT EXISTS 'pbxuser'@'127.0.0.1' IDENTIFIED BY 'DB_PASSWORD';
GRANT ALL PRIVILEGES ON pbxdb.* TO 'pbxuser'@'127.0.0.1';

CREATE TABLE IF NOT EXISTS pbxdb.peer (
  usuario VARCHAR(80) NOT NULL PRIMARY KEY,
  callerid VARCHAR(160),
  email VARCHAR(160)
);
