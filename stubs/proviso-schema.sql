-- Stand-in for the Proviso "PV" metadata schema of the Oracle database the installer writes to
-- (no Oracle database can be had here). For H2 in Oracle mode, reached through the stand-in
-- driver oracle.jdbc.driver.OracleDriver (jdbc:oracle:thin:@host:port:sid ->
-- jdbc:h2:tcp://host:port/sid;MODE=Oracle).
--
-- The tables and columns are the ones the installer code reads and writes (DatabaseAccess,
-- MibFile, the toolkit model classes, PackWriter, ConfReload, MetaTableCleaner, TIPServer,
-- TopologyWriter). The real column sizes and constraints are not known: text columns are
-- VARCHAR2(4000) (DatabaseAccess.NORMAL_FIELD_SIZE), whole numbers NUMBER(20), DBL_* NUMBER;
-- keys are primary keys; there are no foreign keys. Tables that MetaTableCleaner only empties
-- (SE_GRP_RUSER_MEMBER, SE_GRP_MEMBER, PROP_DESC, CO_DESC) have a few plausible columns only.
--
-- Run it once as the Proviso user, who becomes the database owner:
--   java -cp target/ProvisoPackInstaller.jar org.h2.tools.Server -tcp -tcpPort 1521 -ifNotExists -baseDir <dir>
--   java -cp target/ProvisoPackInstaller.jar org.h2.tools.RunScript -url "jdbc:h2:tcp://localhost:1521/PV;MODE=Oracle" \
--        -user PV_Admin -password pv -script stubs/proviso-schema.sql
-- The server needs the installer jar on its class path: the functions below are
-- oracle.jdbc.driver.ProvisoFunctions. The script can be run again; it only adds what is missing.

-- As in Oracle, the objects belong to the user's own schema (PV_ADMIN for PV_Admin), which the
-- stand-in driver makes the session's current schema; TIPServer names it (<PVUser>.Vers_Topology).
EXECUTE IMMEDIATE 'CREATE SCHEMA IF NOT EXISTS "' || CURRENT_USER || '" AUTHORIZATION "' || CURRENT_USER || '"';
EXECUTE IMMEDIATE 'SET SCHEMA "' || CURRENT_USER || '"';

-- ---------------------------------------------------------------------------------------------
-- Formulas
CREATE TABLE IF NOT EXISTS FRML_DESC (
    IDX_IND          NUMBER(20) PRIMARY KEY,
    STR_NAME         VARCHAR2(4000),
    STR_TYPE         VARCHAR2(4000),
    STR_SUBTYPE      VARCHAR2(4000),
    STR_DATA_TYPE    VARCHAR2(4000),
    STR_STATE        VARCHAR2(4000),
    STR_EXPR_TYPE    VARCHAR2(4000),
    INT_CURVE        NUMBER(20),
    STR_INPUT_TYPE   VARCHAR2(4000),
    STR_OUTPUT_TYPE  VARCHAR2(4000),
    STR_INVARIANT    VARCHAR2(4000),
    STR_COMMENT      VARCHAR2(4000),
    STR_DATA         VARCHAR2(4000),
    INT_PERSISTANT   NUMBER(20),
    INT_DATE         NUMBER(20),
    STR_FORMAT_INDEX VARCHAR2(4000),
    STR_DOMAINE_TYPE VARCHAR2(4000),
    STR_ORIGIN       VARCHAR2(4000),
    STR_USER         VARCHAR2(4000),
    IDX_GENERIC_FRML NUMBER(20),
    IDX_ENUM         NUMBER(20)
);

CREATE TABLE IF NOT EXISTS FRML_GRP_DESC (
    IDX_IND  NUMBER(20) PRIMARY KEY,
    STR_NAME VARCHAR2(4000)
);

CREATE TABLE IF NOT EXISTS FRML_GRP_MEMBER (
    IDX_GROUP   NUMBER(20),
    IDX_FORMULA NUMBER(20),
    PRIMARY KEY (IDX_GROUP, IDX_FORMULA)
);

CREATE TABLE IF NOT EXISTS FRML_GRP_PATH (
    IDX_GROUP_PARENT NUMBER(20),
    IDX_GROUP_CHILD  NUMBER(20),
    PRIMARY KEY (IDX_GROUP_PARENT, IDX_GROUP_CHILD)
);

CREATE TABLE IF NOT EXISTS FRML_MIB (
    IDX_FORMULA NUMBER(20),
    STR_NAME    VARCHAR2(4000),
    STR_ORIGIN  VARCHAR2(4000),
    STR_USER    VARCHAR2(4000),
    PRIMARY KEY (IDX_FORMULA, STR_NAME)
);

-- ---------------------------------------------------------------------------------------------
-- Sub-element groups
CREATE TABLE IF NOT EXISTS SE_GRP_DESC (
    IDX_IND        NUMBER(20) PRIMARY KEY,
    STR_NAME       VARCHAR2(4000),
    STR_TYPE       VARCHAR2(4000),
    STR_STATE      VARCHAR2(4000),
    STR_RULE       VARCHAR2(4000),
    STR_COND       VARCHAR2(4000),
    INT_IS_ORDERED NUMBER(20),
    STR_ORIGIN     VARCHAR2(4000),
    STR_USER       VARCHAR2(4000),
    INT_DATE_U     NUMBER(20)
);

CREATE TABLE IF NOT EXISTS SE_GRP_GROUP (
    IDX_GROUP_PARENT NUMBER(20),
    IDX_GROUP_CHILD  NUMBER(20),
    STR_STATE        VARCHAR2(4000),
    STR_TYPE         VARCHAR2(4000),
    INT_ORDER        NUMBER(20),
    STR_CHILD_NAME   VARCHAR2(4000),
    STR_CHILD_TYPE   VARCHAR2(4000),
    STR_ORIGIN       VARCHAR2(4000),
    STR_USER         VARCHAR2(4000),
    INT_DATE_U       NUMBER(20),
    PRIMARY KEY (IDX_GROUP_PARENT, IDX_GROUP_CHILD)
);

CREATE TABLE IF NOT EXISTS SE_GRP_APP_MEMBER (
    IDX_GROUP  NUMBER(20),
    IDX_APP    NUMBER(20),
    INT_ORDER  NUMBER(20),
    STR_STATE  VARCHAR2(4000),
    STR_TYPE   VARCHAR2(4000),
    STR_ORIGIN VARCHAR2(4000),
    STR_USER   VARCHAR2(4000),
    INT_DATE_U NUMBER(20),
    PRIMARY KEY (IDX_GROUP, IDX_APP)
);

CREATE TABLE IF NOT EXISTS SE_GRP_CAL_MEMBER (
    IDX_SEGROUP  NUMBER(20),
    IDX_CALENDAR NUMBER(20),
    IDX_AGGSET   NUMBER(20),
    STR_ORIGIN   VARCHAR2(4000),
    STR_USER     VARCHAR2(4000),
    INT_DATE_U   NUMBER(20),
    PRIMARY KEY (IDX_SEGROUP, IDX_CALENDAR, IDX_AGGSET)
);

CREATE TABLE IF NOT EXISTS SE_GRP_MEMBER (
    IDX_GROUP      NUMBER(20),
    IDX_SUBELEMENT NUMBER(20),
    STR_ORIGIN     VARCHAR2(4000),
    STR_USER       VARCHAR2(4000),
    INT_DATE_U     NUMBER(20)
);

CREATE TABLE IF NOT EXISTS SE_GRP_RUSER_MEMBER (
    IDX_GROUP  NUMBER(20),
    IDX_RUSER  NUMBER(20),
    STR_ORIGIN VARCHAR2(4000),
    STR_USER   VARCHAR2(4000),
    INT_DATE_U NUMBER(20)
);

-- ---------------------------------------------------------------------------------------------
-- Reports. RAW_PROPERTIES is an Oracle LONG. H2 has no such type (its LONG is BIGINT);
-- LONGVARCHAR is text of up to 10^9 characters, which H2 reports as VARCHAR, so DatabaseAccess
-- writes it with the other columns through XSU instead of its separate LONG update
-- (setAsciiStream would work on it too).
CREATE TABLE IF NOT EXISTS APP_DESC (
    IDX_IND        NUMBER(20) PRIMARY KEY,
    STR_NAME       VARCHAR2(4000),
    STR_URL        VARCHAR2(4000),
    INT_APP_TYPE   NUMBER(20),
    RAW_PROPERTIES LONGVARCHAR,
    STR_COMMENT    VARCHAR2(4000),
    STR_TYPE       VARCHAR2(4000),
    IDX_OWNER      NUMBER(20),
    STR_ALIAS      VARCHAR2(4000),
    STR_ORIGIN     VARCHAR2(4000),
    STR_USER       VARCHAR2(4000),
    INT_DATE_U     NUMBER(20)
);

CREATE TABLE IF NOT EXISTS APP_GRP_DESC (
    IDX_IND        NUMBER(20) PRIMARY KEY,
    STR_NAME       VARCHAR2(4000),
    STR_COMMENT    VARCHAR2(4000),
    STR_DEFINITION VARCHAR2(4000)
);

CREATE TABLE IF NOT EXISTS APP_GRP_GROUP (
    IDX_GROUP_PARENT NUMBER(20),
    IDX_GROUP_CHILD  NUMBER(20),
    INT_ORDER        NUMBER(20),
    PRIMARY KEY (IDX_GROUP_PARENT, IDX_GROUP_CHILD)
);

CREATE TABLE IF NOT EXISTS APP_GRP_APP_MEMBER (
    IDX_GROUP NUMBER(20),
    IDX_APP   NUMBER(20),
    INT_ORDER NUMBER(20),
    PRIMARY KEY (IDX_GROUP, IDX_APP)
);

CREATE TABLE IF NOT EXISTS APP_GRP_STYLE_MEMBER (
    IDX_GROUP NUMBER(20),
    IDX_STYLE NUMBER(20),
    INT_ORDER NUMBER(20),
    PRIMARY KEY (IDX_GROUP, IDX_STYLE)
);

CREATE TABLE IF NOT EXISTS APP_STYLE_DESC (
    IDX_IND        NUMBER(20) PRIMARY KEY,
    STR_NAME       VARCHAR2(4000),
    STR_COMMENT    VARCHAR2(4000),
    INT_STYLE_TYPE NUMBER(20),
    STR_DEFINITION VARCHAR2(4000)
);

CREATE TABLE IF NOT EXISTS PROP_DESC (
    IDX_IND    NUMBER(20) PRIMARY KEY,
    STR_NAME   VARCHAR2(4000),
    STR_VALUE  VARCHAR2(4000),
    STR_ORIGIN VARCHAR2(4000),
    STR_USER   VARCHAR2(4000)
);

CREATE TABLE IF NOT EXISTS CO_DESC (
    IDX_IND    NUMBER(20) PRIMARY KEY,
    STR_NAME   VARCHAR2(4000),
    STR_ORIGIN VARCHAR2(4000),
    STR_USER   VARCHAR2(4000)
);

-- ---------------------------------------------------------------------------------------------
-- Collect and aggregate requests (IDX_IND from SEQUENCE()), thresholds
CREATE TABLE IF NOT EXISTS TSK_DESC (
    IDX_IND          NUMBER(20) PRIMARY KEY,
    IDX_FORMULA      NUMBER(20),
    IDX_TARGET       NUMBER(20),
    INT_PERIOD       NUMBER(20),
    STR_TARGET_TYPE  VARCHAR2(4000),
    STR_STATUS       VARCHAR2(4000),
    STR_STORAGE      VARCHAR2(4000),
    STR_STATE        VARCHAR2(4000),
    STR_TSK_TYPE     VARCHAR2(4000),
    INT_PCTILE_LEVEL NUMBER(20),
    BOOL_DO_RA       NUMBER(20),
    BOOL_DO_GA       NUMBER(20),
    STR_ORIGIN       VARCHAR2(4000),
    STR_USER         VARCHAR2(4000),
    INT_DATE_U       NUMBER(20)
);
CREATE INDEX IF NOT EXISTS TSK_DESC_REQUEST ON TSK_DESC (IDX_FORMULA, IDX_TARGET, INT_PERIOD);

-- DTE_DATE is an Oracle DATE; XSU reads and writes it as MM/dd/yyyy HH:mm:ss.
CREATE TABLE IF NOT EXISTS THRSH_DESC (
    IDX_METRIC           NUMBER(20),
    IDX_GROUP            NUMBER(20),
    IDX_RESOURCE         NUMBER(20),
    DTE_DATE             DATE,
    INT_MODE             NUMBER(20),
    INT_THR_STAT         NUMBER(20),
    INT_THR_CALC         NUMBER(20),
    DBL_THR_CALC_VALUE   NUMBER,
    DBL_BRST_CRTCL_LEVEL NUMBER,
    DBL_BRST_WRNNG_LEVEL NUMBER,
    INT_BRST_CRTCL_TIME  NUMBER(20),
    INT_BRST_WRNNG_TIME  NUMBER(20),
    INT_BRST_GEN_EVENT   NUMBER(20),
    INT_BRST_ENABLED     NUMBER(20),
    DBL_PRD_CRTCL_LEVEL  NUMBER,
    DBL_PRD_WRNNG_LEVEL  NUMBER,
    INT_PRD_CRTCL_TIME   NUMBER(20),
    INT_PRD_WRNNG_TIME   NUMBER(20),
    INT_PRD_PERIOD       NUMBER(20),
    INT_PRD_GEN_EVENT    NUMBER(20),
    INT_PRD_ENABLED      NUMBER(20),
    INT_AT_ENABLED       NUMBER(20),
    INT_AT_BL_MAX_DAYS   NUMBER(20),
    INT_AT_BL_MIN_DAYS   NUMBER(20),
    INT_AT_BL_MODE       NUMBER(20),
    INT_AT_GEN_EVENT     NUMBER(20),
    INT_AT_LCL           NUMBER(20),
    INT_AT_MODE          NUMBER(20),
    INT_AT_TIME          NUMBER(20),
    INT_AT_UCL           NUMBER(20),
    STR_ORIGIN           VARCHAR2(4000),
    STR_USER             VARCHAR2(4000)
);
CREATE INDEX IF NOT EXISTS THRSH_DESC_KEY ON THRSH_DESC (IDX_METRIC, IDX_GROUP, IDX_RESOURCE);

-- ---------------------------------------------------------------------------------------------
-- MIB repository: DTE_FILE_DATE holds seconds since 1970 (MibFile); BLOB_FILE the file itself.
CREATE TABLE IF NOT EXISTS REP_MIBS (
    IDX_IND            NUMBER(20) PRIMARY KEY,
    STR_PATH           VARCHAR2(4000) NOT NULL UNIQUE,
    INT_FILE_SIZE      NUMBER(20),
    INT_FILE_CHECKSUM  NUMBER(20),
    BOOL_IS_COMPRESSED NUMBER(20),
    DTE_FILE_DATE      NUMBER(20),
    STR_DESCRIPTION    VARCHAR2(4000),
    STR_ORIGIN         VARCHAR2(4000),
    STR_USER           VARCHAR2(4000),
    BLOB_FILE          BLOB
);

-- ---------------------------------------------------------------------------------------------
-- Calendars
CREATE TABLE IF NOT EXISTS CAL_GLOB (
    IDX_IND    NUMBER(20) PRIMARY KEY,
    STR_NAME   VARCHAR2(4000),
    STR_STATE  VARCHAR2(4000),
    INT_PERIOD NUMBER(20),
    STR_ORIGIN VARCHAR2(4000),
    STR_USER   VARCHAR2(4000),
    INT_DATE_U NUMBER(20)
);

CREATE TABLE IF NOT EXISTS CAL_PLANNING (
    IDX_CALENDAR          NUMBER(20),
    INT_PERIOD            NUMBER(20),
    INT_PERIOD_COMPLEMENT NUMBER(20),
    STR_COMMENT           VARCHAR2(4000),
    STR_FROM_DAY          VARCHAR2(4000),
    STR_FROM_TIME         VARCHAR2(4000),
    STR_TO_DAY            VARCHAR2(4000),
    STR_TO_TIME           VARCHAR2(4000),
    STR_WEEK_ENUMERATION  VARCHAR2(4000),
    INT_DATE_U            NUMBER(20)
);
CREATE INDEX IF NOT EXISTS CAL_PLANNING_CALENDAR ON CAL_PLANNING (IDX_CALENDAR);

-- ---------------------------------------------------------------------------------------------
-- Installed component versions (PVM_VERSION functions below), collectors, TIP topology
CREATE TABLE IF NOT EXISTS VERS_COMPONENT (
    STR_APPLICATION    VARCHAR2(4000) NOT NULL,
    STR_COMPONENT_NAME VARCHAR2(4000) NOT NULL,
    STR_COMPONENT_ID   VARCHAR2(4000) NOT NULL,
    STR_VERSION        VARCHAR2(4000),
    STR_BUILD          VARCHAR2(4000),
    DTE_INSTALL        DATE,
    PRIMARY KEY (STR_APPLICATION, STR_COMPONENT_NAME, STR_COMPONENT_ID)
);

-- Collectors that confReload contacts (ConfReload: str_name LIKE 'pvmd_%' AND int_port > 0).
-- Left empty, so that no collector is contacted.
CREATE TABLE IF NOT EXISTS CFG_REGISTER (
    STR_NAME VARCHAR2(4000) PRIMARY KEY,
    STR_HOST VARCHAR2(4000),
    INT_PORT NUMBER(20)
);

CREATE TABLE IF NOT EXISTS VERS_TOPOLOGY (
    IDX_IND       NUMBER(20) PRIMARY KEY,
    STR_ORIGIN    VARCHAR2(4000),
    STR_USER      VARCHAR2(4000),
    CLOB_TOPOLOGY CLOB
);

-- ---------------------------------------------------------------------------------------------
-- Sequences and functions
-- New ids from SEQUENCE() start in the range the toolkit treats as dynamic (> 49999999).
CREATE SEQUENCE IF NOT EXISTS PV_SEQUENCE START WITH 50000000;
CREATE SEQUENCE IF NOT EXISTS SEQUENCE_RU START WITH 50000000;

CREATE ALIAS IF NOT EXISTS SEQUENCE FOR "oracle.jdbc.driver.ProvisoFunctions.sequence";
CREATE ALIAS IF NOT EXISTS EMPTY_BLOB FOR "oracle.jdbc.driver.ProvisoFunctions.emptyBlob";

CREATE SCHEMA IF NOT EXISTS PVM_VERSION;
-- Two overloads: (application, component) and (application, component, component id, 'V'|'B').
CREATE ALIAS IF NOT EXISTS PVM_VERSION.COMPONENT_VERSION_INFO FOR "oracle.jdbc.driver.ProvisoFunctions.componentVersionInfo";
CREATE ALIAS IF NOT EXISTS PVM_VERSION.REGISTER_CURRENT_VERSION FOR "oracle.jdbc.driver.ProvisoFunctions.registerCurrentVersion";

-- ---------------------------------------------------------------------------------------------
-- Base rows: the roots of the three trees, with the fixed ids of ContentTree
-- (FORMULA_ROOT_ID 1, REPORT_ROOT_ID 20, SUBELEMENT_ROOT_ID 3). MetaTableCleaner keeps them.
MERGE INTO FRML_GRP_DESC (IDX_IND, STR_NAME) KEY (IDX_IND) VALUES (1, '||ROOTROOT||');
MERGE INTO APP_GRP_DESC (IDX_IND, STR_NAME) KEY (IDX_IND) VALUES (20, '||ROOTROOT||');
MERGE INTO SE_GRP_DESC (IDX_IND, STR_NAME, STR_TYPE, STR_STATE, STR_ORIGIN, STR_USER)
    KEY (IDX_IND) VALUES (3, '||ROOTROOT||', 'static', 'on', 'APinstall', 'APdev');

COMMIT;
