/*
 * Carries one suite's row of the mail summary: its name, its total, passed, failed and skipped
 * counts, its pass rate both as a number and as display text, and an optional UI report link.
 * Every field is set and read through plain getters and setters.
 */
package shelper.testng.report.bean;

/**
 * One row of the mail summary table: a suite's counts and pass rate.
 */
public class SuiteTestResult {
	private String suiteName;
	private int total;
	private int passed;
	private int failed;
	private int skipped;
	private float passRate;
	/**
	 * Kept apart from passRate so the table can show ready-made text; the mail tests expect text
	 * such as 67% for 2 of 3 cases passed.
	 */
	private String passRateString;
	/**
	 * The UI mail reporter test expects a link cell only for suites that set this, and an empty
	 * cell for the others.
	 */
	private String uiReportUrl;

	public String getSuiteName() {
		return suiteName;
	}

	public void setSuiteName(String suiteName) {
		this.suiteName = suiteName;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getPassed() {
		return passed;
	}

	public void setPassed(int passed) {
		this.passed = passed;
	}

	public int getFailed() {
		return failed;
	}

	public void setFailed(int failed) {
		this.failed = failed;
	}

	public int getSkipped() {
		return skipped;
	}

	public void setSkipped(int skipped) {
		this.skipped = skipped;
	}

	public float getPassRate() {
		return passRate;
	}

	public void setPassRate(float passRate) {
		this.passRate = passRate;
	}

	public String getPassRateString() {
		return passRateString;
	}

	public void setPassRateString(String passRateString) {
		this.passRateString = passRateString;
	}

	public String getUiReportUrl() {
		return uiReportUrl;
	}

	public void setUiReportUrl(String uiReportUrl) {
		this.uiReportUrl = uiReportUrl;
	}
}
