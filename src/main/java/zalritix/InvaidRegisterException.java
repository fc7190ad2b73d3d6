package zalritix;

/**
 * The message is produced only through toString, so getMessage stays null.
 */
public class InvaidRegisterException extends Exception {
	
	private String neRegisterName; // name of register that does not exist
	private String instString;     // instruction of which it is part
	
	public InvaidRegisterException(String reg, String iString) {
		neRegisterName = reg;
		instString = iString;
	}
	
	@Override
	public String toString() {
		// The newline and tab put the instruction dump on its own indented line.
		return new StringBuilder("\nNISS: invalid register ").append(neRegisterName).append(" in\n\t").append(instString).toString();
		
	}

}
