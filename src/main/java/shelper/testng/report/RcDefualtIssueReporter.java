/*
 * Attaches issues in a MySQL result database to the failed TestNG cases of a run. generateReport
 * reads connection and naming settings from Environment and opens the connection held in the mysql
 * field. It then resolves the project, run and suite ids by name. Every helper query uses that
 * same connection, so generateReport must set it up before any helper runs. For each failed
 * result, insertDefaultIssue finds the matching failed caseresult row, copies the newest earlier
 * issue of that case in the project or creates a placeholder issue, and stores the new issue id on
 * the row. Lookup results are treated as ';'-separated id lists, and the first id is used.
 */
package shelper.testng.report;

import java.util.HashMap;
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

public class RcDefualtIssueReporter implements IReporter {

	private String projectName;
	private String runName;
	/**
	 * Both ids hold the first id of a lookup result once generateReport has checked that the
	 * lookup is not empty.
	 */
	private String projectid;
	private String runid;
	private String url;
	private String username;
	private String password;
	/**
	 * A new accessor is created on each generateReport call. It is closed on every normal return
	 * after a successful connect.
	 */
	private MysqlAccessor mysql;
	/**
	 * 为每个失败的用例生成默认issue（复制历史issue或新建），并更新到MySQL的caseresult中。
	 */
	public void generateReport(List<XmlSuite> xmlSuites, List<ISuite> suites,
			String outputDirectory) {
		Logger.getLogger(RcDefualtIssueReporter.class.getName()).log(
				Level.SEVERE,
				"-----------------------start to build default issue info-----------------------");

		projectName = Environment.get("RcdataSender.projectName");
		runName = Environment.get("RcdataSender.runName");
		url = Environment.get("RcdataSender.mqlurl");
		username = Environment.get("RcdataSender.mqlusername");
		password = Environment.get("RcdataSender.mqlpassword");
		mysql = new MysqlAccessor();
		
		// On a failed connect, nothing is looked up or written, and no close is attempted.
		boolean connectresult = doconnect(url,username,password);
		if(connectresult== false){
			Logger.getLogger(RcDefualtIssueReporter.class.getName()).log(
						Level.SEVERE,
						"RcdataSender 数据库连接失败 ：" + url + ";" + username);
			return;
		}
		
		projectid = getProjectId(projectName);
		if(isEmpty(projectid)){
			Logger.getLogger(RcDefualtIssueReporter.class.getName()).log(
					Level.SEVERE,
					"project 不存在。" + projectName);
			mysql.closeDBcon();
			return;
		}
		String[] projectids = projectid.split(";");
		// Two projects with the same name make the choice ambiguous, so the report stops instead
		// of picking one.
		if(projectids.length >1){
			Logger.getLogger(RcDefualtIssueReporter.class.getName()).log(
					Level.SEVERE,
					"project 数据存在数大于1，请检查数据，project name is：" + projectName);
			mysql.closeDBcon();
			return;
		}
		
		projectid = projectid.split(";")[0];
		Logger.getLogger(RcDefualtIssueReporter.class.getName()).log(
		Level.INFO,
			"project。" + projectName + ";" + projectid);
		runid = getRunId(runName,projectid);
		if(isEmpty(runid)){
			Logger.getLogger(RcDefualtIssueReporter.class.getName()).log(
					Level.SEVERE,
					"run 不存在。" + runName);
			mysql.closeDBcon();
			return;
		}
		// The run query orders by id descending, so the first id is the newest run with this name
		// in the project.
		runid = runid.split(";")[0];
		Logger.getLogger(RcDefualtIssueReporter.class.getName()).log(
				Level.INFO,
				" ----------------------- runid ; runname : " + runid + " ; " + runName);

		
		for (int i = 0; i < suites.size(); i++) {
			ISuite suite = suites.get(i);
			XmlSuite xmlSuite = suite.getXmlSuite();
			String testsuiteid = getTestSuiteId(xmlSuite, suite,runid);
			if(isEmpty(testsuiteid)){
					Logger.getLogger(RcDefualtIssueReporter.class.getName()).log(
					Level.SEVERE,
					"testsuite 不存在。" + suite.getName());
				// An unknown suite is skipped; later suites still get their issues.
				continue;
			}
			// If several suites in the run share this name, only the first id returned is used.
			testsuiteid=testsuiteid.split(";")[0];
			this.insertDefaultIssue(xmlSuite, suite,testsuiteid,projectid,projectName,suite.getName(),runName);
		}
		
		mysql.closeDBcon();
		Logger.getLogger(RcDefualtIssueReporter.class.getName()).log(
				Level.SEVERE,
				"----------------------- build default issue info stop-----------------------");
	}

	
	/**
	 * Walks every test context of the suite and handles only its failed results. A case with no
	 * matching caseresult row is logged and skipped, so one bad case does not stop the rest.
	 */
	private void insertDefaultIssue(XmlSuite xmlSuite, ISuite suite,String testsuiteid,String testprojectid,String testprojectname,String suitename,String testrunname){
		Map<String, ISuiteResult> suiteResults = suite.getResults();
		for( Map.Entry<String, ISuiteResult> entry: suiteResults.entrySet()){
			ISuiteResult isu = entry.getValue();
			ITestContext itc = isu.getTestContext();
			IResultMap  failedresult = itc.getFailedTests();
				Set<ITestResult> resultset = failedresult.getAllResults();
				//resultset 为该test中失败的用例结果
				for(ITestResult thetestresult :resultset){
					String thetestname = "";
					String thetestid = "";
					String theservicecode = "";				
					String lastissueid = "";					
					Map<String,String> parameters = new HashMap<String,String>();
					//获取到每一项test的参数
					if(thetestresult.getParameters().length==1 && thetestresult.getParameters()[0] instanceof Map){
						parameters = (Map) thetestresult.getParameters()[0];
					}
					thetestname = parameters.get(Environment.get("RcdataSender.CaseNameFieldName"));
					theservicecode = parameters.get(Environment.get("RcdataSender.ServiceCodeFieldName"));
					if(theservicecode == null){
						theservicecode = "";
					}
					
					// Only a row with status 'failed' under this suite matches, so the result rows
					// must already be written before this reporter runs.
					thetestid = getFailedTestId(thetestname,testsuiteid);
					if(isEmpty(thetestid)){
							Logger.getLogger(RcDefualtIssueReporter.class.getName()).log(
							Level.SEVERE,
							"caseresult 不存在。" + thetestname);
						// Only this case is skipped; the remaining failed cases still get their
						// issues.
						continue;
					}
					thetestid = thetestid.split(";")[0];
					
					
					// The history query matches the case name within the project and takes the
					// newest caseresult whose issue_id is above 0.
					lastissueid = getLastIssueIdOfFailedTest(testprojectid,testrunname,suitename,thetestname);
					//如果定位不到历史纪录的issue id，就生成一条最新的，否则就复制历史纪录
					if(lastissueid == null || lastissueid.trim().equalsIgnoreCase(""))
						lastissueid = "0";
					//插入默认issue并更新该条用例中的有关信息 
					String newissuedid = insertDefaultIssueInfo(lastissueid,theservicecode);
					//更新case中issue的信息
					boolean thecaseupdateresult = updateDefaultIssueInfoOfResult(thetestid,newissuedid);
					// A failed link between issue and case is logged as SEVERE, but the loop
					// continues.
					Level thelevel = null;
					if(thecaseupdateresult){
						thelevel = Level.INFO;
					}else{
						thelevel = Level.SEVERE;
					}
					Logger.getLogger(RcDefualtIssueReporter.class.getName()).log(
							thelevel,
							" --finish the issue_id of the caseresult --- the casereultid  ; newissuedid are : " + thetestid + " ; " + newissuedid + "\n result is :" + thecaseupdateresult);							
				}
		}
	}
	
