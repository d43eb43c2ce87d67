/*
 * Attaches an issue row to each failed case result in the database after a TestNG run.
 * generateReport reads connection and naming settings from Environment, opens the shared mysql
 * connection, and resolves the suite run id and then a test run id per TestNG suite.
 * insertDefaultIssue then walks the failed results, finds each case result row, copies the newest
 * earlier issue (or inserts a placeholder) and links the new issue id to the case result. All
 * helpers use the mysql field, so they only work between doconnect and closeDBcon inside
 * generateReport.
 */
package shelper.testng.report;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.testng.IReporter;
import org.testng.IResultMap;
import org.testng.ISuite;
import org.testng.ISuiteResult;
import org.testng.ITestContext;
import org.testng.ITestResult;
import org.testng.xml.XmlSuite;

import shelper.environment.Environment;
import shelper.testng.report.bean.CaseTypeNumber;
import shelper.testng.report.mysql.MysqlAccessor;

/**
 * TestNG reporter that gives every failed case result a new issue row. The row is copied from the
 * newest earlier issue of a case with the same name in the peter_suite, or is a placeholder if none
 * exists.
 */
public class PeterDefualtIssueReporter implements IReporter{
	private String projectName;		
	private String runName;
	private String suiteid;
	private String runid;
	private String url;
	private String username;
	private String password;
	
	/**
	 * A new accessor is created on every generateReport call; every query helper uses it, so it
	 * must be connected first.
	 */
	private MysqlAccessor mysql;

	public void generateReport(List<XmlSuite> xmlSuites, List<ISuite> suites, String outputDirectory) {
		Logger.getLogger(PeterDefualtIssueReporter.class.getName()).log(Level.SEVERE,"-----------------------start to build default issue info-----------------------");
		// Settings are re-read on each report; suiteid and the later run ids are spliced into SQL
		// without quotes, so they are expected to be numeric text.
		suiteid = Environment.get("RcdataSender.SuiteId");
		projectName = Environment.get("RcdataSender.projectName");
		runName = Environment.get("RcdataSender.runName");
		url = Environment.get("PeterdataSender.mqlurl");
		username = Environment.get("PeterdataSender.mqlusername");
		password = Environment.get("PeterdataSender.mqlpassword");
		
		mysql = new MysqlAccessor();
		boolean connectresult = this.doconnect(url, username, password);
		// On a failed connection nothing has been queried yet, so the method returns without
		// closing anything.
		if(!connectresult){
			Logger.getLogger(PeterDefualtIssueReporter.class.getName()).log(Level.SEVERE,"RcdataSender 数据库连接失败 ：" + url + ";" + username);
			return;
		}

		Logger.getLogger(PeterDefualtIssueReporter.class.getName()).log(Level.INFO,"suite:" + projectName + ";" + suiteid); 

		runid = getSuiteRunId(runName);
		// Null or blank means no suite run with this name exists under suiteid; the connection is
		// closed before returning because no suite can be processed.
		if(isEmpty(runid)){
			Logger.getLogger(PeterDefualtIssueReporter.class.getName()).log(Level.SEVERE,"suiterun 不存在。"+runName);
			mysql.closeDBcon();
			return;
		}	
		// Several matching rows come back joined by ';' and only the first id is used, e.g. "16;9"
		// gives "16", while "16" alone stays "16".
		runid = runid.split(";")[0];
		Logger.getLogger(PeterDefualtIssueReporter.class.getName()).log(Level.INFO," ----------------------- runid ; runname : " + runid + " ; " + runName);

		for(int i=0;i<suites.size();i++){
			ISuite suite = suites.get(i);
			XmlSuite xmlSuite = suite.getXmlSuite();
			String testrunid = this.getTestRunId(xmlSuite,suite, runid);
			if(this.isEmpty(testrunid)){
				Logger.getLogger(PeterDefualtIssueReporter.class.getName()).log(Level.SEVERE,"testsuite 不存在。" + suite.getName());
				// A missing test run skips only this suite; the others are still processed.
				continue;
			}
			// Same first-id rule as the run id; the lookup lists the newest test run first.
			testrunid = testrunid.split(";")[0];
			this.insertDefaultIssue(xmlSuite,suite,testrunid,suiteid,projectName, suite.getName(),runName);
		}

		// Closed only after every suite, since insertDefaultIssue queries through the same
		// connection.
		mysql.closeDBcon();
		Logger.getLogger(PeterDefualtIssueReporter.class.getName()).log(Level.SEVERE,"----------------------- build default issue info stop-----------------------");
		
	}
	
