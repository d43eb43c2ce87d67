/*
 * Runs ReportCases, OddCases and SkippedCases in nested TestNG runs with the MySQL reporters
 * registered. Through Database, it checks the project, run, suite and case rows they store, the
 * log files they write, and the issues they attach to failed cases. Each test gets a fresh project
 * name from the clock, so rows from earlier runs never match its queries. The settings it sets as
 * system properties are cleared after each test. Both the Rc tables and the peter_ tables are
 * covered, with shared checks for counts, cases and issues.
 */
package shelper.testng.report;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotEquals;
import static org.testng.Assert.assertNotNull;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import shelper.SuiteRunner;
import shelper.environment.Environment;

/**
 * Runs ReportCases in TestNG with the MySQL reporters registered and reads what they wrote.
 */
public class MysqlReportersTest {
	/**
	 * Joins each case of the given project and run name to its issue. The left join keeps cases
	 * that have no issue, with null issue columns, and ordering by id puts the older report's
	 * cases first.
	 */
	private static final String RC_CASE_ISSUES = "select caseresult.name, caseresult.issue_id, issues.* from caseresult"
			+ " join testsuite on testsuite.id=caseresult.testsuite_id join testrun on testrun.id=testsuite.testrun_id"
			+ " join testproject on testproject.id=testrun.testproject_id left join issues on issues.id=caseresult.issue_id"
			+ " where testproject.name=? and testrun.name=? order by caseresult.id";
	/**
	 * The same query as RC_CASE_ISSUES for the peter_ tables, scoped by suite id instead of
	 * project name.
	 */
	private static final String PETER_CASE_ISSUES = "select c.name, c.issue_id, i.* from peter_caseresult c"
			+ " join peter_testrun t on t.id=c.testrun_id join peter_suiterun r on r.id=t.suiterun_id"
			+ " left join peter_issue i on i.id=c.issue_id where r.suite_id=? and r.name=? order by c.id";
	/**
	 * Every setting any test here may set, so clearSettings resets all of them even when a test
	 * stops midway.
	 */
	private static final List<String> SETTINGS = List.of("RcdataSender.projectName", "RcdataSender.runName",
			"RcdataSender.SuiteId", "RcdataSender.mqlurl");

	private String project;

	@BeforeMethod
	public void newProject() {
		// nanoTime gives each test a different name, keeping its rows apart from those of other
		// tests in the shared database; the name also picks the output directory.
		project = "project-" + System.nanoTime();
		System.setProperty("RcdataSender.projectName", project);
	}

	@AfterMethod
	public void clearSettings() {
		SETTINGS.forEach(System::clearProperty);
	}

	private void report(String runName, Class<?> reporter) {
		// The run name is read by the reporters during the nested run, so it must be set before
		// SuiteRunner.run.
		System.setProperty("RcdataSender.runName", runName);
		SuiteRunner.run("target/testng-" + project, SuiteRunner.suite("reported suite", ReportCases.class, reporter.getName()));
	}

	/**
	 * A later row with the same name replaces an earlier one. With rows selected in id order, the
	 * newer report's row wins.
	 */
	private static Map<String, Map<String, Object>> byName(List<Map<String, Object>> rows) {
		Map<String, Map<String, Object>> byName = new HashMap<String, Map<String, Object>>();
		rows.forEach(row -> byName.put((String) row.get("name"), row));
		return byName;
	}

	/**
	 * ReportCases yields 3 counted cases: one passed and two failed, with the skipped one kept out
	 * of the total. The counted cases are two normal and one abnormal.
	 */
	private static void assertCounts(Map<String, Object> run) {
		assertEquals(List.of(run.get("totalCase"), run.get("passedCase"), run.get("failedCase"), run.get("skippedCase"),
				run.get("normalCase"), run.get("abnormalCase")), List.of(3, 1, 2, 1, 2, 1));
		// The rate is stored as a fraction, 1/3, not as a percentage, and is compared with a
		// tolerance because it is a float.
		assertEquals((float) run.get("passRate"), 1f / 3, 0.001f);
	}

	private static void assertCasesAndLogs(List<Map<String, Object>> rows, String logRoot) throws Exception {
		Map<String, Map<String, Object>> cases = byName(rows);
		Map<String, String> statuses = new HashMap<String, String>();
		cases.forEach((name, row) -> statuses.put(name, (String) row.get("status")));
		// errorCase, which throws an exception rather than failing an assertion, is stored as
		// failed too.
		assertEquals(statuses, Map.of("passCase", "passed", "failCase", "failed", "errorCase", "failed", "skipCase", "skipped"));
		Map<String, Object> failCase = cases.get("failCase");
		assertEquals(List.of(failCase.get("type"), failCase.get("serviceCode"), failCase.get("testDescription")),
				List.of("abnormal", "1002", "it fails"));
		// The log columns hold a path relative to the reporter's log root setting, so it is
		// prefixed here; the output file holds what the case logged.
		assertEquals(Files.readString(Path.of(logRoot + failCase.get("output"))), "log of failCase\n");
		assertTrue(Files.readString(Path.of(logRoot + cases.get("errorCase").get("exception")))
				.startsWith("java.lang.IllegalStateException: errorCase threw"));
		// A passed case still gets an exception file, which is left empty.
		assertEquals(Files.readString(Path.of(logRoot + cases.get("passCase").get("exception"))), "");
	}

