/*
 * Turns one tokenized assembly line into numeric instruction fields. setFields takes the opcode
 * token and passes it to parseOpcode, which looks up op, opx and a format number from 1 to 8.
 * parseFields then uses that format to decide which operands become registers, a number or a
 * label, and isValidReg checks each register token. The results are read through the getters.
 * toString gives a one-line dump that every exception thrown here embeds, so each error message
 * shows the fields as they stood when parsing stopped.
 */
package zalritix;

import java.util.ArrayList;

public class Instruction {
	
	/**
	 * These defaults match the STOP row of parseOpcode, so a fresh Instruction reads as a STOP
	 * with no operands. Fields that a format does not assign keep their initial values, or
	 * whatever a previous setFields call left in them.
	 */
	private String opcode = "STOP";
	private int op = 0x3A;
	private int opx = 0x00;
	private int format = 1;
	private int rA = 0;
	private int rB = 0;
	private int rC = 0;
	/**
	 * Holds a memory-access offset, an immediate value or a shift amount, depending on the format.
	 * Hex input above 0x7FFFFFFF wraps to a negative int, so 0XFFFFFFFF becomes -1.
	 */
	private int offset = 0;
	/**
	 * Holds the label text for formats 6 and 8 without resolving it. It stays empty for the other
	 * formats.
	 */
	private String target = "";
	
	/**
	 * Exclusive upper bound for format 7 shift amounts: 0 to 31 are accepted and 32 is rejected.
	 */
	static final int MAXNUMSHIFT = 32;
	
	Instruction() {
	}
	
	//-------------------------------------------------------------------
	// Method: setFields
	// set all the data fields from the first element of the parameter
	// string ArrayList opFields, which is the opcode itself. Removes
	// that opcode from the array list and sends the rest to other 
	// factory methods for further processing.
	//-------------------------------------------------------------------
	
	public void setFields(ArrayList<String> opFields) throws IllegalOpcodeException, IncorrectArgumentCountException, 
	InvaidRegisterException, OffsetOutOfRangeException {
		
		// An empty list makes get(0) throw IndexOutOfBoundsException before any parsing happens.
		opcode = opFields.get(0);
		
		// Removing the opcode changes the caller's list, leaving only the operands so that
		// parseFields can index them from 0.
		opFields.remove(0);

		// This must run before parseFields, because it sets the format that parseFields switches
		// on. If it throws, opcode already holds the rejected token while op, opx and format keep
		// their earlier values, and the exception text shows exactly that.
		parseOpcode(opcode);
		
		parseFields(opcode, format, opFields);
		
	}
	
	//-------------------------------------------------------------------
	// Method: parseOpcode
	// given the string representation passed in the argument, determine
	// the numeric equivalent of the opcode and set it in the instance
	// variables op and opx, together with the instruction format.
	//-------------------------------------------------------------------
	
