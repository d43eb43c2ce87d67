/*
 * Writes TestNG results to a MySQL database and to per-case log files once a run finishes.
 * generateReport reads connection and naming settings from Environment and opens the connection.
 * It then finds or creates the project row and adds a new testrun row. For each suite it adds a
 * testsuite row with counts and rates, followed by one caseresult row per test result. The id read
 * back at each level is kept as text and placed into the next level's SQL, so runid must be set
 * before any suite is inserted. Each case's Reporter output and stack trace go to files under a
 * folder built from project, run, class and case name, and the database stores that path without
 * the root.
 */
package shelper.testng.report;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.testng.IReporter;
import org.testng.IResultMap;
import org.testng.ISuite;
import org.testng.ISuiteResult;
import org.testng.ITestContext;
import org.testng.ITestResult;
import org.testng.Reporter;
import org.testng.xml.XmlSuite;

import shelper.environment.Environment;
import shelper.testng.report.bean.CaseTypeNumber;
import shelper.testng.report.mysql.MysqlAccessor;

public class RcdataSenderReporter implements IReporter {

    /**
     * projectName and runName come from settings and are used both in SQL and as folder names in
     * the log file paths.
     */
    private String projectName;
    private String runName;
    private String projectid;
    /**
     * projectid and runid hold ids read back as text and placed unquoted into later SQL. runid
     * must be set before insertTestSuite runs, because the suite insert and its lookup both use
     * it.
     */
    private String runid;
    private String url;
    private String username;
    private String password;
    private MysqlAccessor mysql;
    /**
     * Case folders already used in this report. The set is recreated on each generateReport call,
     * so folder names are only made unique within one report.
     */
    private Set<String> casefolders;

    public void generateReport(List<XmlSuite> xmlSuites, List<ISuite> suites, String outputDirectory) {

        // All settings are read again on each call, so Environment must already hold them when
        // TestNG calls the reporter.
        projectName = Environment.get("RcdataSender.projectName");
        runName = Environment.get("RcdataSender.runName");
        url = Environment.get("RcdataSender.mqlurl");
        username = Environment.get("RcdataSender.mqlusername");
        password = Environment.get("RcdataSender.mqlpassword");
        mysql = new MysqlAccessor();
        casefolders = new HashSet<String>();
        // When the connection fails, nothing is written and only a log line remains.
        boolean connectresult = doconnect(url, username, password);
        if (!connectresult) {
            Logger.getLogger(RcdataSenderReporter.class.getName()).log(Level.SEVERE, "RcdataSender 数据库连接失败 ：" + url + ";" + username);
            return;
        }
        projectid = getProjectId(projectName);
        if (isEmpty(projectid)) {
            boolean insertProject = insertTestProject(projectName);
            if (!insertProject) {
                Logger.getLogger(RcdataSenderReporter.class.getName()).log(Level.SEVERE, "project 插入失败。" + projectName);
                // Each early return after connecting closes the connection first.
                mysql.closeDBcon();
                return;
            }
        }
        // The id is read again so that a found project and a freshly inserted one reach the next
        // line the same way.
        projectid = getProjectId(projectName);
        projectid = projectid.split(";")[0];
        Logger.getLogger(RcdataSenderReporter.class.getName()).log(Level.INFO, "-----------------------project id:" + projectid);
        Logger.getLogger(RcdataSenderReporter.class.getName()).log(Level.INFO, "project 插入成功。" + projectName + ";" + projectid);

        // A new testrun row is inserted on every report. The run id is then read back by name and
        // project, newest first, keeping the text before the first ';'.
        boolean inserttestrunresult = insertTestRun(projectid, runName);
        if (!inserttestrunresult) {
            Logger.getLogger(RcdataSenderReporter.class.getName()).log(Level.SEVERE, "testrun 插入失败。" + runName);
            mysql.closeDBcon();
            return;
        }
        runid = getRunId(runName, projectid);
        runid = runid.split(";")[0];
        Logger.getLogger(RcdataSenderReporter.class.getName()).log(Level.INFO, "-----------------------runid id:" + runid);
        // Suites are handled in the order TestNG lists them, and each gets its own testsuite row
        // before its cases are written.
        for (int i = 0; i < suites.size(); i++) {
            ISuite suite = suites.get(i);
            XmlSuite xmlSuite = suite.getXmlSuite();
            String testsuiteid = insertTestSuite(xmlSuite, suite).split(";")[0];
            Logger.getLogger(RcdataSenderReporter.class.getName()).log(Level.INFO, "-----------------------testsuite inserted .The id is:" + testsuiteid);
            // When no suite id can be read back, that suite's case rows are skipped, since they
            // would have no suite to point to.
            if (!isEmpty(testsuiteid)) {
                insertTestResult(xmlSuite, suite, testsuiteid);
            }
        }
        mysql.closeDBcon();

    }

