/*
 * Checks NiosP without the window: each test writes source lines to a file in the working
 * directory, loads it into a new machine, runs it with false and reads registers back through the
 * string rows of getRegFileAsVector. Faults are matched against the text of the exception loadProg
 * or run throws.
 */
package zalritix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

/**
 * The rules the menu commands rest on: how NiosP assembles, executes and reports faults.
 */
public class NiosPTest {
	private NiosP np;

	/** Writes these lines as a program file and loads it into a fresh machine. */
	private void load(String... lines) throws Exception {
		// The file lives in the working directory and is deleted even when loading throws.
		Path file = Files.write(Paths.get("niss-rule.s"), Arrays.asList(lines));
		np = new NiosP();
		try {
			np.loadProg("./niss-rule.s");
		} finally {
			Files.delete(file);
		}
	}

	private void run(String... lines) throws Exception {
		load(lines);
		np.run(false);
	}

	/** Registers as the Data Memory and Register File window shows them. */
	private int reg(int n) {
		// Register n sits in row 1 + n / 8 and column 1 + n % 8, so R26 is row 4, column 3;
		// Long.parseLong copes with eight hex digits such as ffffffff before the cast back to int.
		return (int) Long.parseLong(np.getRegFileAsVector().get(1 + n / 8).get(1 + n % 8).trim(), 16);
	}

	private int[] regs(int... numbers) {
		int[] values = new int[numbers.length];
		for (int i = 0; i < numbers.length; i++)
			values[i] = reg(numbers[i]);
		return values;
	}

	@Test
	public void immediateComparesAreSignedOrUnsigned() throws Exception {
		run("ADDI R3, R0, -1", "CMPLTI R2, R3, 5", "CMPGEI R4, R3, 5", "CMPEQI R5, R3, 0xFFFFFFFF",
				"CMPNEI R6, R3, -1", "CMPLTUI R7, R3, 5", "CMPGEUI R8, R3, 5", "STOP");
		// R3 is 0xFFFFFFFF: signed it is -1, below 5, and unsigned it is the largest value, so
		// CMPLTUI gives 0 and CMPGEUI gives 1.
		assertArrayEquals(new int[] {1, 0, 1, 0, 0, 1}, regs(2, 4, 5, 6, 7, 8));
	}

	@Test
	public void registerComparesAreSignedOrUnsigned() throws Exception {
		run("ADDI R3, R0, -1", "ADDI R4, R0, 1", "CMPLT R5, R3, R4", "CMPGE R6, R3, R4", "CMPEQ R7, R3, R3",
				"CMPNE R8, R3, R4", "CMPLTU R9, R3, R4", "CMPGEU R10, R3, R4", "STOP");
		assertArrayEquals(new int[] {1, 0, 1, 1, 0, 1}, regs(5, 6, 7, 8, 9, 10));
	}

	@Test
	public void branchesAreSignedOrUnsigned() throws Exception {
		run("ADDI R3, R0, -1", "ADDI R4, R0, 1",
				"BLTU R3, R4, A", "ADDI R10, R0, 1",
				"A: BLT R3, R4, B", "ADDI R11, R0, 1",
				"B: BGEU R3, R4, C", "ADDI R12, R0, 1",
				"C: BGE R3, R4, D", "ADDI R13, R0, 1",
				"D: BEQ R3, R3, E", "ADDI R14, R0, 1",
				"E: BNE R3, R3, F", "ADDI R15, R0, 1",
				"F: STOP");
		// Unsigned 0xFFFFFFFF is not below 1, so BLTU falls through and sets R10, while signed BLT
		// jumps over R11; R13 and R15 are set by the branches that fall through.
		assertArrayEquals(new int[] {1, 0, 0, 1, 0, 1}, regs(10, 11, 12, 13, 14, 15));
	}

	@Test
	public void arithmetic() throws Exception {
		run("ADDI R3, R0, -7", "ADDI R4, R0, 2", "ADD R5, R3, R4", "SUB R6, R3, R4", "MUL R7, R3, R4",
				"MULI R8, R3, 3", "DIV R9, R3, R4", "DIVU R10, R3, R4", "STOP");
		// DIV rounds -7 / 2 toward zero to -3; DIVU divides 0xFFFFFFF9 by 2 to get 0x7FFFFFFC.
		assertArrayEquals(new int[] {-5, -9, -14, -21, -3, 0x7FFFFFFC}, regs(5, 6, 7, 8, 9, 10));
	}

	@Test
	public void highProductsOfSignedAndUnsigned() throws Exception {
		run("ADDI R3, R0, -1", "ADDI R4, R0, 2", "MULXUU R5, R3, R3", "MULXSU R6, R3, R3", "MULXSS R7, R3, R3",
				"MULXSU R8, R4, R3", "STOP");
		// Each result is the upper word of a 64-bit product: 0xFFFFFFFF squared unsigned is
		// 0xFFFFFFFE00000001, -1 times unsigned 0xFFFFFFFF has upper word -1, and 2 times
		// 0xFFFFFFFF is 0x1FFFFFFFE with upper word 1.
		assertArrayEquals(new int[] {0xFFFFFFFE, -1, 0, 1}, regs(5, 6, 7, 8));
	}

