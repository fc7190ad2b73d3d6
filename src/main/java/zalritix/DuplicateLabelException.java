/*
 * Checked exception that keeps one label name and reports it through toString as a NISS duplicate
 * label message starting on a new line.
 */
package zalritix;

public class DuplicateLabelException extends Exception {
	private String dupLabel;
	
	public DuplicateLabelException(String label) {
	    dupLabel = label;
	}
	
	public String toString() {
		return new StringBuilder("\nNISS: duplicate label ").append(dupLabel).toString();
	}

}