    /*
    write test result to sql.
     */
    @SuppressWarnings("rawtypes")
    private void insertTestResult(XmlSuite xmlSuite, ISuite suite,
                                  String testsuiteid) {
        // Each entry is one test in the suite. Its failed, passed and skipped maps are each
        // written with a status text that ends up in the caseresult status column.
        Map<String, ISuiteResult> suiteResults = suite.getResults();
        for (Iterator iterator = suiteResults.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iterator.next();
            ISuiteResult isu = (ISuiteResult) entry.getValue();
            ITestContext itc = isu.getTestContext();
            IResultMap failedresult = itc.getFailedTests();
            IResultMap passedresult = itc.getPassedTests();
            IResultMap skippedresult = itc.getSkippedTests();
            insertIResultMap(failedresult, testsuiteid, "failed");
            insertIResultMap(passedresult, testsuiteid, "passed");
            insertIResultMap(skippedresult, testsuiteid, "skipped");

        }
    }

    /**
     * Turns each result in the map into one pair of log files and one caseresult row, in the map's
     * iteration order, all with the same status text.
     */
    private void insertIResultMap(IResultMap resultmap, String testsuiteid,
                                  String resultstatus) {
        Set<ITestResult> itr = resultmap.getAllResults();
        Iterator<ITestResult> dataIterator;
        ITestResult thetestresult;
        for (dataIterator = itr.iterator(); dataIterator.hasNext(); ) {
            thetestresult = dataIterator.next();
            Map<String, String> parameters = new HashMap<String, String>();
            // A Map is read only when the test method has exactly one parameter and that
            // parameter is a Map. Otherwise the map stays empty and every field below is missing.
            if (thetestresult.getParameters().length == 1 && thetestresult.getParameters()[0] instanceof Map) {
                parameters = (Map<String, String>) thetestresult.getParameters()[0];

            }

            // The key names are read from settings, so the map keys used by data-driven tests can
            // differ per project.
            String thetestname = parameters.get(Environment.get("RcdataSender.CaseNameFieldName"));
            String type = parameters.get(Environment.get("RcdataSender.CaseTypeFieldName"));
            String servicecode = parameters.get(Environment.get("RcdataSender.ServiceCodeFieldName"));
            // A missing service code, description or type becomes an empty string. A missing name
            // stays null and shows up as "null" in the folder path.
            servicecode = servicecode == null ? "" : servicecode;
            String testdesc = parameters.get(Environment.get("RcdataSender.TestDescriptionFieldName"));
            testdesc = testdesc == null ? "" : testdesc;
            type = type == null ? "" : type;


            // This check only logs a warning. The row is still inserted with whatever values were
            // found.
            if (thetestname == null || servicecode == null || testdesc == null || type == null
                    || thetestname.trim().equals("") || servicecode.trim().equals("") || testdesc.trim().equals("") || type.trim().equals("")) {
                Logger.getLogger(RcdataSenderReporter.class.getName()).log(Level.SEVERE, "warning-----------------"
                        + "testName;realServiceCode;description;RC_CaseType 中存在空字段："
                        + thetestname + ";" + servicecode + ";" + testdesc + ";" + type);
            }


            String status = resultstatus;
            // SOA info uses its own setting key outside the RcdataSender prefix and defaults to an
            // empty string.
            String soaInfo = parameters.get(Environment.get("SOAinfo_SOAinfoField"));
            soaInfo = soaInfo == null ? "" : soaInfo;

            // scriptInfo holds two lines: "TC:" with the simple class name, then a newline, then
            // "TM:" with the method name.
            String scriptInfo = "TC:" + thetestresult.getTestClass().getRealClass().getSimpleName() + "\n" + "TM:"
                    + thetestresult.getMethod().getMethodName();
            // The parameter column stores the map's toString text, which is "{}" for the empty
            // HashMap used when no map was passed.
            String parameter = parameters.toString();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String starttime = sdf.format(new Date(thetestresult.getStartMillis()));
            String endtime = sdf.format(new Date(thetestresult.getEndMillis()));
            // Duration is in milliseconds and comes from the same start and end values as the
            // formatted times.
            long duration = thetestresult.getEndMillis()
                    - thetestresult.getStartMillis();
            // Cases of a class that share a name, or have none, each get a folder of their own in
            // this report: the first keeps the name, the next ones add _1, _2 and so on.
            String casefolder = thetestresult.getTestClass().getName() + "/" + thetestname;
            for (int i = 1; !casefolders.add(casefolder); i++)
                casefolder = thetestresult.getTestClass().getName() + "/" + thetestname + "_" + i;
            // Example: with root /logs, project P, run R and folder com.x.LoginTest/login, the
            // file is written to /logs/P/R/com.x.LoginTest/login/output.txt. The database gets
            // /P/R/com.x.LoginTest/login/output.txt.
            String output = Environment.get("RcdataSender.LogRootFile") + "/" + projectName + "/" + runName
                    + "/" + casefolder + "/output.txt";
            String outputbrief = "/" + projectName + "/" + runName
                    + "/" + casefolder + "/output.txt";
            String exception = Environment.get("RcdataSender.LogRootFile") + "/" + projectName + "/" + runName
                    + "/" + casefolder + "/exception.txt";
            String exceptionbrief = "/" + projectName + "/" + runName
                    + "/" + casefolder + "/exception.txt";

            // Each Reporter.log line for this result is followed by a newline, so an empty list
            // gives an empty file.
            List<String> outputStringlist = Reporter.getOutput(thetestresult);
            StringBuffer sb = new StringBuffer();
            for (String s : outputStringlist) {
                sb.append(s);
                sb.append("\n");
            }
            String outputstring = sb.toString();
            // This stays empty when the result has no throwable, and the exception file is then
            // still written, empty.
            String ExceptionString = "";
            if (thetestresult.getThrowable() != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                thetestresult.getThrowable().printStackTrace(pw);
                ExceptionString = sw.toString();
            }

            // Both files share one folder, so the second call normally finds it already made.
            makeFolder(output);
            makeFolder(exception);


            // A write failure is only logged. The caseresult row below is still inserted and still
            // points at these paths.
            try {

                OutputStreamWriter outputs = new OutputStreamWriter(
                        new FileOutputStream(output), "UTF-8");
                outputs.write(outputstring);

                outputs.flush();
                outputs.close();

                OutputStreamWriter exceptions = new OutputStreamWriter(
                        new FileOutputStream(exception), "UTF-8");
                exceptions.write(ExceptionString);
                exceptions.flush();
                exceptions.close();
            } catch (Exception e) {
                Logger.getLogger(RcdataSenderReporter.class.getName()).log(Level.SEVERE, "日志文件生成失败：" + output, e);
            }

            // Numbers and formatted times go in without escaping, and testsuiteid and duration are
            // unquoted. Every free-text value passes through escapeSql first.
            String inserttestsql = "insert into caseresult (duration,endtime,exception"
                    + ",name,output,parameter,scriptInfo,soaInfo,starttime,status,type,testsuite_id,serviceCode,testDescription) values ("
                    + duration
                    + ",'"
                    + endtime
                    + "','"
                    + escapeSql(exceptionbrief)
                    + "','"
                    + escapeSql(thetestname)
                    + "','"
                    + escapeSql(outputbrief)
                    + "','"
                    + escapeSql(parameter)
                    + "','"
                    + escapeSql(scriptInfo)
                    + "','"
                    + escapeSql(soaInfo)
                    + "','"
                    + starttime
                    + "','"
                    + escapeSql(status)
                    + "','"
                    + escapeSql(type)
                    + "',"
                    + testsuiteid
                    + ",'" + escapeSql(servicecode) + "','" + escapeSql(testdesc) + "')";
            // The insert result is only logged, at INFO on success and SEVERE on failure. Either
            // way, processing moves on to the next result.
            boolean inserttestresult = mysql.Insert(inserttestsql);
            if (inserttestresult) {
                Logger.getLogger(RcdataSenderReporter.class.getName()).log(Level.INFO, "插入testresult 。sql 为："
                        + inserttestsql + "。结果为：" + inserttestresult);
            } else {
                Logger.getLogger(RcdataSenderReporter.class.getName()).log(Level.SEVERE, "插入testresult 。sql 为："
                        + inserttestsql + "。结果为：" + inserttestresult);
            }
        }

    }