	private void parseOpcode(String opcode) throws IllegalOpcodeException {
		
		// Matching is exact and case-sensitive, so "add" fails with IllegalOpcodeException. Each
		// row sets op, opx and format together, and the format number alone decides how the
		// operands are read.
		if		(opcode.compareTo("STOP") == 0)	{op = 0x3A;	opx = 0x00;	format = 1;}
		else if	(opcode.compareTo("PUTCHAR") == 0)	{op = 0x3A;	opx = 0x3E;	format = 2;}
		else if	(opcode.compareTo("PUTINT") == 0)	{op = 0x3A;	opx = 0x3F;	format = 2;}
		else if	(opcode.compareTo("RET") == 0)		{op = 0x3A;	opx = 0x05;	format = 1;}
		else if	(opcode.compareTo("JMP") == 0)		{op = 0x3A;	opx = 0x0D;	format = 2;}
		else if	(opcode.compareTo("CALLR") == 0)	{op = 0x3A;	opx = 0x1D;	format = 2;}
		
		else if (opcode.compareTo("ADD") == 0)		{op = 0x3A;	opx = 0x31;	format = 3;}
		else if (opcode.compareTo("SUB") == 0)		{op = 0x3A;	opx = 0x39;	format = 3;}
		else if (opcode.compareTo("MUL") == 0)		{op = 0x3A;	opx = 0x27;	format = 3;}
		else if (opcode.compareTo("MULXUU") == 0)	{op = 0x3A;	opx = 0x07;	format = 3;}
		else if (opcode.compareTo("MULXSU") == 0)	{op = 0x3A;	opx = 0x17;	format = 3;}
		else if (opcode.compareTo("MULXSS") == 0)	{op = 0x3A;	opx = 0x1F;	format = 3;}
		else if (opcode.compareTo("DIV") == 0)		{op = 0x3A;	opx = 0x25;	format = 3;}
		else if (opcode.compareTo("DIVU") == 0)		{op = 0x3A;	opx = 0x24;	format = 3;}
		
		else if (opcode.compareTo("NOR") == 0)		{op = 0x3A;	opx = 0x06;	format = 3;}
		else if (opcode.compareTo("OR") == 0)		{op = 0x3A;	opx = 0x16;	format = 3;}
		else if (opcode.compareTo("AND") == 0)		{op = 0x3A;	opx = 0x0E;	format = 3;}
		else if (opcode.compareTo("XOR") == 0)		{op = 0x3A;	opx = 0x1E;	format = 3;}
		
		else if (opcode.compareTo("SLL") == 0)		{op = 0x3A;	opx = 0x13;	format = 3;}
		else if (opcode.compareTo("SRL") == 0)		{op = 0x3A;	opx = 0x1B;	format = 3;}
		else if (opcode.compareTo("SRA") == 0)		{op = 0x3A;	opx = 0x3B;	format = 3;}
		else if (opcode.compareTo("ROL") == 0)		{op = 0x3A;	opx = 0x03;	format = 3;}
		
		else if (opcode.compareTo("CMPLT") == 0)	{op = 0x3A;	opx = 0x10;	format = 3;}
		else if (opcode.compareTo("CMPGE") == 0)	{op = 0x3A;	opx = 0x08;	format = 3;}
		else if (opcode.compareTo("CMPEQ") == 0)	{op = 0x3A;	opx = 0x20;	format = 3;}
		else if (opcode.compareTo("CMPNE") == 0)	{op = 0x3A;	opx = 0x18;	format = 3;}
		else if (opcode.compareTo("CMPLTU") == 0)	{op = 0x3A;	opx = 0x30;	format = 3;}
		else if (opcode.compareTo("CMPGEU") == 0)	{op = 0x3A;	opx = 0x28;	format = 3;}

		else if (opcode.compareTo("ADDI") == 0)	{op = 0x04;	opx = 0x00;	format = 4;}
		else if (opcode.compareTo("MULI") == 0)	{op = 0x24;	opx = 0x00;	format = 4;}
		else if (opcode.compareTo("ORI") == 0)		{op = 0x14;	opx = 0x00;	format = 4;}
		else if (opcode.compareTo("ANDI") == 0)	{op = 0x0C;	opx = 0x00;	format = 4;}
		else if (opcode.compareTo("XORI") == 0)	{op = 0x1C;	opx = 0x00;	format = 4;}
		else if (opcode.compareTo("ORHI") == 0)	{op = 0x34;	opx = 0x00;	format = 4;}
		else if (opcode.compareTo("ANDHI") == 0)	{op = 0x2C;	opx = 0x00;	format = 4;}
		else if (opcode.compareTo("XORHI") == 0)	{op = 0x3C;	opx = 0x00;	format = 4;}
		
		else if (opcode.compareTo("CMPLTI") == 0)	{op = 0x10;	opx = 0x00;	format = 4;}
		else if (opcode.compareTo("CMPGEI") == 0)	{op = 0x08;	opx = 0x00;	format = 4;}
		else if (opcode.compareTo("CMPEQI") == 0)	{op = 0x20;	opx = 0x00;	format = 4;}
		else if (opcode.compareTo("CMPNEI") == 0)	{op = 0x18;	opx = 0x00;	format = 4;}
		else if (opcode.compareTo("CMPLTUI") == 0)	{op = 0x30;	opx = 0x00;	format = 4;}
		else if (opcode.compareTo("CMPGEUI") == 0)	{op = 0x28;	opx = 0x00;	format = 4;}
		
		else if (opcode.compareTo("LDW") == 0)		{op = 0x17;	opx = 0x00;	format = 5;}
		else if (opcode.compareTo("LDB") == 0)		{op = 0x07;	opx = 0x00;	format = 5;}
		else if (opcode.compareTo("LDBU") == 0)	{op = 0x03;	opx = 0x00;	format = 5;}
		else if (opcode.compareTo("STW") == 0)		{op = 0x15;	opx = 0x00;	format = 5;}
		else if (opcode.compareTo("STB") == 0)		{op = 0x05;	opx = 0x00;	format = 5;}
		
		else if (opcode.compareTo("BLT") == 0)		{op = 0x16;	opx = 0x00;	format = 6;}
		else if (opcode.compareTo("BGE") == 0)		{op = 0x0E;	opx = 0x00;	format = 6;}
		else if (opcode.compareTo("BEQ") == 0)		{op = 0x26;	opx = 0x00;	format = 6;}
		else if (opcode.compareTo("BNE") == 0)		{op = 0x1E;	opx = 0x00;	format = 6;}
		else if (opcode.compareTo("BLTU") == 0)	{op = 0x36;	opx = 0x00;	format = 6;}
		else if (opcode.compareTo("BGEU") == 0)	{op = 0x2E;	opx = 0x00;	format = 6;}
		
		else if (opcode.compareTo("SLLI") == 0)	{op = 0x3A;	opx = 0x12; format = 7;}
		else if (opcode.compareTo("SRLI") == 0)	{op = 0x3A;	opx = 0x1A; format = 7;}
		else if (opcode.compareTo("SRAI") == 0)	{op = 0x3A;	opx = 0x3A; format = 7;}
		else if (opcode.compareTo("ROLI") == 0)	{op = 0x3A;	opx = 0x02; format = 7;}

		else if (opcode.compareTo("CALL") == 0)	{op = 0x00; opx = 0x00; format = 8;}
		else if (opcode.compareTo("JMPI") == 0)	{op = 0x01; opx = 0x00; format = 8;}
		else if (opcode.compareTo("BR") == 0)		{op = 0x06; opx = 0x00; format = 8;}
		
		else throw new IllegalOpcodeException(opcode, this.toString());
		
	}
	
