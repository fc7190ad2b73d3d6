/*
 * Checked exception that keeps an argument count and the instruction text it came from; toString
 * joins both into a NISS message, with the instruction on a tab-indented second line.
 */
package zalritix;

public class IncorrectArgumentCountException extends Exception {
	private String instString;
	private int icArgCount;
	
	public IncorrectArgumentCountException(int argCount, String iString) {
	    icArgCount = argCount;
	    instString = iString;
	}
	
	public String toString() {
		return new StringBuilder("\nNISS: incorrect argument count of ").append(icArgCount).append(" in\n\t").append(instString).toString();
	}

}
