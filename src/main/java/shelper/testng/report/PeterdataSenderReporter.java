/*
 * After a TestNG run, this reporter writes the results to a MySQL database through MysqlAccessor,
 * using connection settings and parameter key names read from Environment. It stores the run at
 * three levels: one suite run row, found or created by run name; one test run row per TestNG
 * suite, with summed counts and rates; and one case result row per test result. Each case's
 * Reporter output and stack trace go to UTF-8 files under a log root, and only their paths
 * relative to that root are stored. generateReport fills the shared fields runid, projectName,
 * runName and casefolders that the helpers read, so the helpers rely on it running first.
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

public class PeterdataSenderReporter implements IReporter {

    private String projectName;
    private String runName;
    /**
     * Read from RcdataSender.SuiteId and spliced into the SQL text as it stands: quoted in the
     * lookup in insertSuiteRun, unquoted in getRunId and in the suite run insert.
     */
    private String suiteid;
    /**
     * Id of the suite run row. insertTestRun writes it as suiterun_id and also filters by it, so
     * it must be set before any test run is inserted.
     */
    private String runid;    
    private String url;
    private String username;
    private String password;
    private MysqlAccessor mysql;
    /**
     * Case folder paths, relative to the log root, already taken in this report. generateReport
     * creates a new set on each call, so folder numbering starts over for every report.
     */
    private Set<String> casefolders;

    @Override
    public void generateReport(List<XmlSuite> xmlSuites, List<ISuite> suites, String outputDirectory) {
        this.suiteid = Environment.get("RcdataSender.SuiteId");
        this.projectName = Environment.get("RcdataSender.projectName");
        this.runName = Environment.get("RcdataSender.runName");
        this.url = Environment.get("PeterdataSender.mqlurl");
        this.username = Environment.get("PeterdataSender.mqlusername");
        this.password = Environment.get("PeterdataSender.mqlpassword");
        this.mysql = new MysqlAccessor();
        this.casefolders = new HashSet<String>();
        boolean connectresult = doconnect(url, username, password);
        if (!connectresult) {
            Logger.getLogger(PeterdataSenderReporter.class.getName()).log(Level.SEVERE, "RcdataSender 数据库连接失败 ：" + this.url + ";" + this.username);
            return;
        }
        Logger.getLogger(PeterdataSenderReporter.class.getName()).log(Level.INFO, "-----------------------project id:" + this.suiteid);
        // This returns true when a suite run with this name already exists, so running again with
        // the same runName adds new test runs under the old suite run.
        boolean inserttestrunresult = insertSuiteRun(this.runName);
        if (!inserttestrunresult) {
            Logger.getLogger(PeterdataSenderReporter.class.getName()).log(Level.SEVERE, "suiterun 插入失败。" + this.runName);
            this.mysql.closeDBcon();
            return;
        }
        this.runid = getRunId(this.runName);
        // the query may return several ids separated by ';', keep the first
        this.runid = this.runid.split(";")[0];
        Logger.getLogger(PeterdataSenderReporter.class.getName()).log(Level.INFO, "-----------------------suiterunid id:" + this.runid);
        for (int i = 0; i < suites.size(); i++) {
            ISuite suite = suites.get(i);
            XmlSuite xmlSuite = suite.getXmlSuite();
            // the lookup lists the newest test run first, keep it
            String testrunid = insertTestRun(xmlSuite, suite).split(";")[0];
            Logger.getLogger(PeterdataSenderReporter.class.getName()).log(Level.INFO, "-----------------------testrun inserted .The id is:" + testrunid);
            // An empty id means the new test run row was not found again, so this suite's case
            // results are not written.
            if (isEmpty(testrunid)) {
                continue;
            }
            insertTestResult(xmlSuite, suite, testrunid);
        }
        this.mysql.closeDBcon();
    }

    /**
     * Each ISuiteResult holds one TestNG test context. Its failed, passed and skipped results are
     * written in that order, and all of them share the same testrunid.
     */
    private void insertTestResult(XmlSuite xmlSuite, ISuite suite, String testrunid) {
        Map<String, ISuiteResult> suiteResults = suite.getResults();
        for (Map.Entry entry : suiteResults.entrySet()) {
            ISuiteResult isu = (ISuiteResult) entry.getValue();
            ITestContext itc = isu.getTestContext();
            IResultMap failedresult = itc.getFailedTests();
            IResultMap passedresult = itc.getPassedTests();
            IResultMap skippedresult = itc.getSkippedTests();
            insertIResultMap(failedresult, testrunid, "failed");
            insertIResultMap(passedresult, testrunid, "passed");
            insertIResultMap(skippedresult, testrunid, "skipped");
        }
    }

    /**
     * Case fields are read from a test's single Map parameter, using key names taken from
     * Environment. A result with any other parameter shape gets an empty map, so its name is null
     * and its other fields are empty.
     */
    private void insertIResultMap(IResultMap resultmap, String testrunid, String resultstatus) {
        Set<ITestResult> itr = resultmap.getAllResults();
        for (ITestResult thetestresult : itr) {
            Map<String, String> parameters = new HashMap();
            // Only a call with exactly one argument that is a Map is read. For example, a method
            // called with two String arguments gives an empty map.
            if (thetestresult.getParameters().length == 1 && thetestresult.getParameters()[0] instanceof Map) {
                parameters = (Map) thetestresult.getParameters()[0];
            }
            String thetestname = parameters.get(Environment.get("RcdataSender.CaseNameFieldName"));
            String type = parameters.get(Environment.get("RcdataSender.CaseTypeFieldName"));
            String servicecode = parameters.get(Environment.get("RcdataSender.ServiceCodeFieldName"));
            if (servicecode == null) {
                servicecode = "";
            }
            String testdesc = parameters.get(Environment.get("RcdataSender.TestDescriptionFieldName"));
            if (testdesc == null) {
                testdesc = "";
            }
            type = type == null ? "" : type;
            // A blank field only logs a warning, and the row is still inserted. A null name
            // appears as the text null in the folder path and in the inserted row.
            if ((thetestname == null) || (servicecode == null) || (testdesc == null) || (type == null) || (thetestname.trim().equals("")) || (servicecode.trim().equals("")) || (testdesc.trim().equals("")) || (type.trim().equals(""))) {
                Logger.getLogger(PeterdataSenderReporter.class.getName()).log(Level.SEVERE, "warning-----------------testName;realServiceCode;description;RC_CaseType 中存在空字段：" + thetestname + ";" + servicecode + ";" + testdesc + ";" + type);
            }
            String status = resultstatus;
            String soaInfo = parameters.get(Environment.get("SOAinfo_SOAinfoField"));
            soaInfo = soaInfo == null ? "" : soaInfo;
            // Two lines are stored, for example "TC:LoginTest", then a newline, then
            // "TM:testLogin".
            String scriptInfo = "TC:" + thetestresult.getTestClass().getRealClass().getSimpleName() + "\n" + "TM:" + thetestresult.getMethod().getMethodName();
            String parameter = parameters.toString();
            // The month is zero-padded here, so the times look like 2-digit fields, for example 05
            // for May.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String starttime = sdf.format(new Date(thetestresult.getStartMillis()));
            String endtime = sdf.format(new Date(thetestresult.getEndMillis()));
            long duration = thetestresult.getEndMillis() - thetestresult.getStartMillis();
            // cases of a class that share a name, or have none, each get their own folder in this report
            String casefolder = thetestresult.getTestClass().getName() + "/" + thetestname;
            // Set.add returns false for a path already taken, so a suffix is tried until one is
            // free. For example, three cases named login in com.x.LoginTest get folders login,
            // login_1 and login_2.
            for (int i = 1; !this.casefolders.add(casefolder); i++) {
                casefolder = thetestresult.getTestClass().getName() + "/" + thetestname + "_" + i;
            }
            // The full path is used to write the file on disk. The brief path, without the log
            // root, is what the database row stores.
            String output = Environment.get("PeterdataSender.LogRootFile") + "/" + this.projectName + "/" + this.runName + "/" + casefolder + "/output.txt";
            String outputbrief = "/" + this.projectName + "/" + this.runName + "/" + casefolder + "/output.txt";
            String exception = Environment.get("PeterdataSender.LogRootFile") + "/" + this.projectName + "/" + this.runName + "/" + casefolder + "/exception.txt";
            String exceptionbrief = "/" + this.projectName + "/" + this.runName + "/" + casefolder + "/exception.txt";
            // These are the lines logged with Reporter.log while this result ran. Each line is
            // joined with a trailing newline.
            List<String> outputStringlist = Reporter.getOutput(thetestresult);
            StringBuffer sb = new StringBuffer();
            for (String s : outputStringlist) {
                sb.append(s);
                sb.append("\n");
            }
            String outputstring = sb.toString();
            String ExceptionString = "";
            // With no throwable, the exception file is still written, but it is empty.
            if (thetestresult.getThrowable() != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                thetestresult.getThrowable().printStackTrace(pw);
                ExceptionString = sw.toString();
            }
            // Both files share one folder, so the second call finds that folder already there and
            // does nothing.
            makeFolder(output);
            makeFolder(exception);
            // If writing the output file throws, the exception file is skipped too. The database
            // row is still inserted, pointing at both paths.
            try {
                OutputStreamWriter outputs = new OutputStreamWriter(new FileOutputStream(output), "UTF-8");
                outputs.write(outputstring);
                outputs.flush();
                outputs.close();
                OutputStreamWriter exceptions = new OutputStreamWriter(new FileOutputStream(exception), "UTF-8");
                exceptions.write(ExceptionString);
                exceptions.flush();
                exceptions.close();
            } catch (Exception e) {
                Logger.getLogger(PeterdataSenderReporter.class.getName()).log(Level.SEVERE, "日志文件生成失败：" + output, e);
            }
            // Text values pass through escapeSqlString, while duration and testrunid go in
            // unquoted as numbers. parameter is the map's toString form, for example
            // {caseName=login, type=normal}.
            String inserttestsql = "insert into peter_caseresult (duration,endtime,exception,name,output,parameter,scriptInfo,soaInfo,starttime,status,type,testrun_id,serviceCode,testDescription) values (" + duration + ",'" + endtime + "','" + escapeSqlString(exceptionbrief) + "','" + escapeSqlString(thetestname) + "','" + escapeSqlString(outputbrief) + "','" + escapeSqlString(parameter) + "','" + escapeSqlString(scriptInfo) + "','" + escapeSqlString(soaInfo) + "','" + starttime + "','" + escapeSqlString(status) + "','" + escapeSqlString(type) + "'," + testrunid + ",'" + escapeSqlString(servicecode) + "','" + escapeSqlString(testdesc) + "')";
            System.out.println("let's see the length of parameter");
            System.out.println(parameter.length());
            // A failed insert is only logged, and the loop goes on to the next result.
            boolean inserttestresult = this.mysql.Insert(inserttestsql);
            if (inserttestresult) {
                Logger.getLogger(PeterdataSenderReporter.class.getName()).log(Level.INFO, "插入testresult 。sql 为：" + inserttestsql + "。结果为：" + inserttestresult);
            } else {
                Logger.getLogger(PeterdataSenderReporter.class.getName()).log(Level.SEVERE, "插入testresult 。sql 为：" + inserttestsql + "。结果为：" + inserttestresult);
            }
        }
    }

    /**
     * This doubles backslashes and single quotes so the value can sit inside '...' in MySQL. For
     * example, O'B\x becomes O''B\\x. A null input returns null, and concatenation then turns it
     * into the text null.
     */
    private String escapeSqlString(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Everything after the last '/' is dropped, and any missing parent folders are created. The
     * result of mkdirs is not checked, so a failure shows up only when the file is opened.
     */
    private void makeFolder(String filepath) {
        String path = StringUtils.substringBeforeLast(filepath, "/");
        File pathfile = new File(path);
        if (!pathfile.exists()) {
            pathfile.mkdirs();
        }
    }

    /**
     * This sums one suite over all its test contexts and inserts a test run row. It then looks the
     * row up again by name, start time and end time, and returns the query result.
     */
    private String insertTestRun(XmlSuite xmlSuite, ISuite suite) {
        Map<String, ISuiteResult> suiteResults = suite.getResults();
        int normalcase = 0;
        int abnormalcase = 0;
        float abnormalrate = 0.0F;
        int passedcase = 0;
        int skippedcase = 0;
        int totalcase = 0;
        int failedcase = 0;
        float passRate = 0.0F;
        Date starttime = new Date();
        String starttimestring = "";
        Date endtime = new Date();
        String endtimestring = "";
        long duration = 0L;
        String name = suite.getName();
        // sentinel bounds: start 30 days ahead, end 30 days back, narrowed by the test contexts below
        Calendar castart = Calendar.getInstance();
        castart.add(Calendar.DATE, 30);
        Calendar caend = Calendar.getInstance();
        caend.add(Calendar.DATE, -30);
        starttime = castart.getTime();
        endtime = caend.getTime();
        for (Map.Entry entry : suiteResults.entrySet()) {
            ISuiteResult isu = (ISuiteResult) entry.getValue();
            ITestContext itc = isu.getTestContext();
            // Across the contexts, these checks keep the earliest start date and the latest end
            // date.
            if (starttime.compareTo(itc.getStartDate()) > 0) {
                starttime = itc.getStartDate();
            }
            if (endtime.compareTo(itc.getEndDate()) < 0) {
                endtime = itc.getEndDate();
            }
            IResultMap failedresult = itc.getFailedTests();
            IResultMap passedresult = itc.getPassedTests();
            IResultMap skippedresult = itc.getSkippedTests();
            // Only failed and passed results count toward normal and abnormal. Skipped results add
            // only to skippedcase.
            CaseTypeNumber failedtypes = calCaseTypeNumber(failedresult);
            CaseTypeNumber passedtypes = calCaseTypeNumber(passedresult);
            normalcase = normalcase + failedtypes.normal + passedtypes.normal;
            abnormalcase += failedtypes.abnormal + passedtypes.abnormal;
            passedcase += passedresult.size();
            failedcase += failedresult.size();
            skippedcase += skippedresult.size();
        }
        duration = endtime.getTime() - starttime.getTime();
        // Skipped cases are left out of the total. For example, 8 passed, 2 failed, 3 skipped and
        // 1 abnormal case give totalcase 10, passRate 0.8 and abnormalrate 0.1.
        totalcase = passedcase + failedcase;
        passRate = totalcase == 0 ? 0.0F : (float) passedcase / totalcase;
        abnormalrate = totalcase == 0 ? 0.0F : (float) abnormalcase / totalcase;
        // The same formatted strings go into both the insert and the lookup, so the select matches
        // the row on that exact text.
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
        starttimestring = sd.format(starttime);
        endtimestring = sd.format(endtime);
        // The insert's result is not checked. If it fails, the lookup below returns nothing, and
        // generateReport then skips this suite.
        this.mysql.Insert("insert into peter_testrun (name,totalCase,normalCase,abnormalCase,abnormalRate,passedCase,failedCase,skippedCase,passRate,starttime,endtime,duration,suiterun_id,flag) values ('" + escapeSqlString(name) + "'," + totalcase + "," + normalcase + "," + abnormalcase + "," + abnormalrate + "," + passedcase + "," + failedcase + "," + skippedcase + "," + passRate + ",'" + starttimestring + "','" + endtimestring + "'," + duration + "," + this.runid + "," + 0 + ")");

        return this.mysql.query("select id from peter_testrun where suiterun_id=" + this.runid + " and name='" + escapeSqlString(name) + "'" + " and starttime='" + starttimestring + "'" + " and endtime='" + endtimestring + "' order by id desc;");
    }

    /**
     * This counts the results whose type value, after trimming, is exactly normal or exactly
     * abnormal, with case mattering. Any other value, or a missing one, is counted in neither.
     */
    private CaseTypeNumber calCaseTypeNumber(IResultMap theresult) {
        CaseTypeNumber numbers = new CaseTypeNumber();
        Set<ITestResult> itrs = theresult.getAllResults();
        for (ITestResult thetheresult : itrs) {
            Map<String, String> paramtermap = new HashMap();
            if (thetheresult.getParameters().length == 1 && thetheresult.getParameters()[0] instanceof Map) {
                paramtermap = (Map) thetheresult.getParameters()[0];
            }
            if ((paramtermap.get(Environment.get("RcdataSender.CaseTypeFieldName")) != null) && (paramtermap.get(Environment.get("RcdataSender.CaseTypeFieldName")).trim().equals("normal"))) {
                numbers.normal += 1;
            } else if ((paramtermap.get(Environment.get("RcdataSender.CaseTypeFieldName")) != null) && (paramtermap.get(Environment.get("RcdataSender.CaseTypeFieldName")).trim().equals("abnormal"))) {
                numbers.abnormal += 1;
            }
        }
        return numbers;
    }

    private boolean doconnect(String url, String username, String password) {
        return this.mysql.connect(url, username, password);
    }

    /**
     * The run name is passed as a bind parameter, while suiteid is concatenated into the text.
     */
    private String getRunId(String runname) {
        return this.mysql.query("select id from peter_suiterun where name=? and suite_id=" + this.suiteid + ";", runname);
    }

    private boolean insertTestProject(String projectname) {
        return this.mysql.Insert("insert into testproject (name) values ('" + projectname + "')");
    }

    /**
     * If a row already exists for this name and suite, it returns true without inserting. A new
     * row starts with all counters at zero, and its runTime comes from the database's Now().
     */
    private boolean insertSuiteRun(String runname) {
        String runid = this.mysql.query("select id from peter_suiterun where name=?" + " and suite_id='" + this.suiteid + "'", runname);
        if ((runid != null) && (!runid.equals(""))) {
            return true;
        }
        // This prints a shorter form of the insert below to stdout, not the exact statement that
        // runs.
        System.out.println("watch ......");
        System.out.println("insert into peter_suiterun (name,suite_id,abnormalCase) values ('" + runname + "'," + this.suiteid + "," + 0 + ");");
        boolean result = this.mysql.Insert("insert into peter_suiterun (name,suite_id,abnormalCase,abnormalRate,failedCase,flag,normalCase,passRate,passedCase,skippedCase,totalCase,runTime) values (?," + this.suiteid + "," + 0 + "," + 0 + "," + 0 + "," + 0 + "," + 0 + "," + 0 + "," + 0 + "," + 0 + "," + 0 + ",Now());", runname);

        System.out.println("watch result.........");
        System.out.println(result);
        return result;
    }

    /**
     * Null, empty and whitespace-only strings all count as empty.
     */
    private boolean isEmpty(String content) {
        if ((content == null) || (content.trim().equalsIgnoreCase(""))) {
            return true;
        }
        return false;
    }

    /**
     * This only calls Environment.set4If. It builds no report.
     */
    public static void main(String[] args)
            throws Exception {
        Environment.set4If();
    }
}
