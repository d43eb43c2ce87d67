package shelper.testng.report.bean;

/**
 * Counts of normal and abnormal cases.
 */
public class CaseTypeNumber {
	public int normal;
	public int abnormal;
}