	/**
	 * Only the failed results of each TestNG test context are handled; passed and skipped results
	 * are ignored.
	 */
	private void insertDefaultIssue(XmlSuite xmlSuite, ISuite suite, String testrunid, String suiteid, String testprojectname,String suitename,String testrunname) {
		String thetestname = "";
		String thetestid = "";
		String theservicecode = "";
		Map<String, ISuiteResult> suiteResults = suite.getResults(); 
		for (Map.Entry entry : suiteResults.entrySet()) {  
			ISuiteResult isu = (ISuiteResult)entry.getValue(); 
			ITestContext itc = isu.getTestContext(); 
			IResultMap failedresult = itc.getFailedTests();
			Set<ITestResult> resultset = failedresult.getAllResults();
			Iterator<ITestResult> itrs = resultset.iterator();				
			while(itrs.hasNext()){				
				ITestResult thetestresult = itrs.next();
				thetestname = "";
				thetestid = "";
				theservicecode = "";
				Map<String, String> parameters = new HashMap<String, String>(); 
				// A case name can only come from a single Map parameter (data-provider style); any
				// other parameter shape leaves the map empty and the name null.
				if(thetestresult.getParameters().length==1 && thetestresult.getParameters()[0] instanceof Map){							
					parameters = (Map<String, String>)thetestresult.getParameters()[0];
				}
				// The map keys for the name and service code are themselves configured in
				// Environment.
				thetestname = parameters.get(Environment.get("RcdataSender.CaseNameFieldName"));				
				theservicecode = parameters.get(Environment.get("RcdataSender.ServiceCodeFieldName"));
				// A missing service code becomes "" so the placeholder issue never gets the text
				// null.
				if(theservicecode == null){
					theservicecode = "";
				}
				// Matched by case name within this test run and status 'failed'; a result without
				// such a row is logged and skipped.
				thetestid = getFailedTestId(thetestname,testrunid);						
				if(this.isEmpty(thetestid)){
					Logger.getLogger(PeterDefualtIssueReporter.class.getName()).log(Level.SEVERE,"caseresult 不存在。" + thetestname);
					continue;
				}
				thetestid = thetestid.split(";")[0];

				String lastissueid = this.getLastIssueIdOfFailedTest(suiteid,testrunname,suitename,thetestname);
				if(lastissueid == null || lastissueid.trim().equalsIgnoreCase("")){
					// "0" makes the copy query in insertDefaultIssueInfo select no row, which
					// forces the placeholder issue.
					lastissueid = "0";
				}
				
				String newissuedid = this.insertDefaultIssueInfo(lastissueid,theservicecode);					
				boolean thecaseupdateresult = this.updateDefaultIssueInfoOfResult(thetestid,newissuedid);
				// A failed link is logged as SEVERE but does not stop the remaining results.
				Level thelevel = null;
				if(thecaseupdateresult){
					thelevel = Level.INFO;
				}else{
					thelevel = Level.SEVERE;
				}
				Logger.getLogger(PeterDefualtIssueReporter.class.getName()).log(thelevel," --finish the issue_id of the caseresult --- the casereultid  ; " + "newissuedid are : " + thetestid +" ; "+ newissuedid + "\n result is :" + thecaseupdateresult);
			}
		} 
	}
	
	/**
	 * Counts results whose configured case type field is exactly "normal" or "abnormal" after
	 * trimming; any other or missing value is counted in neither.
	 */
	private CaseTypeNumber calCaseTypeNumber(IResultMap theresult) {
		CaseTypeNumber numbers = new CaseTypeNumber();

		//遍历执行结果，拿到所有的执行结果ITestResult
		Set<ITestResult> itrs = theresult.getAllResults();
		for(ITestResult thetheresult : itrs){	
			Map<String, String> paramtermap = new HashMap<String, String>();	
			if(thetheresult.getParameters().length==1) {	
				paramtermap = (Map<String, String>)thetheresult.getParameters()[0];
			}
			if(paramtermap.get(Environment.get("RcdataSender.CaseTypeFieldName"))!=null && paramtermap.get(Environment.get("RcdataSender.CaseTypeFieldName")).trim().equals("normal")){
				numbers.normal++;
			}else if(paramtermap.get(Environment.get("RcdataSender.CaseTypeFieldName"))!=null && paramtermap.get(Environment.get("RcdataSender.CaseTypeFieldName")).trim().equals("abnormal")){
				numbers.abnormal++;
			}
		}
		return numbers;
	}

