/*
 * Runs data-driven callbacks after TestNG test methods. When a test method passes and its first
 * parameter is a data row, afterInvocation fetches the InvokeObject registered for that row from
 * InvokeObjectFactory. invokeMethods then calls each semicolon-separated entry of its method
 * string on the test object by reflection. An entry is either a plain method name or a JSON
 * callback bean with a name and a parameter list, and findMethod resolves that name on the test
 * object's class chain. After any test method that has a data row, the row's registration is
 * removed, so a registration feeds callbacks at most once.
 */
package shelper.testng.methodinvoke;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.testng.IInvokedMethod;
import org.testng.IInvokedMethodListener;
import org.testng.ITestResult;

import shelper.environment.Environment;
import shelper.testng.methodinvoke.annotation.MethodCallback;
import shelper.testng.methodinvoke.bean.CallBackBean;
import shelper.testng.methodinvoke.bean.InvokeObject;
import shelper.testng.methodinvoke.business.InvokeObjectFactory;

public class MethodInvokeListener implements IInvokedMethodListener {
	@Override
	public void afterInvocation(IInvokedMethod iInvokedMethod, ITestResult iTestResult) {
		Object[] olist = iTestResult.getParameters();
		Map<String, String> datadriven = null;

		if (olist != null && olist.length > 0) {
			try {
				// If the first parameter is not a Map, the cast fails and the listener does
				// nothing for this invocation. The generic key and value types are not checked at
				// runtime.
				datadriven = (Map<String, String>) olist[0];
			} catch (Exception e) {
				return;
			}
		}

		if (iInvokedMethod.isTestMethod()) {
			// Callbacks run only for passed tests with a data row. A callback failure turns the
			// result into FAILURE, and an InvocationTargetException is unwrapped so the callback's
			// own exception is reported.
			if (iTestResult.isSuccess() && datadriven != null) {
				try {
					invokeMethods(InvokeObjectFactory.getInvokeObject(datadriven), datadriven);
					iTestResult.setStatus(ITestResult.SUCCESS);
				} catch (Exception e) {
					if (e instanceof InvocationTargetException) {
						iTestResult.setThrowable(e.getCause());
					} else
						iTestResult.setThrowable(e);
					iTestResult.setStatus(ITestResult.FAILURE);
				}
			}

			// The registration is removed whether the test passed or failed and whether its
			// callbacks threw. The key is the row's value under the configured test-name field.
			if (datadriven != null) {
				InvokeObjectFactory.removeInvokeObject(datadriven.get(Environment.get("MethodCallBack_TestNameField")));
			}
		}
	}

	@Override
	public void beforeInvocation(IInvokedMethod iInvokedMethod, ITestResult iTestResult) {

	}

	private void invokeMethods(InvokeObject io, Map<String, String> datadriven) throws Exception {
		// No registration for the row, or a blank method string, means no callbacks run.
		if (io == null || io.getMethodString() == null || io.getMethodString().trim().equals(""))
			return;

		String[] methodlist = io.getMethodString().split(";");
		Object theobject = io.getTestObject();
		if (methodlist != null && methodlist.length > 0) {
			for (String themethod : methodlist) {
				// Empty entries, such as the one a trailing ';' leaves, are skipped.
				if (themethod == null || themethod.trim().equalsIgnoreCase("")) continue;
				int callbacktype = 0; // 0:有参数方法回调,1:无参方法回调
				CallBackBean cbb = new CallBackBean();
				ObjectMapper mapper = new ObjectMapper();
				try {
					// Each entry is first parsed as a JSON CallBackBean. A JSON parse or mapping
					// error marks it as a plain method name instead, and the untrimmed entry is
					// then used as the lookup name.
					cbb = mapper.readValue(themethod, CallBackBean.class);
				} catch (JsonProcessingException e) {
					callbacktype = 1;
				}
				String callbackmethodname = "";
				Method theone;
				if (callbacktype == 1) {
					callbackmethodname = themethod;
					theone = getMethod(callbackmethodname, theobject);
					if (theone == null)
						throw new Exception("方法回调未匹配到名为" + callbackmethodname + "的方法");
					// A plain callback must accept exactly (InvokeObject, Map) in that order, or
					// invoke throws.
					theone.invoke(theobject, io, datadriven);
				}
				if (callbacktype == 0) {
					callbackmethodname = cbb.getName();
					theone = getMethod(callbackmethodname, theobject);
					if (theone == null)
						throw new Exception("方法回调未匹配到名为" + callbackmethodname + "的方法");
					// A JSON callback receives the bean's parameter list as a third argument, so
					// its method must take three parameters.
					theone.invoke(theobject, io, datadriven, cbb.getParamList());
				}
			}
		}
	}

	private Method getMethod(String name, Object o) throws Exception {
		return findMethod(name, o.getClass());
	}

	// Searches the class and its superclasses for a method matching the @MethodCallback name or the method name
	private Method findMethod(String name, Class clazz) throws Exception {
		// The search stops before Object, so Object's own methods never match. Subclasses are
		// searched before superclasses. Within one class, the first hit in getDeclaredMethods
		// order wins, and that order is unspecified, so overloads that share a name may resolve to
		// any of them.
		if (clazz != Object.class) {
			Method[] methods = clazz.getDeclaredMethods();
			for (Method themethod : methods) {
				if ((themethod.getAnnotation(MethodCallback.class) != null
						&& themethod.getAnnotation(MethodCallback.class).name().equals(name))
						|| themethod.getName().equals(name)) {
					return themethod;
				}
			}
			return findMethod(name, clazz.getSuperclass());
		}
		return null;
	}

}