	/**
	 * Reports run-a twice; each failed case gets a placeholder issue first, then, in the newer report,
	 * a copy of the newest earlier issue of its name.
	 */
	private void assertIssues(Class<?> reporter, String caseIssues, Object scope, String issueTable) throws Exception {
		report("run-a", reporter);
		// scope is the project name for the Rc tables and the suite id for the peter_ tables,
		// matching caseIssues' first placeholder.
		Map<String, Map<String, Object>> first = byName(Database.select(caseIssues, scope, "run-a"));
		// Cases that did not fail get no issue.
		assertNull(first.get("passCase").get("issue_id"));
		assertNull(first.get("skipCase").get("issue_id"));
		for (String failed : List.of("failCase", "errorCase"))
			assertEquals(first.get(failed).get("issueDescribe"), "please finish the track");
		// The placeholder issue carries the case's service code, here errorCase's 1003.
		assertEquals(first.get("errorCase").get("serviceCode"), "1003");
		Object trackedIssue = first.get("failCase").get("issue_id");
		// Editing the failCase issue lets the second report be checked for copying these edited
		// values instead of making a fresh placeholder.
		Database.execute("update " + issueTable + " set issueDescribe=?, developer_id=? where id=?", "known bug", 7, trackedIssue);

		report("run-a", reporter);
		List<Map<String, Object>> both = Database.select(caseIssues, scope, "run-a");
		// Two reports of four cases each.
		assertEquals(both.size(), 8);
		Map<String, Object> copied = byName(both).get("failCase");
		// The copy is a new issue row, not the edited one reused. It carries the edited
		// description and developer together with the case's service code 1002.
		assertNotEquals(copied.get("issue_id"), trackedIssue);
		assertEquals(List.of(copied.get("issueDescribe"), copied.get("developer_id"), copied.get("serviceCode")),
				List.of("known bug", 7, "1002"));
	}

	@Test
	public void rcdataSenderWritesProjectRunSuiteCasesAndLogFiles() throws Exception {
		// Reporting the same run name twice yields one testproject row but two testrun rows, so
		// projects are reused by name while runs are not.
		report("run-a", RcdataSenderReporter.class);
		report("run-a", RcdataSenderReporter.class);

		List<Map<String, Object>> projects = Database.select("select id from testproject where name=?", project);
		assertEquals(projects.size(), 1);
		List<Map<String, Object>> runs = Database.select("select id, name from testrun where testproject_id=? order by id",
				projects.get(0).get("id"));
		assertEquals(List.of(runs.get(0).get("name"), runs.get(1).get("name")), List.of("run-a", "run-a"));
		for (Map<String, Object> run : runs) {
			List<Map<String, Object>> suites = Database.select("select * from testsuite where testrun_id=?", run.get("id"));
			assertEquals(suites.size(), 1);
			assertEquals(suites.get(0).get("name"), "reported suite");
			assertCounts(suites.get(0));
			// Both runs' cases must meet the same expectations, including the contents of their
			// log files.
			assertCasesAndLogs(Database.select("select * from caseresult where testsuite_id=?", suites.get(0).get("id")),
					Environment.get("RcdataSender.LogRootFile"));
		}
	}

	@Test
	public void rcIssueReporterGivesFailedCasesPlaceholderThenCopiedIssues() throws Exception {
		// The Rc reporter that adds default issues, scoped by project name and writing to the
		// issues table.
		assertIssues(RcdataSenderNdefaultIssueReporter.class, RC_CASE_ISSUES, project, "issues");
	}

	@Test
	public void peterReportersWriteSuiteRunTestRunCasesAndIssues() throws Exception {
		// The peter_ reporters need an existing suite row; its generated id is handed to them
		// through RcdataSender.SuiteId.
		long suiteId = Database.execute("insert into peter_suite (name) values (?)", project);
		System.setProperty("RcdataSender.SuiteId", String.valueOf(suiteId));
		assertIssues(PeterdataSenderNdefaultIssueReporter.class, PETER_CASE_ISSUES, suiteId, "peter_issue");

		List<Map<String, Object>> suiteRuns = Database.select("select id, name from peter_suiterun where suite_id=? order by id", suiteId);
		// The two reports of run-a share one peter_suiterun row, while each adds its own
		// peter_testrun row.
		assertEquals(suiteRuns.size(), 1);
		assertEquals(suiteRuns.get(0).get("name"), "run-a");
		List<Map<String, Object>> testRuns = Database.select("select * from peter_testrun where suiterun_id=? order by id", suiteRuns.get(0).get("id"));
		assertEquals(testRuns.size(), 2);
		for (Map<String, Object> testRun : testRuns) {
			assertEquals(testRun.get("name"), "reported suite");
			assertCounts(testRun);
			assertCasesAndLogs(Database.select("select * from peter_caseresult where testrun_id=?", testRun.get("id")),
					Environment.get("PeterdataSender.LogRootFile"));
		}
	}