	private boolean doconnect(String url, String username, String password ){				
		return mysql.connect(url, username, password);	
	}

	private String getFailedTestId(String thetestname,String testrunid){
		return mysql.query("select id from peter_caseresult where name='" + escapeSql(thetestname) + "' and testrun_id=" + testrunid + " and status='failed';");
	}

	private String getSuiteRunId(String runname){
		return mysql.query("select id from peter_suiterun where name='" + escapeSql(runname) + "' and suite_id=" + suiteid + ";");
	}

	private String insertDefaultIssueInfo(String lastissueid,String servicecode){
		//在db中增加此issue的默认值
		String realsql = "insert into peter_issue (issueDescribe,status_id,serviceCode,serviceName,suiteName,cause_id,developer_id,tester_id,devFeedBack,mantisBugId) select issueDescribe,status_id,serviceCode,serviceName,suiteName,cause_id,developer_id,tester_id,devFeedBack,mantisBugId from peter_issue where peter_issue.id='"+ lastissueid + "'";
		String issueid = mysql.InsertAndGetGeneratedKey(realsql);

		// Fallback placeholder row holding only a fixed description and the service code, used for
		// first-time failures.
		if(issueid == null || issueid.trim().equalsIgnoreCase("")){
			issueid = mysql.InsertAndGetGeneratedKey("insert into peter_issue (issueDescribe,serviceCode) value ('please finish the track','" + escapeSql(servicecode) + "')");
		}

		return issueid;
	}
	
	/**
	 * The test run is matched by the TestNG suite name within the given suite run, newest first.
	 */
	private String getTestRunId(XmlSuite xmlSuite, ISuite suite,String runid){
		String name = suite.getName();		
		//先拿到testrun，判断是否存在
		return mysql.query("select id from peter_testrun where name='" + escapeSql(name) + "' and suiterun_id=" + runid + " order by id desc;");
	}

	private boolean updateDefaultIssueInfoOfResult(String thetestid,String newissuedid) {
		// Both ids are quoted here, unlike the other queries; the column values are still numeric
		// ids.
		return mysql.Update("update peter_caseresult set issue_id='" + newissuedid + "' where id='" + thetestid + "'");
	}

	private String getLastIssueIdOfFailedTest(String suiteid,String testrunname, String suitename,String thetestname){
		// Takes the newest case result (highest id) with this name under the peter_suite whose
		// issue_id is above zero. Its issue is the one copied.
		String sql = "select peter_caseresult.issue_id from peter_suite,peter_suiterun,peter_testrun,peter_caseresult where peter_suite.id=peter_suiterun.suite_id and peter_suiterun.id=peter_testrun.suiterun_id and peter_testrun.id=peter_caseresult.testrun_id and peter_caseresult.name='" + escapeSql(thetestname) + "' and peter_suite.id=" + suiteid + " and peter_caseresult.issue_id>0 ORDER BY peter_caseresult.id desc limit 1;";
		return mysql.query(sql);
	}

	// escapes backslashes and single quotes for use inside a quoted SQL literal
	private String escapeSql(String content){
		if(content == null){
			return null;
		}
		// Example: it's becomes it''s and a\b becomes a\\b, keeping the value inside its quoted
		// literal.
		return content.replace("\\", "\\\\").replace("'", "''");
	}

	private boolean isEmpty(String content){
		// Whitespace-only text counts as empty, the same test the callers apply to query results.
		if(content==null || content.trim().equalsIgnoreCase("")){
			return true;
		}
		else{
			return false;
		}
	}
	
	public static void main(String[] args) throws Exception{
		Environment.set4If();
		// Prints 1, showing that a single id without ';' survives the split("[;]")[0] step
		// unchanged.
		System.out.println("16".split(";").length);
	}
}
