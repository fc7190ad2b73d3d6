package zalritix;

//----------------------------------------------------------------------
// class RunTimeInstruction
//   This is an extended Instruction class that adds run-time
//   information to an Instruction object: a breakpoint flag, the line
//   number and label of the instruction, and the line number that a
//   branch or jump goes to.
//----------------------------------------------------------------------

public class RunTimeInstruction extends Instruction {

	private boolean isBreak = false;			// true if there is a breakpoint
	private int lineNumber = 0;					// line number of instruction 
	private String lineLabel = "";				// label attached to line (or empty string)
	/**
	 * Stays -1 for instructions with no resolved target, which includes every non-branch
	 * instruction.
	 */
	private int targetLineNumber = -1;			// for instructions which are branches or jumps, line number branch/jump is to.
												// default initialization is -1.
	
	RunTimeInstruction() {
		super();
	}
	
	// set/clear methods
	
	public void setBreakpoint() {isBreak = true;}
	public void clearBreakpoint() {isBreak = false;}
	public void setLineNumber(int lineNum) {lineNumber = lineNum;}
	public void setLineLabel(String lineLab) {lineLabel = lineLab;}
	public void setTargetLineNumber(int targetLineNum) {targetLineNumber = targetLineNum;}
	
	// get methods
	
	public int getLineNumber() {return lineNumber;}
	public String getLineLabel() {return lineLabel;}
	public boolean isBreakpoint() {return isBreak;}
	public int getTargetLineNumber() {return targetLineNumber;}
	
	// return string representation for debugging and print outs
	
	@Override
	public String toString() {
		// Shows T or F for the breakpoint and the line zero-padded to three digits, then the base
		// dump, then the target line (-1 when unresolved).
		return new StringBuilder(String.format("%c [%03d]  %8s ", isBreak ? 'T' : 'F', lineNumber, lineLabel))
				.append(super.toString()).append(String.format(" %3d", targetLineNumber)).toString();
	}

}
