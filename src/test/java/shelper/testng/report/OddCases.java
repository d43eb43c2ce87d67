package shelper.testng.report;

import static shelper.SuiteRunner.row;

import java.util.Map;

import org.testng.Assert;
import org.testng.SkipException;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

/**
 * Test class that MysqlReportersTest runs in a TestNG run of its own: two failing rows that share a
 * name, and a failing case whose parameter is no row.
 */
public class OddCases {
	@DataProvider
	public Object[][] twins() {
		return new Object[][] { { row("testName", "twin", "n", "1") }, { row("testName", "twin", "n", "2") } };
	}

	@Test(dataProvider = "twins")
	public void twin(Map<String, String> row) {
		throw new IllegalStateException("twin " + row.get("n"));
	}

	@DataProvider
	public Object[][] words() {
		return new Object[][] { { "word" } };
	}

	@Test(dataProvider = "words")
	public void word(String word) {
		Assert.fail(word);
	}
}

/**
 * A class whose only case is skipped.
 */
class SkippedCases {
	@Test
	public void skipped() {
		throw new SkipException("skipped");
	}
}
