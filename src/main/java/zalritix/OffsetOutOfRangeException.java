/*
 * Checked exception that carries a rejected offset and the instruction's text; toString combines
 * both into a two-line NISS message.
 */
package zalritix;

public class OffsetOutOfRangeException extends Exception {

	private int orOffset;
	private String instString;
	
	public OffsetOutOfRangeException(int offset, String iString) {
		orOffset = offset;
		instString = iString;
	}
	
	@Override
	public String toString() {
		return new StringBuilder("\nNISS: offset ").append(orOffset).append(" out of range in\n\t").append(instString).toString();
	}

}