    /**
     * Creates the parent directory of a file path, taken as the text before the last "/". For
     * "/logs/P/R/x/output.txt" it makes "/logs/P/R/x". A path with no "/" is used whole as the
     * directory.
     */
    private void makeFolder(String filepath) {
        String path = StringUtils.substringBeforeLast(filepath, "/");
        File pathfile = new File(path);
        if (!pathfile.exists()) {
            pathfile.mkdirs();
        }
    }

    /**
     * Builds one testsuite row from all test contexts in the suite, then returns the text of a
     * lookup for its id. The row points at the current runid.
     */
    @SuppressWarnings("rawtypes")
    private String insertTestSuite(XmlSuite xmlSuite, ISuite suite) {
        Map<String, ISuiteResult> suiteResults = suite.getResults();
        int normalcase = 0;
        int abnormalcase = 0;
        float abnormalrate = 0;
        int passedcase = 0;
        int skippedcase = 0;
        int totalcase = 0;
        int failedcase = 0;
        float passRate = 0;
        Date starttime = new Date();
        String starttimestring = "";
        Date endtime = new Date();
        String endtimestring = "";
        long duration = 0;
        String name = suite.getName();
        // The start begins 30 days ahead and the end 30 days back, so the first context's dates
        // replace both and later contexts only widen the range. With no contexts neither changes,
        // and duration comes out at about minus 60 days in milliseconds.
        Calendar castart = Calendar.getInstance();
        castart.add(Calendar.DATE, 30);
        Calendar caend = Calendar.getInstance();
        caend.add(Calendar.DATE, -30);

        starttime = castart.getTime();
        endtime = caend.getTime();
        for (Iterator iterator = suiteResults.entrySet().iterator(); iterator.hasNext(); ) {

            Map.Entry entry = (Map.Entry) iterator.next();
            ISuiteResult isu = (ISuiteResult) entry.getValue();
            ITestContext itc = isu.getTestContext();
            if (starttime.compareTo(itc.getStartDate()) > 0) {
                starttime = itc.getStartDate();
            }

            if (endtime.compareTo(itc.getEndDate()) < 0) {
                endtime = itc.getEndDate();
            }
            IResultMap failedresult = itc.getFailedTests();
            IResultMap passedresult = itc.getPassedTests();
            IResultMap skippedresult = itc.getSkippedTests();
            // Normal and abnormal counts come only from failed and passed results. Skipped results
            // add to skippedcase alone.
            CaseTypeNumber failedtypes = calCaseTypeNumber(failedresult);
            CaseTypeNumber passedtypes = calCaseTypeNumber(passedresult);
            normalcase = normalcase + failedtypes.normal + passedtypes.normal;
            abnormalcase = abnormalcase + failedtypes.abnormal
                    + passedtypes.abnormal;
            passedcase = passedcase + passedresult.size();
            failedcase = failedcase + failedresult.size();
            skippedcase = skippedcase + skippedresult.size();

        }
        duration = endtime.getTime() - starttime.getTime();
        // Skipped cases are left out of the total and both rates. For example, 8 passed, 2 failed
        // and 3 skipped give totalcase 10 and passRate 0.8. With totalcase 0, both rates are 0.
        totalcase = passedcase + failedcase;
        passRate = totalcase == 0 ? 0 : ((float) passedcase) / (totalcase);
        // abnormalrate uses the same passed-plus-failed total, so 3 abnormal cases out of 10 give
        // 0.3.
        abnormalrate = totalcase == 0 ? 0 : ((float) abnormalcase) / (totalcase);
        // This pattern writes the month without a leading zero, unlike the caseresult times. The
        // same strings are reused in the lookup below, so it matches what was inserted.
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
        starttimestring = sd.format(starttime);
        endtimestring = sd.format(endtime);
        mysql.Insert("insert into testsuite "
                + "(name,totalCase,normalCase,abnormalCase,abnormalRate,passedCase,"
                + "failedCase,skippedCase,passRate,starttime,endtime,duration,testrun_id)"
                + " values " + "(" + "'" + escapeSql(name) + "'," + totalcase + ","
                + normalcase + "," + abnormalcase + "," + abnormalrate + ","
                + passedcase + "," + failedcase + "," + skippedcase + ","
                + passRate + "," + "'" + starttimestring + "'" + "," + "'"
                + endtimestring + "'" + "," + duration + "," + runid + ")");
        // Insert returns only a boolean, so the new suite id is found again by run, name, start
        // time and end time, newest first.
        return mysql.query("select id from testsuite where testrun_id=" + runid + " and name='" + escapeSql(name) + "' "
                + "and starttime='" + starttimestring + "' and endtime='" + endtimestring + "' order by id desc;");

    }