	/**
	 * Keys each stored case by the first line of its exception log, because the odd cases share
	 * names and so can't be told apart by name. Four distinct lines show that cases sharing a name
	 * get separate log files.
	 */
	private static void assertOddCases(String sql, Object scope, String logRoot) throws Exception {
		Map<String, Map<String, Object>> byException = new HashMap<String, Map<String, Object>>();
		for (Map<String, Object> row : Database.select(sql, scope, "run-odd"))
			byException.put(Files.readString(Path.of(logRoot + row.get("exception"))).lines().findFirst().orElse(""), row);
		assertEquals(byException.keySet(), Set.of("java.lang.IllegalStateException: twin 1", "java.lang.IllegalStateException: twin 2",
				"java.lang.AssertionError: word", "org.testng.SkipException: skipped"));
		Map<String, Object> skipped = byException.get("org.testng.SkipException: skipped");
		// A suite whose cases were all skipped is still stored, with a skipped count of 1 and a
		// pass rate of 0.
		assertEquals(List.of(skipped.get("status"), skipped.get("skippedCase"), skipped.get("passRate")), List.of("skipped", 1, 0f));
		// The case failed by an AssertionError gets an issue.
		assertNotNull(byException.get("java.lang.AssertionError: word").get("issue_id"));
	}

	/**
	 * A suite with skipped cases only, cases that share a name and a case whose parameter is no row
	 * are all stored, each case with its own log files, and the failed one gets its issue.
	 */
	@Test
	public void skippedOnlySuitesSharedNamesAndNonRowParametersAreStored() throws Exception {
		long suiteId = Database.execute("insert into peter_suite (name) values (?)", project);
		System.setProperty("RcdataSender.SuiteId", String.valueOf(suiteId));
		System.setProperty("RcdataSender.runName", "run-odd");
		// Both reporters are registered on each suite, so one run writes the Rc tables and the
		// peter_ tables together.
		String[] reporters = { RcdataSenderNdefaultIssueReporter.class.getName(), PeterdataSenderNdefaultIssueReporter.class.getName() };
		SuiteRunner.run("target/testng-" + project, SuiteRunner.suite("odd", OddCases.class, reporters),
				SuiteRunner.suite("skipped", SkippedCases.class, reporters));
		// The aliases suite, skippedCase and passRate come from the suite or test run row, so each
		// case row also carries its suite's counts.
		assertOddCases("select s.name suite, s.skippedCase, s.passRate, c.* from testsuite s join testrun r on r.id=s.testrun_id"
				+ " join testproject p on p.id=r.testproject_id join caseresult c on c.testsuite_id=s.id where p.name=? and r.name=?",
				project, Environment.get("RcdataSender.LogRootFile"));
		assertOddCases("select t.name suite, t.skippedCase, t.passRate, c.* from peter_testrun t join peter_suiterun r on r.id=t.suiterun_id"
				+ " join peter_caseresult c on c.testrun_id=t.id where r.suite_id=? and r.name=?",
				suiteId, Environment.get("PeterdataSender.LogRootFile"));
	}

	@Test
	public void unreachableDatabaseAndUnknownProjectAreLoggedAndWriteNothing() throws Exception {
		List<String> severe = new ArrayList<String>();
		// Collects the message of every record the two reporter loggers publish, whatever its
		// level.
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				severe.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger reporterLog = Logger.getLogger(RcDefualtIssueReporter.class.getName());
		Logger senderLog = Logger.getLogger(RcdataSenderReporter.class.getName());
		reporterLog.addHandler(handler);
		senderLog.addHandler(handler);
		try {
			// Counting issues before the run shows that the reporter adds none for an unknown
			// project.
			long issues = (long) Database.select("select count(*) n from issues").get(0).get("n");
			// RcDefualtIssueReporter runs alone here, so no testproject row exists for the fresh
			// project name.
			report("run-a", RcDefualtIssueReporter.class);
			assertTrue(severe.contains("project 不存在。" + project), severe.toString());
			assertEquals(Database.select("select count(*) n from issues").get(0).get("n"), issues);
			assertTrue(Database.select("select id from testproject where name=?", project).isEmpty());

			// Port 1 on localhost makes the database unreachable; the property overrides
			// environment.properties until clearSettings.
			System.setProperty("RcdataSender.mqlurl", "jdbc:mysql://localhost:1/shelper");
			// Called directly with no suites, so only the connection attempt and its logged
			// message count.
			new RcdataSenderReporter().generateReport(List.of(), List.of(), "target");
			assertTrue(severe.contains("RcdataSender 数据库连接失败 ：jdbc:mysql://localhost:1/shelper;shelper"), severe.toString());
		} finally {
			// The loggers are shared across the JVM, so the handler is removed in finally;
			// otherwise it would keep collecting into this test's list.
			reporterLog.removeHandler(handler);
			senderLog.removeHandler(handler);
		}
	}
}
