/*
 * Runs MainTest in a separate JVM on the same class path and checks its exit code is 0 and its
 * standard output, line by line, is the class names of MySecurityManager, ClassContextPrinter and
 * MainTest followed by abc.
 */
package shelper.test.SecurityManager;

import static org.testng.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.testng.annotations.Test;

public class MainTestTest {
	@Test
	public void printsTheClassContextOfItsCallStack() throws Exception {
		// The class path is the directory or jar MainTest was loaded from, so the child process
		// sees the same compiled classes.
		String classes = new File(MainTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes,
				MainTest.class.getName()).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(process.waitFor(), 0);
		assertEquals(out.lines().toList(), List.of(MySecurityManager.class.getName(),
				ClassContextPrinter.class.getName(), MainTest.class.getName(), "abc"));
	}
}