    /**
     * 计算成功和失败用例中正常用例和异常用例的数量
     */
    private CaseTypeNumber calCaseTypeNumber(IResultMap theresult) {
        // Counts results by the trimmed case-type value. Only exactly "normal" or "abnormal" is
        // counted, so "Normal", other values or a missing field add to neither. Normal plus
        // abnormal can therefore be lower than the number of results.
        CaseTypeNumber numbers = new CaseTypeNumber();
        Set<ITestResult> itrs = theresult.getAllResults();
        Iterator<ITestResult> itr;
        ITestResult thetheresult;
        for (itr = itrs.iterator(); itr.hasNext(); ) {
            thetheresult = itr.next();
            Map<String, String> paramtermap = new HashMap<String, String>();
            // This uses the same single-Map-parameter rule as insertIResultMap. Other results have
            // no type and are not counted.
            if (thetheresult.getParameters().length == 1 && thetheresult.getParameters()[0] instanceof Map) {
                paramtermap = (Map<String, String>) thetheresult.getParameters()[0];
            }
            if (paramtermap.get(Environment.get("RcdataSender.CaseTypeFieldName")) != null && paramtermap.get(Environment.get("RcdataSender.CaseTypeFieldName")).trim().equals("normal")) {
                numbers.normal++;
            } else if (paramtermap.get(Environment.get("RcdataSender.CaseTypeFieldName")) != null && paramtermap.get(Environment.get("RcdataSender.CaseTypeFieldName")).trim().equals("abnormal")) {
                numbers.abnormal++;
            }
        }
        return numbers;
    }

