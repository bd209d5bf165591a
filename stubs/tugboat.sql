-- Part of the MySQL server stand-in (stubs/mariadb.sh loads it): the source database TugboatCommon
-- and the target CalvovanTugboatMIS with a few of the listed tables, named in the target as
-- MySqlSink's name conversion gives them.
CREATE DATABASE IF NOT EXISTS TugboatCommon CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;
CREATE DATABASE IF NOT EXISTS CalvovanTugboatMIS CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS TugboatCommon.Bus_Holiday (
  HolidayID INT PRIMARY KEY,
  HolidayName VARCHAR(50),
  HolidayDate DATETIME,
  rowguid VARCHAR(36)
);
CREATE TABLE IF NOT EXISTS CalvovanTugboatMIS.Bus_Holiday (
  HolidayID INT PRIMARY KEY,
  HolidayName VARCHAR(50),
  HolidayDate DATETIME,
  rowguid VARCHAR(36)
);

CREATE TABLE IF NOT EXISTS TugboatCommon.Disp_PortDictionary (
  ID INT PRIMARY KEY,
  PortName VARCHAR(50)
);
CREATE TABLE IF NOT EXISTS CalvovanTugboatMIS.Disp_Portdictionary (
  ID INT PRIMARY KEY,
  PortName VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS TugboatCommon.Sal_TaxLevel (
  LevelName VARCHAR(50),
  LowerLimit INT
);
CREATE TABLE IF NOT EXISTS CalvovanTugboatMIS.Sal_Taxlevel (
  LevelName VARCHAR(50),
  LowerLimit INT
);

CREATE TABLE IF NOT EXISTS TugboatCommon.Fin_TaxRule (
  Id INT PRIMARY KEY,
  Rate DECIMAL(5,2),
  RuleName VARCHAR(50)
);
CREATE TABLE IF NOT EXISTS CalvovanTugboatMIS.Fin_Taxrule (
  Id INT PRIMARY KEY,
  Rate DECIMAL(5,2),
  RuleName VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS TugboatCommon.Tug_Certificate (
  CertificateNo VARCHAR(20) PRIMARY KEY,
  CertificateName VARCHAR(50),
  IssueTime BIGINT
);
CREATE TABLE IF NOT EXISTS CalvovanTugboatMIS.Tug_Certificate (
  CertificateNo VARCHAR(20) PRIMARY KEY,
  CertificateName VARCHAR(50),
  IssueTime BIGINT
);
