/*
 * Shows the callback mechanism from a data-driven test. Each row registers the test object with
 * InvokeObjectFactory and hands on a parameter, and the row's methodCallBack string names what to
 * run on it afterwards. The three rows cover a plain method name, a failing row with no callback,
 * and a JSON item whose name matches a @MethodCallback alias.
 */
package shelper.example;

import static shelper.SuiteRunner.row;

import java.util.List;
import java.util.Map;

import org.testng.Assert;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import shelper.testng.methodinvoke.annotation.MethodCallback;
import shelper.testng.methodinvoke.bean.InvokeObject;
import shelper.testng.methodinvoke.business.InvokeObjectFactory;

/**
 * The README's example, run by example/testng.xml: one row passes and its callback runs, one
 * fails, one passes but its callback throws.
 */
public class ExampleCases {
	@DataProvider
	public Object[][] rows() {
		return new Object[][] {
				{ row("testName", "login", "RC_CaseType", "normal", "realServiceCode", "1001", "description", "logs in",
						"methodCallBack", "greetUser") },
				{ row("testName", "logout", "RC_CaseType", "abnormal", "realServiceCode", "1002", "description", "fails") },
				{ row("testName", "search", "RC_CaseType", "normal", "realServiceCode", "1003", "description", "its callback throws",
						"methodCallBack", "{\"name\":\"checkHits\",\"paramList\":[\"42\"]}") } };
	}

	@Test(dataProvider = "rows")
	public void run(Map<String, String> row) {
		// Registration must come first, because addParameter only attaches values to an object
		// already registered under the row's testName.
		InvokeObjectFactory.addInvokeObject(row, this);
		InvokeObjectFactory.addParameter(row, "user", "tester");
		if (row.get("testName").equals("logout"))
			Assert.fail("logout failed");
	}

	public void greetUser(InvokeObject io, Map<String, String> row) {
		System.out.println("callback greetUser: hello " + io.getParameterMap().get("user"));
	}

	/**
	 * Found through the alias checkHits, not through its method name. The JSON item's paramList
	 * ["42"] arrives as paramList, so it throws "expected 42 hits, found 0".
	 */
	@MethodCallback(name = "checkHits")
	public void expectHits(InvokeObject io, Map<String, String> row, List<String> paramList) {
		throw new IllegalStateException("expected " + paramList.get(0) + " hits, found 0");
	}
}
