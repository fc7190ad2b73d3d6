/*
 * Checked exception that holds a program memory address; toString reports that address as out of
 * range.
 */
package zalritix;

public class ProgramMemoryOutOfRangeException extends Exception {

	private int orAddr;
	
	public ProgramMemoryOutOfRangeException(int addr) {
		orAddr = addr;
	}
	
	@Override
	public String toString() {
		return new StringBuilder("\nNISS: program memory address").append(orAddr).append(" out of range").toString();
	}

}