	//-------------------------------------------------------------------
	// Method: parseFields
	// Using the format number for the instruction passed in as an 
	// argument, parse the remaining opcodes and parameters to that 
	// instruction that were passed as the ArrayList opFields, into the 
	// numeric formats required by the Nios-II architecture for the 
	// instruction.
	//-------------------------------------------------------------------
	private void parseFields(String opcode, int format, ArrayList<String> opFields) throws InvaidRegisterException,
	IncorrectArgumentCountException, OffsetOutOfRangeException {
		
		// Missing operands default to empty strings, so the reads below cannot fail before each
		// case checks the operand count.
		String opField1 = ""; String opField2 = ""; String opField3 = "";
		
		if (opFields.size() > 0) opField1 = opFields.get(0);
		if (opFields.size() > 1) opField2 = opFields.get(1);
		if (opFields.size() > 2) opField3 = opFields.get(2);
		
		// parseOpcode produces only formats 1 to 8, so no default case is needed.
		switch(format) {
		
			case 1:														// format 1: No Arguments
				if (opFields.size() > 0) throw new IncorrectArgumentCountException(opFields.size(), this.toString());
				break;													// format 1: No Arguments
		
			case 2:														// format 2: One Register Argument
				// For example, "PUTINT R5" gives rA = 5, while "PUTINT" or "PUTINT R5 R6" throws
				// with a count of 0 or 2.
				if (opFields.size() != 1) throw new IncorrectArgumentCountException(opFields.size(), this.toString());
				rA = isValidReg(opField1);								// format 2: One Register Argument
				break;
				
			// Operand order per format: 3 is rC, rA, rB; 4 is rB, rA, immediate; 5 is rB, offset,
			// rA; 6 is rA, rB, label; 7 is rC, rA, shift amount. For example, "ADD R3 R1 R2" sets
			// rC=3, rA=1 and rB=2, and "LDW R4 8 R5" sets rB=4, offset=8 and rA=5.
			case 3: case 4: case 5: case 6: case 7:						// formats 3, 4, 5, 6 and 7: All have three arguments
				if (opFields.size() != 3) throw new IncorrectArgumentCountException(opFields.size(), this.toString());
				int regnum = isValidReg(opField1);
				if 		(format == 3 || format == 7)	rC = regnum;
				if 		(format == 4 || format == 5)	rB = regnum;
				if 		(format == 6) 					rA = regnum;
				// For format 5 the else branch reads the second operand as an offset. Only an
				// uppercase "0X" prefix is taken as hex, so "0X10" gives 16, while "0x10" reaches
				// Long.parseLong undivided and throws NumberFormatException.
				if 		(format == 3 || format == 4 || format == 6 || format == 7) {
					regnum = isValidReg(opField2);						// formats 3, 4, 6 and 7: 2nd argument is register
					if 	(format == 3 || format == 4 || format == 7)	rA = regnum;
					if 	(format == 6)								rB = regnum;
				}else
					if (opField2.length() >= 2 && opField2.substring(0, 2).equals("0X")) 
															offset = (int)Long.parseLong(opField2.substring(2), 16);
					else 									offset = (int)Long.parseLong(opField2);
				// Format 6 skips both branches here and falls to the final else, which stores the
				// third operand as an unresolved label.
				if 		(format == 3 || format == 5)	{	// formats 3 and 5: 3rd argument is register
					regnum = isValidReg(opField3);
					if 	(format == 3)							rB = regnum;
					if 	(format == 5)							rA = regnum;
				}else if (format == 4 || format == 7)	{	// formats 4 and 7: 3rd argument is immediate
					// Parsing through Long lets full 32-bit hex patterns parse before the cast, so
					// "0XFFFF" gives 65535 and "0XFFFFFFFF" gives -1. The range check below
					// applies only to format 7.
					if (opField3.length() >= 2 && opField3.substring(0, 2).equals("0X")) offset = (int)Long.parseLong(opField3.substring(2), 16);
					else 									offset = (int)Long.parseLong(opField3);
					// For example, "SLLI R1 R2 31" passes, while a shift of 32 or -1 throws
					// OffsetOutOfRangeException.
					if (format == 7 && (offset >= Instruction.MAXNUMSHIFT || offset < 0)) throw new OffsetOutOfRangeException(offset, this.toString());
				}else									target = opField3;
				break;

			case 8:														// format 8: One argument which is a target label
				if (opFields.size() != 1) throw new IncorrectArgumentCountException(opFields.size(), this.toString());
				// For example, "BR LOOP" stores "LOOP". This method makes no check that the label
				// exists.
				target = opField1;
				break;			
		}
		
	}
	
