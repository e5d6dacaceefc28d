-- The plug-in's tables: agents with their questions and multilingual rows, and the agent chat logs
-- with their spans and trace nodes; DBMemoryStore creates its own. It may run again on a file
-- database.
CREATE TABLE IF NOT EXISTS t_nova_agent (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100) DEFAULT '',
    fappid BIGINT DEFAULT 0, ftype VARCHAR(50) DEFAULT '', fclassname VARCHAR(500) DEFAULT '', furl VARCHAR(500) DEFAULT '',
    fcreaterfield BIGINT DEFAULT 0, fmodifierfield BIGINT DEFAULT 0, fcreatedatefield DATETIME DEFAULT CURRENT_TIMESTAMP,
    fmodifydatefield DATETIME DEFAULT CURRENT_TIMESTAMP, fissync VARCHAR(1) DEFAULT '0', fappcode VARCHAR(100) DEFAULT '',
    fopenapirelateid BIGINT DEFAULT 0, fname VARCHAR(200) DEFAULT '', fdesc VARCHAR(1000) DEFAULT '',
    fenable VARCHAR(1) DEFAULT '0');
CREATE TABLE IF NOT EXISTS t_nova_agent_q (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT DEFAULT 0,
    fquestion VARCHAR(1000) DEFAULT '');
CREATE TABLE IF NOT EXISTS t_nova_agent_l (fpkid VARCHAR(50) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(20),
    fname VARCHAR(200) DEFAULT '', fdesc VARCHAR(1000) DEFAULT '');
CREATE TABLE IF NOT EXISTS t_nova_agent_chat_log (fid BIGINT PRIMARY KEY, fquery VARCHAR, fagentname VARCHAR(200),
    ftraceid VARCHAR(100), fuser VARCHAR(100), fstatus VARCHAR(20), frequestid VARCHAR(50), ftenantid VARCHAR(100),
    fappid VARCHAR(100), fconversationid VARCHAR(100), fstarttime DATETIME, fendtime DATETIME, fsource VARCHAR(50),
    felapsedtime INT, ftokens INT, fextend VARCHAR, faccountid VARCHAR(100), forgid BIGINT);
CREATE TABLE IF NOT EXISTS t_nova_agent_chat_span_log (fid BIGINT PRIMARY KEY, ftraceid VARCHAR(100),
    fspanid VARCHAR(100), fparentspanid VARCHAR(100), fspankind VARCHAR(50), fname VARCHAR(200), fstartepochnanos BIGINT,
    fendepochnanos BIGINT, fattributes VARCHAR, fevents VARCHAR, fstatus VARCHAR(20), fdepth INT, fhierarchypath VARCHAR,
    finternalid BIGINT, finternalrequestid BIGINT, findex INT, fspantype VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_nova_agent_chat_trace_log (fid BIGINT PRIMARY KEY, frequestid BIGINT, ftraceid VARCHAR(100),
    ftenantid VARCHAR(100), fappid VARCHAR(100), ftype VARCHAR(50), fname VARCHAR(200), fdescription VARCHAR(1000),
    finputs VARCHAR, fprocessdata VARCHAR, foutputs VARCHAR, fstatus VARCHAR(20), ferror VARCHAR, felapsedtime BIGINT,
    fstarttime BIGINT, fendtime BIGINT, findex INT, fparentid VARCHAR(100), fmetadata VARCHAR, ftokens INT);
