package shelper.testng.methodinvoke.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * A test registered for method callbacks: its name, its ';'-separated callbacks, the test object
 * they run on, and the values a test hands on to them.
 */
public class InvokeObject {
	private String testName;
	private String methodString;
	private Object testObject;
	private Map<String, Object> parameterMap = new HashMap<String, Object>();

	public void addParameter(String key, Object value) {
		parameterMap.put(key, value);
	}

	public String getTestName() {
		return testName;
	}

	public void setTestName(String testName) {
		this.testName = testName;
	}

	public String getMethodString() {
		return methodString;
	}

	public void setMethodString(String methodString) {
		this.methodString = methodString;
	}

	public Object getTestObject() {
		return testObject;
	}

	public void setTestObject(Object testObject) {
		this.testObject = testObject;
	}

	public Map<String, Object> getParameterMap() {
		return parameterMap;
	}

	public void setParameterMap(Map<String, Object> parameterMap) {
		this.parameterMap = parameterMap;
	}
}
