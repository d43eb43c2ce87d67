package shelper.testng.report;

import static shelper.SuiteRunner.row;

import java.util.Map;

import org.testng.Assert;
import org.testng.Reporter;
import org.testng.SkipException;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

/**
 * Data-driven test class that the reporter tests run in TestNG runs of their own: one case
 * passes, two fail (one after a Reporter.log line), one is skipped.
 */
public class ReportCases {
	@DataProvider
	public Object[][] rows() {
		return new Object[][] {
				{ row("testName", "passCase", "RC_CaseType", "normal", "realServiceCode", "1001", "description", "it passes") },
				{ row("testName", "failCase", "RC_CaseType", "abnormal", "realServiceCode", "1002", "description", "it fails") },
				{ row("testName", "errorCase", "RC_CaseType", "normal", "realServiceCode", "1003", "description", "it throws") },
				{ row("testName", "skipCase", "RC_CaseType", "normal", "realServiceCode", "1004", "description", "it skips") } };
	}

	@Test(dataProvider = "rows")
	public void run(Map<String, String> row) {
		switch (row.get("testName")) {
		case "failCase":
			Reporter.log("log of failCase");
			Assert.fail("failCase failed");
		case "errorCase":
			throw new IllegalStateException("errorCase threw");
		case "skipCase":
			throw new SkipException("skipCase skipped");
		}
	}
}
