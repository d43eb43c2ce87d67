/*
 * Entry point that runs one class-context printout.
 */
package shelper.test.SecurityManager;

public class MainTest {
	public static void main(String[] args){
		ClassContextPrinter printer = new ClassContextPrinter();
		printer.printClassContext();
	}
}
