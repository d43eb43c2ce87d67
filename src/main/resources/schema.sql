-- Tables of the MySQL reporters (RcdataSender*, RcDefualtIssueReporter and the peter_ trio),
-- with the columns that their SQL names. scripts/mysql.sh loads this file; it can be loaded again.

CREATE TABLE IF NOT EXISTS testproject (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS testrun (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    testproject_id INT
);

CREATE TABLE IF NOT EXISTS testsuite (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    totalCase INT,
    normalCase INT,
    abnormalCase INT,
    abnormalRate FLOAT,
    passedCase INT,
    failedCase INT,
    skippedCase INT,
    passRate FLOAT,
    starttime DATETIME,
    endtime DATETIME,
    duration BIGINT,
    testrun_id INT
);

CREATE TABLE IF NOT EXISTS caseresult (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    status VARCHAR(20),
    type VARCHAR(50),
    serviceCode VARCHAR(255),
    testDescription TEXT,
    parameter TEXT,
    scriptInfo TEXT,
    soaInfo TEXT,
    output TEXT,
    exception TEXT,
    starttime DATETIME,
    endtime DATETIME,
    duration BIGINT,
    testsuite_id INT,
    issue_id INT
);

CREATE TABLE IF NOT EXISTS issues (
    id INT AUTO_INCREMENT PRIMARY KEY,
    issueDescribe TEXT,
    status_id INT,
    serviceCode VARCHAR(255),
    serviceName VARCHAR(255),
    suiteName VARCHAR(255),
    cause_id INT,
    developer_id INT,
    tester_id INT,
    devFeedBack TEXT,
    mantisBugId VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS peter_suite (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS peter_suiterun (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    suite_id INT,
    totalCase INT,
    normalCase INT,
    abnormalCase INT,
    abnormalRate FLOAT,
    passedCase INT,
    failedCase INT,
    skippedCase INT,
    passRate FLOAT,
    flag INT,
    runTime DATETIME
);

CREATE TABLE IF NOT EXISTS peter_testrun (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    totalCase INT,
    normalCase INT,
    abnormalCase INT,
    abnormalRate FLOAT,
    passedCase INT,
    failedCase INT,
    skippedCase INT,
    passRate FLOAT,
    starttime DATETIME,
    endtime DATETIME,
    duration BIGINT,
    suiterun_id INT,
    flag INT
);

CREATE TABLE IF NOT EXISTS peter_caseresult (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    status VARCHAR(20),
    type VARCHAR(50),
    serviceCode VARCHAR(255),
    testDescription TEXT,
    parameter TEXT,
    scriptInfo TEXT,
    soaInfo TEXT,
    output TEXT,
    exception TEXT,
    starttime DATETIME,
    endtime DATETIME,
    duration BIGINT,
    testrun_id INT,
    issue_id INT
);

CREATE TABLE IF NOT EXISTS peter_issue (
    id INT AUTO_INCREMENT PRIMARY KEY,
    issueDescribe TEXT,
    status_id INT,
    serviceCode VARCHAR(255),
    serviceName VARCHAR(255),
    suiteName VARCHAR(255),
    cause_id INT,
    developer_id INT,
    tester_id INT,
    devFeedBack TEXT,
    mantisBugId VARCHAR(50)
);
