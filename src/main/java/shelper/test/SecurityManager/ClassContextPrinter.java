/*
 * Installs MySecurityManager as the JVM-wide security manager, then prints the name of each class
 * on the current call stack, followed by a marker line.
 */
package shelper.test.SecurityManager;

class ClassContextPrinter {
	public void printClassContext() {
		System.setSecurityManager(new MySecurityManager());

		MySecurityManager securityManager = (MySecurityManager) System
				.getSecurityManager();
		Class[] context = securityManager.getClassContext();
		for (Class clazz : context) {
			System.out.println(clazz.getName());
		}
		System.out.println("abc");
	}
}
