/*
 * Builds the mail-body HTML summary after a TestNG run. generateReport adds up the passed, failed
 * and skipped counts for each suite and computes a pass rate. It then builds a Summary row over
 * all suites, sorts the suite rows by name and hands the list to buildHtmlFile. buildHtmlFile
 * writes a table with one row per entry, followed by a detail-report link. The three fields are
 * read from Environment at the start of generateReport and used by buildHtmlFile, so buildHtmlFile
 * depends on generateReport having set them first.
 */
package shelper.testng.report;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.testng.IReporter;
import org.testng.IResultMap;
import org.testng.ISuite;
import org.testng.ISuiteResult;
import org.testng.ITestContext;
import org.testng.xml.XmlSuite;

import shelper.environment.Environment;
import shelper.testng.report.bean.SuiteTestResult;

public class HtmlMailContentReporter implements IReporter {
	private String projectName;
	private String runName;
	private String reportAccessUrl;

	@Override
	public void generateReport(List<XmlSuite> xmlSuites, List<ISuite> suites, String outputDirectory) {
		projectName = Environment.get("RcdataSender.projectName");
		runName = Environment.get("RcdataSender.runName");
		reportAccessUrl = Environment.get("RcdataSender.ReportAccessUrl");
		List<SuiteTestResult> suiteresultlist = new ArrayList<SuiteTestResult>();

		for (ISuite suite : suites) {
			SuiteTestResult suiteresult = new SuiteTestResult();
			suiteresult.setSuiteName(suite.getName());
			Map<String, ISuiteResult> suiteResults = suite.getResults();

			for (Map.Entry entry : suiteResults.entrySet()) {
				ISuiteResult isu = (ISuiteResult) entry.getValue();
				ITestContext itc = isu.getTestContext();
				IResultMap failedresult = itc.getFailedTests();
				IResultMap passedresult = itc.getPassedTests();
				IResultMap skippedresult = itc.getSkippedTests();
				// Counts are summed over every TestNG test context in the suite.
				suiteresult.setPassed(suiteresult.getPassed() + passedresult.size());
				suiteresult.setFailed(suiteresult.getFailed() + failedresult.size());
				suiteresult.setSkipped(suiteresult.getSkipped() + skippedresult.size());
			}
			// Total counts passed plus failed only. For example, 8 passed, 2 failed and 3 skipped
			// give a total of 10 and a pass rate of 0.8, shown as 80%.
			suiteresult.setTotal(suiteresult.getFailed() + suiteresult.getPassed());
			// A zero total yields a rate of 0 rather than NaN from 0/0.
			suiteresult.setPassRate(suiteresult.getTotal() == 0 ? 0 : (float) suiteresult.getPassed() / suiteresult.getTotal());

			NumberFormat percentFormat = NumberFormat.getPercentInstance();
			// The default percent format rounds to whole percents in the default locale, so 2
			// passed out of 3 shows as 67%.
			percentFormat.setMinimumFractionDigits(0);
			String passrate = percentFormat.format(suiteresult.getPassRate());
			suiteresult.setPassRateString(passrate);

			suiteresultlist.add(suiteresult);
		}
		SuiteTestResult summarysuiteresult = new SuiteTestResult();
		summarysuiteresult.setSuiteName("Summary");
		for (SuiteTestResult suitetestresult : suiteresultlist) {
			// Summary totals are sums of the suite totals, so they also leave out skipped tests.
			summarysuiteresult.setTotal(summarysuiteresult.getTotal() + suitetestresult.getTotal());
			summarysuiteresult.setPassed(summarysuiteresult.getPassed() + suitetestresult.getPassed());
			summarysuiteresult.setSkipped(summarysuiteresult.getSkipped() + suitetestresult.getSkipped());
			summarysuiteresult.setFailed(summarysuiteresult.getFailed() + suitetestresult.getFailed());
		}
		summarysuiteresult.setPassRate(summarysuiteresult.getTotal() == 0 ? 0 : (float) summarysuiteresult.getPassed() / summarysuiteresult.getTotal());

		NumberFormat percentFormat = NumberFormat.getPercentInstance();
		percentFormat.setMinimumFractionDigits(0);
		String passrate = percentFormat.format(summarysuiteresult.getPassRate());
		summarysuiteresult.setPassRateString(passrate);

		// Exchange sort by suite name, ascending and case-insensitive. The Summary row is appended
		// only after sorting, so it always comes last.
		for (int i = 0; i < suiteresultlist.size(); i++) {
			for (int j = i + 1; j < suiteresultlist.size(); j++) {
				if (suiteresultlist.get(i).getSuiteName().compareToIgnoreCase(suiteresultlist.get(j).getSuiteName()) > 0) {
					SuiteTestResult temp = suiteresultlist.get(i);
					suiteresultlist.set(i, suiteresultlist.get(j));
					suiteresultlist.set(j, temp);
				}
			}
		}
		suiteresultlist.add(summarysuiteresult);
		buildHtmlFile(suiteresultlist, outputDirectory);
	}

