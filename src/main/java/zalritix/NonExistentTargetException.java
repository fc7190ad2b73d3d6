package zalritix;

/**
 * Carries only the label name, with no instruction text, so the message cannot point to the
 * referencing line.
 */
public class NonExistentTargetException extends Exception {
	
	private String neTarget; // name of target that does not exist
	
	public NonExistentTargetException(String target) {
		neTarget = target;
	}

	@Override
	public String toString() {
		return new StringBuilder("NISS: branch target ").append(neTarget).append(" does not exist").toString();
	}

}
