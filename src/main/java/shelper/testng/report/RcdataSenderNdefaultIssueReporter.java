/*
 * Runs two reporters in a fixed order: RcdataSenderReporter writes the run's results to MySQL
 * first, then RcDefualtIssueReporter attaches issues to the failed caseresult rows.
 */
package shelper.testng.report;

import java.util.List;

import org.testng.IReporter;
import org.testng.ISuite;
import org.testng.xml.XmlSuite;

public class RcdataSenderNdefaultIssueReporter implements IReporter {

	/**
	 * 先往MySQL中插入运行结果，再为失败的用例生成默认issue。
	 */
	public void generateReport(List<XmlSuite> xmlSuites, List<ISuite> suites,
			String outputDirectory) {
		RcdataSenderReporter rc = new RcdataSenderReporter();
		RcDefualtIssueReporter rdi = new RcDefualtIssueReporter();
		// This must run first, because the issue step matches the failed rows that this call
		// writes.
		rc.generateReport(xmlSuites, suites, outputDirectory);
		rdi.generateReport(xmlSuites, suites, outputDirectory);
	}
}
