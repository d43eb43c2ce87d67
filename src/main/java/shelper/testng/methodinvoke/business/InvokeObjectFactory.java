/*
 * Keeps one static registry of InvokeObjects, shared across the process and keyed by test name.
 * The name is read from a data row under the key configured as MethodCallBack_TestNameField.
 * addInvokeObject stores a row's method string and test object, and addParameter attaches values
 * to that entry. MethodInvokeListener looks the entry up after the test and then calls
 * removeInvokeObject.
 */
package shelper.testng.methodinvoke.business;

import java.util.HashMap;
import java.util.Map;

import org.testng.Reporter;

import shelper.environment.Environment;
import shelper.testng.methodinvoke.bean.InvokeObject;
import shelper.utils.ExceptionUtil;

public class InvokeObjectFactory {
	private static final Map<String, InvokeObject> invokeObjectMap = new HashMap<String, InvokeObject>();

	public static void addInvokeObject(Map<String, String> datadriven, Object theone) {
		InvokeObject io = new InvokeObject();
		io.setTestName(datadriven.get(Environment.get("MethodCallBack_TestNameField")));
		io.setMethodString(datadriven.get(Environment.get("MethodCallBack_MethodsNamesField")));
		io.setTestObject(theone);
		// A second registration with the same test name replaces the first.
		InvokeObjectFactory.invokeObjectMap.put(io.getTestName(), io);
	}

	public static void removeInvokeObject(String testName) {
		InvokeObject o = InvokeObjectFactory.invokeObjectMap.get(testName);
		if (o != null) {
			// Fields are cleared before removal, so any caller still holding this InvokeObject
			// sees nulls.
			o.setMethodString(null);
			o.setTestName(null);
			o.setTestObject(null);
			o.setParameterMap(null);
		}
		InvokeObjectFactory.invokeObjectMap.remove(testName);
	}

	public static void addParameter(String testName, String key, Object parameter) {
		// An unregistered test name makes get return null and the call throw. The error is logged
		// at level 2 and echoed to standard output instead of propagating.
		try {
			InvokeObjectFactory.invokeObjectMap.get(testName).addParameter(key, parameter);
		} catch (Exception e) {
			Reporter.log("invokeObjectMap 中没有名为" + testName + "的测试。请检查方法回调开关是否开启" + ExceptionUtil.getExceptionMessage(e),
					2, true);
		}
	}

	public static void addParameter(Map<String, String> datadriven, String key, Object parameter) {
		addParameter(datadriven.get(Environment.get("MethodCallBack_TestNameField")), key, parameter);
	}

	public static InvokeObject getInvokeObject(String testName) {
		return InvokeObjectFactory.invokeObjectMap.get(testName);
	}

	public static InvokeObject getInvokeObject(Map<String, String> datadriven) {
		return InvokeObjectFactory.invokeObjectMap.get(datadriven.get(Environment.get("MethodCallBack_TestNameField")));
	}
}