	@Test
	public void logicAndHighImmediates() throws Exception {
		run("ORHI R3, R0, 0xF0F0", "ORI R3, R3, 0xFF00", "ADDI R4, R0, 0x0FF0", "AND R5, R3, R4", "OR R6, R3, R4",
				"XOR R7, R3, R4", "NOR R8, R3, R4", "ANDI R9, R3, 0x0FF0", "XORI R10, R3, 0x0FF0",
				"ANDHI R11, R3, 0xFF00", "XORHI R12, R3, 0xFFFF", "STOP");
		// ORI does not sign-extend 0xFF00, so R3 is 0xF0F0FF00; ANDHI with 0xFF00 keeps 0xF000
		// above a cleared lower half, and XORHI with 0xFFFF flips only the upper half.
		assertArrayEquals(new int[] {0xF0F0FF00, 0x0F00, 0xF0F0FFF0, 0xF0F0F0F0, 0x0F0F000F, 0x0F00, 0xF0F0F0F0,
				0xF0000000, 0x0F0FFF00}, regs(3, 5, 6, 7, 8, 9, 10, 11, 12));
	}

	@Test
	public void shiftsAndRotates() throws Exception {
		run("ORHI R3, R0, 0x8000", "ORI R3, R3, 1", "ADDI R4, R0, 33",
				"SLLI R5, R3, 1", "SRLI R6, R3, 1", "SRAI R7, R3, 1", "ROLI R8, R3, 31",
				"SLL R9, R3, R4", "SRL R10, R3, R4", "SRA R11, R3, R4", "ROL R12, R3, R4", "STOP");
		// R3 is 0x80000001; a register shift by 33 matches the immediate shift by 1, so only the
		// low five bits of R4 count, and ROL by 33 gives 3.
		assertArrayEquals(new int[] {2, 0x40000000, 0xC0000000, 0xC0000000, 2, 0x40000000, 0xC0000000, 3},
				regs(5, 6, 7, 8, 9, 10, 11, 12));
	}

	@Test
	public void loadsAndStoresUseOffsetFromRegister() throws Exception {
		run("ADDI R3, R0, 0x1F0", "STW R3, -4(R27)", "LDW R4, -4(R27)", "STB R3, 8(R26)", "LDW R5, 8(R26)",
				"LDB R6, 8(R26)", "LDBU R7, 8(R26)", "STOP");
		// The byte written by STB comes back as 0xFFFFFFF0 through LDW and LDB but as 0xF0 through
		// LDBU.
		assertArrayEquals(new int[] {0x1F0, 0xFFFFFFF0, 0xFFFFFFF0, 0xF0}, regs(4, 5, 6, 7));
		assertTrue(np.dumpStack(0x1FFFC).startsWith("D[1ffe0]:  00000000  00000000  00000000  00000000  00000000"
				+ "  00000000  000001f0  00000000"));
	}

	@Test
	public void callsReturnToTheNextLine() throws Exception {
		run("CALL F", "ADDI R5, R0, 7", "CALLR R5", "ADDI R6, R0, 9", "JMP R6",
				"F: ADDI R2, R2, 1", "RET", "ADDI R3, R3, 1", "RET", "STOP");
		assertArrayEquals(new int[] {1, 1, 3}, regs(2, 3, 31));
		assertEquals(9, np.getPC());
	}

	@Test
	public void labelsCommentsAndCase() throws Exception {
		run("# a comment line", "", "  br Skip  # forward", "addi r2, r0, 1", "skip: jmpi END", "ADDI R3, R0, 1",
				"end:\tADDI R4, R0, 0x1f", "STOP");
		assertArrayEquals(new int[] {0, 0, 31}, regs(2, 3, 4));
		assertEquals(2, np.getInstructionAt(0).getTargetLineNumber());
		assertEquals("END", np.getInstructionAt(2).getTarget());
		assertEquals(6, np.getLinecount());
	}

	private void assertFault(String message, String... lines) {
		Exception e = assertThrows(Exception.class, () -> run(lines));
		assertTrue(e.toString(), e.toString().contains(message));
	}

	@Test
	public void assemblyFaultsAreReported() {
		assertFault("NISS: incorrect argument count of 2 in", "ADD R1, R2");
		assertFault("NISS: invalid register R32 in", "ADD R1, R2, R32");
		assertFault("NISS: offset 32 out of range in", "SLLI R1, R2, 32");
		assertFault("NISS: duplicate label TWICE", "TWICE: ADDI R1, R0, 1", "twice: STOP");
		// A label alone on a line is an instruction with an empty opcode.
		assertFault("NISS: non-existent instruction  in\n\tAlone:", "Alone:", "STOP");
		String[] tooLong = new String[1025];
		Arrays.fill(tooLong, "STOP");
		assertFault("NISS: program memory address1024 out of range", tooLong);
	}

	@Test
	public void runFaultsAreReported() {
		assertFault("NISS: branch target NOWHERE does not exist", "BEQ R0, R1, NOWHERE", "STOP");
		assertFault("NISS: cannot divide by zero", "DIV R1, R2, R0", "STOP");
		assertFault("NISS: cannot divide by zero", "DIVU R1, R2, R0", "STOP");
		// ORHI with 2 gives 0x20000, which is 131072, past the end of data memory.
		assertFault("NISS: data memory address 131072 out of bounds", "ORHI R2, R0, 2", "LDW R1, 0(R2)", "STOP");
		assertFault("NISS: data memory address -1 out of bounds", "STB R1, -1(R0)", "STOP");
	}
}
