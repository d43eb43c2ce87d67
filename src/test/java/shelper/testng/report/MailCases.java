package shelper.testng.report;

import org.testng.Assert;
import org.testng.ITestContext;
import org.testng.SkipException;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

/**
 * Test class that the mail summary tests run in TestNG runs of their own. The test's parameter
 * "outcomes" lists the outcome of each case; "uiReportUrl", when given, is set as the suite's UI
 * report URL.
 */
public class MailCases {
	static final String UI_REPORT_URL_ATTRIBUTE = "CtripWirelessUiReportUrl";

	@DataProvider
	public Object[][] outcomes(ITestContext context) {
		String[] outcomes = context.getCurrentXmlTest().getParameter("outcomes").split(",");
		Object[][] rows = new Object[outcomes.length][];
		for (int i = 0; i < outcomes.length; i++)
			rows[i] = new Object[] { outcomes[i] };
		return rows;
	}

	@Test(dataProvider = "outcomes")
	public void run(String outcome, ITestContext context) {
		String uiReportUrl = context.getCurrentXmlTest().getParameter("uiReportUrl");
		if (uiReportUrl != null)
			context.getSuite().setAttribute(UI_REPORT_URL_ATTRIBUTE, uiReportUrl);
		if (outcome.equals("fail"))
			Assert.fail("failed");
		if (outcome.equals("skip"))
			throw new SkipException("skipped");
	}
}
