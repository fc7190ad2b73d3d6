/*
 * Checked exception that keeps an unknown opcode and the instruction text it appeared in; toString
 * joins both into a NISS message, with the instruction on a tab-indented second line.
 */
package zalritix;

public class IllegalOpcodeException extends Exception {
	private String neOpcode;
	private String instString;
	
	public IllegalOpcodeException(String opcode, String iString) {
	    neOpcode = opcode;
	    instString = iString;
	}
	
	public String toString() {
		return new StringBuilder("\nNISS: non-existent instruction ").append(neOpcode).append(" in\n\t").append(instString).toString();
	}

}