	private void buildHtmlFile(List<SuiteTestResult> suiteresultlist, String outputDirectory) {
		OutputStreamWriter osw;
		try {
			// Any earlier HtmlMailContent.html in the output directory is overwritten.
			osw = new OutputStreamWriter(new FileOutputStream(new File(outputDirectory + "/HtmlMailContent.html"), false), "utf-8");
			BufferedWriter bw = new BufferedWriter(osw);
			bw.write("<html>\n");
			bw.write("\t<head>\n");
			bw.write("\t\t<meta http-equiv='Content-Type' content='text/html; charset=utf-8'>\n");
			bw.write("\t</head>\n");
			bw.write("\t<body>\n");
			bw.write("\t<TABLE style='BORDER-COLLAPSE: collapse' border=1 borderColor=#F2F2F2 width='80%'><TBODY>\n");
			bw.write("\t\t<TR bgColor=#F2F2F2>\n");
			bw.write("\t\t<TD width='25%'><FONT color=#000000><B>suiteName</B></FONT></TD>\n");
			bw.write("\t\t<TD width='15%'><FONT color=#000000><B>total</B></FONT></TD>\n");
			bw.write("\t\t<TD width='15%'><FONT color=#000000><B>passed</B></FONT></TD>\n");
			bw.write("\t\t<TD width='15%'><FONT color=#000000><B>failed</B></FONT></TD>\n");
			bw.write("\t\t<TD width='15%'><FONT color=#000000><B>skipped</B></FONT></TD>\n");
			bw.write("\t\t<TD width='15%'><FONT color=#000000><B>passRate</B></FONT></TD>\n");
			bw.write("\t\t</TR>\n");
			for (SuiteTestResult suiteTestResult : suiteresultlist) {
				bw.write("\t\t<TR>\n");
				bw.write("\t\t<TD>" + suiteTestResult.getSuiteName() + "</TD>\n");
				bw.write("\t\t<TD>" + suiteTestResult.getTotal() + "</TD>\n");
				bw.write("\t\t<TD>" + suiteTestResult.getPassed() + "</TD>\n");
				bw.write("\t\t<TD>" + suiteTestResult.getFailed() + "</TD>\n");
				bw.write("\t\t<TD>" + suiteTestResult.getSkipped() + "</TD>\n");
				bw.write("\t\t<TD>" + suiteTestResult.getPassRateString() + "</TD>\n");
				bw.write("\t\t</TR>\n");
			}
			bw.write("\t\t</TBODY></TABLE>\n");
			bw.write("\t\t<br>\n");
			// Puts the project and run names into the configured URL template. A missing template
			// or name makes replace throw NullPointerException, which none of these catch blocks
			// handle.
			bw.write("\t\t<a href='"
					+ reportAccessUrl.replace("${projectNameParam}", projectName).replace("${runNameParam}", runName)
					+ "'>明细报告链接</a>\n");
			bw.write("\t</body>\n");
			bw.write("</html>\n");
			bw.flush();
			bw.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
