-- Stand-in for the host platform's tables that the plug-in reads and writes: AICC model services
-- and their instances, applications, and the open API with its categories. It may run again on a
-- file database.
CREATE TABLE IF NOT EXISTS t_aicc_service (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(200),
    fenable VARCHAR(1) DEFAULT '1', fsupportstream VARCHAR(1) DEFAULT '1', fmodeltype VARCHAR(50), fllmtype VARCHAR(50),
    fmodelowner VARCHAR(100), fconfigmodel VARCHAR(200), fkddatapackage VARCHAR(1) DEFAULT '0', fdesc VARCHAR(1000));
CREATE TABLE IF NOT EXISTS t_aicc_instance (fentryid BIGINT PRIMARY KEY, fid BIGINT, fmodelurl VARCHAR(500),
    fauthtype VARCHAR(50), fapikey VARCHAR(1000), fcustomheader VARCHAR(4000), fcustomparam VARCHAR(4000),
    fenable VARCHAR(1) DEFAULT '1');
CREATE TABLE IF NOT EXISTS t_bos_app (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_open_customsort (fid BIGINT PRIMARY KEY, fmasterid BIGINT, fnumber VARCHAR(100),
    fname VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_open_apilist (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(200),
    fappid BIGINT, fhttpmethod VARCHAR(10), fcustomsort BIGINT, fstatus VARCHAR(10), fcosmicver VARCHAR(20),
    fclassname VARCHAR(500), furlformat VARCHAR(500), fdiscription VARCHAR(1000), fstdmodifytime DATETIME,
    fisvid VARCHAR(50), fversion VARCHAR(10), fisonlythirdappauth VARCHAR(1), fapiservicetype VARCHAR(10),
    fmodifier BIGINT, fcreator BIGINT, fcreatetime DATETIME, fmodifytime DATETIME);
MERGE INTO t_open_customsort KEY (fid) VALUES (1001, 1001, 'open_api', '开放自研API');
-- KSQL's view of the index names, which IF NOT EXISTS checks read before creating an index.
CREATE OR REPLACE VIEW KSQL_INDEXES AS SELECT INDEX_NAME AS KSQL_INDNAME FROM INFORMATION_SCHEMA.INDEXES;
