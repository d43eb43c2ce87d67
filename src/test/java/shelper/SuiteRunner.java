/*
 * Builds one-class TestNG suites in code and runs them in a nested TestNG instance, so tests can
 * drive listeners and reporters end to end and then inspect the outcome. suite makes an XmlSuite
 * holding one XmlTest of the same name. run executes the given suites and returns a collecting
 * listener. row turns alternating keys and values into the map that the data-driven cases take as
 * their parameter.
 */
package shelper;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.testng.TestListenerAdapter;
import org.testng.TestNG;
import org.testng.xml.XmlClass;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;

/**
 * Runs test classes in a TestNG run of their own, with the listeners registered in the suite as a
 * suite file registers them.
 */
public class SuiteRunner {
	public static XmlSuite suite(String name, Class<?> testClass, String... listeners) {
		XmlSuite suite = new XmlSuite();
		suite.setName(name);
		XmlTest test = new XmlTest(suite);
		test.setName(name);
		test.setXmlClasses(Collections.singletonList(new XmlClass(testClass)));
		for (String listener : listeners)
			suite.addListener(listener);
		return suite;
	}

	public static TestListenerAdapter run(String outputDirectory, XmlSuite... suites) {
		TestNG testng = new TestNG();
		// With the default listeners off, TestNG writes none of its own reports, so the output
		// directory holds only what the suites' reporters write.
		testng.setUseDefaultListeners(false);
		// Created before the run so that reporters writing files into it, such as the mail
		// summary, find it present.
		new File(outputDirectory).mkdirs();
		testng.setOutputDirectory(outputDirectory);
		testng.setXmlSuites(Arrays.asList(suites));
		TestListenerAdapter results = new TestListenerAdapter();
		testng.addListener(results);
		testng.run();
		return results;
	}

	/**
	 * A repeated key keeps its later value, e.g. row("a","1","a","2") gives {a=2}; an odd number
	 * of arguments throws ArrayIndexOutOfBoundsException when it reaches the last key.
	 */
	public static Map<String, String> row(String... keysAndValues) {
		Map<String, String> row = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			row.put(keysAndValues[i], keysAndValues[i + 1]);
		return row;
	}
}