	/**
	 * Counts results whose case-type parameter, trimmed, is exactly "normal" or "abnormal".
	 * Results without a single parameter, or with any other type value, are not counted.
	 */
	private CaseTypeNumber calCaseTypeNumber(IResultMap theresult) {

		CaseTypeNumber numbers = new CaseTypeNumber();
		Set<ITestResult> itrs = theresult.getAllResults();
		for (ITestResult thetheresult : itrs) {
			Map<String, String> paramtermap = new HashMap<>();
			if (thetheresult.getParameters().length == 1) {
				paramtermap = (Map) thetheresult.getParameters()[0];
			}

			if (paramtermap.get(Environment.get("RcdataSender.CaseTypeFieldName")) !=null && paramtermap.get(
					Environment.get("RcdataSender.CaseTypeFieldName")).trim().equals("normal"))
				numbers.normal++;
			else if (paramtermap.get(Environment.get("RcdataSender.CaseTypeFieldName")) !=null && paramtermap.get(
					Environment.get("RcdataSender.CaseTypeFieldName")).trim().equals("abnormal"))
				numbers.abnormal++;
		}

		return numbers;
	}
	
	
	private boolean doconnect(String url,
			String username,
			String password){
		
		return mysql.connect(url,username,password);
		
	}
	
	private String getProjectId(String projectname){
		
		return mysql.query("select id from testproject where name='"+escape(projectname)+"';");
		
	}
	