    private boolean doconnect(String url, String username, String password) {

        // Returns whatever the accessor reports. generateReport stops with a log line when it is
        // false.
        return mysql.connect(url, username, password);
    }

    private String getProjectId(String projectname) {

        // There is no ordering, so when several projects share the name, which id comes first is
        // left to the database.
        return mysql.query("select id from testproject where name='" + escapeSql(projectname) + "';");
    }

    private String getRunId(String runname, String projectid) {
        // Ordering newest first makes the run just inserted by generateReport the one kept after
        // the split.
        return mysql.query("select id from testrun where name='" + escapeSql(runname) + "' and testproject_id=" + projectid + " order by id desc;");
    }

    private boolean insertTestProject(String projectname) {
        return mysql.Insert("insert into testproject (name) values ('" + escapeSql(projectname) + "')");
    }

    private boolean insertTestRun(String projectid, String testrunname) {

        // projectid goes in unquoted, as a number.
        return mysql.Insert("insert into testrun (name,testproject_id) values ('" + escapeSql(testrunname)
                + "'," + projectid + ");");
    }

    // Escapes a value for use inside a quoted SQL string literal; null stays null.
    private String escapeSql(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled and each single quote becomes two, so a'b\c becomes a''b\\c.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    private boolean isEmpty(String content) {
        // True for null, or for text that is empty after trimming such as "  ".
        if (((content == null)) || (content.trim().equalsIgnoreCase(""))) {
            return true;
        }

        return false;
    }

    public static void main(String[] args) throws Exception {

        // Only calls Environment.set4If. No report is generated here.
        Environment.set4If();

    }

}
