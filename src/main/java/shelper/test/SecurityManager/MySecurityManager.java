/*
 * Widens SecurityManager's protected getClassContext to public so that other code in the package
 * can read the current call stack.
 */
package shelper.test.SecurityManager;

public class MySecurityManager extends SecurityManager {
	@Override
	public Class[] getClassContext() {
		return super.getClassContext();
	}
}
