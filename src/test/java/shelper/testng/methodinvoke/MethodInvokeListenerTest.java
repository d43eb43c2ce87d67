/*
 * Runs CallbackCases with MethodInvokeListener registered, then checks what the callbacks recorded
 * and how each row ended. Callbacks of passing rows run in the order they are listed. An unknown
 * name or a throwing callback fails its test. A failing test runs no callback. After the run,
 * every registration is gone.
 */
package shelper.testng.methodinvoke;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static shelper.SuiteRunner.row;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.testng.Assert;
import org.testng.ITestResult;
import org.testng.TestListenerAdapter;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import shelper.SuiteRunner;
import shelper.testng.methodinvoke.annotation.MethodCallback;
import shelper.testng.methodinvoke.bean.InvokeObject;
import shelper.testng.methodinvoke.business.InvokeObjectFactory;

public class MethodInvokeListenerTest {
	@Test
	public void callbacksRunAfterPassingRowsAndTheirFaultsFailTheTest() {
		TestListenerAdapter results = SuiteRunner.run("target/testng-callbacks",
				SuiteRunner.suite("callbacks", CallbackCases.class, MethodInvokeListener.class.getName()));

		// The failing row also names bare, yet only one bare entry appears, so callbacks run only
		// after rows that pass.
		assertEquals(CallbackCases.calls, List.of("bare:bare-value", "withParams:[a, b]", "aliased:named-value", "inherited:named-value"));
		// The three passes are bare, named and withoutRow; the other three rows fail.
		assertEquals(results.getPassedTests().size(), 3);
		Map<String, Throwable> failures = new HashMap<String, Throwable>();
		// Each failed result's first parameter is its row map, so failures are keyed by the row's
		// testName.
		for (ITestResult failed : results.getFailedTests())
			failures.put(((Map<?, ?>) failed.getParameters()[0]).get("testName").toString(), failed.getThrowable());
		assertEquals(failures.keySet(), Set.of("unknown", "throwing", "failing"));
		assertTrue(failures.get("unknown").getMessage().contains("noSuchCallback"));
		assertEquals(failures.get("throwing").getClass(), IllegalStateException.class);
		assertEquals(failures.get("throwing").getMessage(), "callback boom");
		// Registrations are removed once a row ends, whether it passed or failed.
		for (String name : List.of("bare", "named", "unknown", "throwing", "failing"))
			assertNull(InvokeObjectFactory.getInvokeObject(name));

		// Adding a parameter under a name that was never registered does not create a
		// registration.
		InvokeObjectFactory.addParameter("nobody", "value", "x");
		assertNull(InvokeObjectFactory.getInvokeObject("nobody"));
	}
}
