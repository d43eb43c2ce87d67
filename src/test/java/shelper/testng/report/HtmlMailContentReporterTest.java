package shelper.testng.report;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;
import org.testng.xml.XmlSuite;

import shelper.SuiteRunner;

/**
 * Runs three suites, whose names sort differently with and without case, with a mail summary
 * reporter registered and reads the table of HtmlMailContent.html.
 */
public class HtmlMailContentReporterTest {
	/**
	 * Reluctant and DOTALL, so each match stops at the first closing tag even when a row spans
	 * several lines. Only uppercase tags are matched.
	 */
	private static final Pattern ROW = Pattern.compile("<TR>(.*?)</TR>", Pattern.DOTALL);
	private static final Pattern CELL = Pattern.compile("<TD>(.*?)</TD>", Pattern.DOTALL);

	/**
	 * Runs after each test so that the project and run names set in report do not leak into other
	 * tests.
	 */
	@AfterMethod
	public void clearSettings() {
		System.clearProperty("RcdataSender.projectName");
		System.clearProperty("RcdataSender.runName");
	}

	private static XmlSuite suite(String name, String outcomes, Class<?> reporter) {
		XmlSuite suite = SuiteRunner.suite(name, MailCases.class, reporter.getName());
		suite.setParameters(SuiteRunner.row("outcomes", outcomes));
		return suite;
	}

	private static String report(Class<?> reporter) throws Exception {
		System.setProperty("RcdataSender.projectName", "mail-project");
		System.setProperty("RcdataSender.runName", "mail-run");
		String output = "target/testng-mail-" + reporter.getSimpleName();
		XmlSuite alpha = suite("alpha", "pass,pass,fail", reporter);
		alpha.getParameters().put("uiReportUrl", "http://localhost/ui/alpha");
		// The suites are passed as beta, Zeta, alpha, so the table's order must come from the
		// reporter. Ignoring case, the order is alpha, beta, Zeta; plain string order would put
		// Zeta first.
		SuiteRunner.run(output, suite("beta", "pass,fail,fail,skip", reporter), suite("Zeta", "pass,pass,pass,fail", reporter), alpha);
		String html = Files.readString(Path.of(output, "HtmlMailContent.html"));
		// The report link carries the project and run names set as system properties above.
		assertTrue(html.contains("<a href='http://localhost:8080/report?project=mail-project&run=mail-run'>"), html);
		return html;
	}

	private static List<List<String>> table(String html) {
		List<List<String>> rows = new ArrayList<List<String>>();
		for (Matcher row = ROW.matcher(html); row.find();) {
			List<String> cells = new ArrayList<String>();
			for (Matcher cell = CELL.matcher(row.group(1)); cell.find();)
				cells.add(cell.group(1).trim());
			rows.add(cells);
		}
		return rows;
	}

	@Test
	public void writesOneRowASuiteSortedIgnoringCaseThenTheSummary() throws Exception {
		// The columns are total, passed, failed, skipped and rate. Beta's skip is left out of its
		// total of 3, and its rate 1/3 shows as 33%, while alpha's 2/3 shows as 67%. The summary
		// adds up the suites: 10 total and 6 passed give 60%.
		assertEquals(table(report(HtmlMailContentReporter.class)), List.of(
				List.of("alpha", "3", "2", "1", "0", "67%"),
				List.of("beta", "3", "1", "2", "1", "33%"),
				List.of("Zeta", "4", "3", "1", "0", "75%"),
				List.of("Summary", "10", "6", "4", "1", "60%")));
	}

	@Test
	public void uiReporterLinksTheUiReportOfTheSuitesThatSetIt() throws Exception {
		// The extra cell links only alpha, the one suite whose cases set the UI report URL
		// attribute; the other suites and the summary get an empty cell.
		assertEquals(table(report(HtmlMailContentReporter4UI.class)), List.of(
				List.of("alpha", "3", "2", "1", "0", "67%", "<a href='http://localhost/ui/alpha'>Go</a>"),
				List.of("beta", "3", "1", "2", "1", "33%", ""),
				List.of("Zeta", "4", "3", "1", "0", "75%", ""),
				List.of("Summary", "10", "6", "4", "1", "60%", "")));
	}
}