	//-------------------------------------------------------------------
	// method: isValidReg
	// Check the parameter string regField and verify that it is a
	// valid register number. Return that number as an int, or throw an
	// exception if it isn't valid.
	//-------------------------------------------------------------------
	private int isValidReg(String regField) throws InvaidRegisterException {
		
		// An empty field makes charAt(0) throw StringIndexOutOfBoundsException rather than
		// InvaidRegisterException.
		if (regField.charAt(0) != 'R') throw new InvaidRegisterException(regField, this.toString());
		
		// "R" alone or "RX" throws NumberFormatException here. Leading zeros are accepted, so
		// "R07" gives 7.
		int regnum = Integer.parseInt(regField.substring(1));
		
		// Rejects tokens such as "R32", and also "R-1", because parseInt accepts the minus sign.
		if (regnum < 0 || regnum > 31) throw new InvaidRegisterException(regField, this.toString());
		
		return regnum;
		
	}

	// get methods follow
	
	public String getOpcode() {return opcode;}
	public int getOp() {return op;}
	public int getOpx() {return opx;}
	public int getFormat() {return format;}
	public int getRA() {return rA;}
	public int getRB() {return rB;}
	public int getRC() {return rC;}
	public int getOffset() {return offset;}
	public String getTarget() {return target;}
	
	@Override
	public String toString() {
		// op and opx print in decimal, so 0x3A shows as 58, while offset prints in hex, so -1
		// shows as ffffffff.
		return String.format("%2d %2d %1d %6s  [rA] %2d  [rB] %2d  [rC] %2d  [offset] %8x  [target]  %8s",
				getOp(), getOpx(), getFormat(), getOpcode(), getRA(), getRB(), getRC(),
				getOffset(), getTarget());
	}
	
}
