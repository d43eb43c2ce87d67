/*
 * Runs PeterdataSenderReporter and then PeterDefualtIssueReporter on the same TestNG suites, each
 * as a new instance, so registering this one reporter triggers both in that fixed order.
 */
package shelper.testng.report;

import java.util.List;

import org.testng.IReporter;
import org.testng.ISuite;
import org.testng.xml.XmlSuite;

public class PeterdataSenderNdefaultIssueReporter implements IReporter{
	
	public void generateReport(List<XmlSuite> xmlSuites, List<ISuite> suites, String outputDirectory) {
		PeterdataSenderReporter rc = new PeterdataSenderReporter();
		PeterDefualtIssueReporter rdi = new PeterDefualtIssueReporter();
		rc.generateReport(xmlSuites, suites, outputDirectory);
		rdi.generateReport(xmlSuites, suites, outputDirectory);
	}
}
