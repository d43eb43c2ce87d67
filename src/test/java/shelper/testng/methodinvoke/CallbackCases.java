/*
 * Gives the callback listener test a data-driven class whose rows cover each way a methodCallBack
 * string is resolved: plain names separated by ';', a JSON item with a parameter list, an
 * annotation alias, a method inherited from a superclass, an unknown name, a callback that throws,
 * and a test that fails. Each callback appends to the shared calls list, so the test can check the
 * order of the calls and what each one received.
 */
package shelper.testng.methodinvoke;

import static shelper.SuiteRunner.row;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.testng.Assert;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import shelper.testng.methodinvoke.annotation.MethodCallback;
import shelper.testng.methodinvoke.bean.InvokeObject;
import shelper.testng.methodinvoke.business.InvokeObjectFactory;

/**
 * Supplies inherited, so the test shows that callback lookup reaches methods declared in a
 * superclass.
 */
class CallbackBase {
	public void inherited(InvokeObject io, Map<String, String> row) {
		CallbackCases.calls.add("inherited:" + io.getParameterMap().get("value"));
	}
}

/**
 * Data-driven test class that MethodInvokeListenerTest runs in a TestNG run of its own.
 */
public class CallbackCases extends CallbackBase {
	/**
	 * Static so MethodInvokeListenerTest can read it after the nested run. Each entry records the
	 * callback's name and what it received.
	 */
	static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	@DataProvider
	public Object[][] rows() {
		// The first row has a space after the ';', and the expected calls show that its JSON item
		// still runs.
		return new Object[][] {
				{ row("testName", "bare", "methodCallBack", "bare; {\"name\":\"withParams\",\"paramList\":[\"a\",\"b\"]}") },
				{ row("testName", "named", "methodCallBack", "aliased;inherited") },
				{ row("testName", "unknown", "methodCallBack", "noSuchCallback") },
				{ row("testName", "throwing", "methodCallBack", "boom") },
				{ row("testName", "failing", "methodCallBack", "bare", "fail", "yes") } };
	}

	@Test(dataProvider = "rows")
	public void run(Map<String, String> row) {
		InvokeObjectFactory.addInvokeObject(row, this);
		// The value is testName plus -value, e.g. bare-value. The callbacks record it, which
		// proves the parameter reached the InvokeObject they receive.
		InvokeObjectFactory.addParameter(row, "value", row.get("testName") + "-value");
		if (row.containsKey("fail"))
			Assert.fail("the test itself failed");
	}

	/**
	 * Takes no row, so it never registers; it must still pass without any callback being looked
	 * up.
	 */
	@Test
	public void withoutRow() {
	}

	public void bare(InvokeObject io, Map<String, String> row) {
		calls.add("bare:" + io.getParameterMap().get("value"));
	}

	public void withParams(InvokeObject io, Map<String, String> row, List<String> params) {
		calls.add("withParams:" + params);
	}

	/**
	 * Reached only through the alias aliased; no row names realName itself.
	 */
	@MethodCallback(name = "aliased")
	public void realName(InvokeObject io, Map<String, String> row) {
		calls.add("aliased:" + io.getParameterMap().get("value"));
	}

	public void boom(InvokeObject io, Map<String, String> row) {
		throw new IllegalStateException("callback boom");
	}
}