	private String getFailedTestId(String thetestname,String testsuiteid){
		
		return mysql.query("select id from caseresult where name='"+escape(thetestname)+"' and testsuite_id="+testsuiteid+" and status='failed';");
		
	}
	
	private String getRunId (String runname,String projectid){
		// newest run first, so a run name used again finds the run just written
		return mysql.query("select id from testrun where name='"+escape(runname)+"' and testproject_id=" + projectid +" order by id desc;");
	}
	
	
	private String insertDefaultIssueInfo(String lastissueid,String servicecode){
		// INSERT ... SELECT copies the tracking fields of issue lastissueid into a new row, so the
		// new issue inherits its status, cause, owners and bug reference. When no row has that id,
		// the code expects a null or blank key.
		String issueid = mysql.InsertAndGetGeneratedKey("insert into issues (issueDescribe,status_id,serviceCode,serviceName,suiteName,cause_id,developer_id,tester_id,devFeedBack,mantisBugId) select issueDescribe,status_id,serviceCode,serviceName,suiteName,cause_id,developer_id,tester_id,devFeedBack,mantisBugId from issues where issues.id='"+escape(lastissueid)+"'");
		// The fallback issue carries only a placeholder description and the case's service code,
		// which may be blank.
		if(issueid == null || issueid.trim().equalsIgnoreCase(""))
			issueid = mysql.InsertAndGetGeneratedKey("insert into issues (issueDescribe,serviceCode) value ('please finish the track','"+escape(servicecode)+"')");
	
		return issueid;
	}
	
	private String getTestSuiteId(XmlSuite xmlSuite, ISuite suite,String runid) {
		String name = suite.getName();
		// The suite is matched by its TestNG name within the given run.
		return mysql
				.query("select id from testsuite where name='"+escape(name)+"' and testrun_id="+runid+";");
	}
	
	
	private boolean updateDefaultIssueInfoOfResult(String thetestid,String newissuedid){
		
		// Returns the accessor's update result, which insertDefaultIssue uses to pick the log
		// level.
		return mysql.Update("update caseresult set issue_id='"+ escape(newissuedid) +"' where id='"+escape(thetestid)+"'");
	}
	
	private String getLastIssueIdOfFailedTest(String testprojectid,String testrunname,String suitename,String thetestname){

		// Joins project, run, suite and caseresult so that only cases belonging to this project
		// count, and limit 1 keeps just the newest match.
		return mysql
				.query("select caseresult.issue_id from testproject,testrun,testsuite,caseresult where testproject.id=testrun.testproject_id and testrun.id=testsuite.testrun_id and testsuite.id=caseresult.testsuite_id and caseresult.name='"+escape(thetestname)+"' and testproject.id="+testprojectid +" and caseresult.issue_id>0 ORDER BY caseresult.id desc limit 1;");
		
	}
	
	/**
	 * 转义SQL字符串字面量中的反斜杠和单引号
	 */
	private String escape(String value){
		if(value == null)
			return null;
		// Backslashes are doubled and single quotes are doubled for a quoted MySQL literal. For
		// example, O'Neil becomes O''Neil and a\b becomes a\\b.
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	/**
	 * @param content
	 * @return false represent not empty ;true represent empty
	 */
	private boolean isEmpty(String content){
		// Null and whitespace-only strings both count as empty, so a blank lookup result stops
		// processing just as a missing one does.
		if(content != null && !content.trim().equalsIgnoreCase("")){
			return false;
		}else
			return true;
	}
	
	
	public static void main(String[] args) throws Exception{
		Environment.set4If();
		// Prints 1, because "16" without ';' splits into one element, which is the single-id case
		// the length check above accepts.
		System.out.println("16".split(";").length);
	}

}
