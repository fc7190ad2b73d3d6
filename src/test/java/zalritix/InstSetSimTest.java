/*
 * Drives the simulator window end to end: each test calls actionPerformed with a menu item's
 * event, answers the file chooser with a subclass that approves at once, then reads the text log,
 * the Program Memory model and its renderer, and the cells of the Data Memory window. The members
 * of InstSetSim the tests use are static, so they persist across the new instance each test makes,
 * and setUp puts them back in a known state before anything runs. Most checks look only at log
 * text after the latest command header.
 */
package zalritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.Before;
import org.junit.Test;

/**
 * Drives a real InstSetSim through its menu commands, its Program Memory check boxes and its two
 * view combo boxes, headless. Only the file dialog's answer comes from the test.
 */
public class InstSetSimTest {
	private static final String[] PROGRAM = {"# prints 6 * 7", "        ADDI R2, R0, 6", "Times:  MULI R2, R2, 7",
			"        PUTINT R2", "        BR Done", "Done:   STOP"};

	private InstSetSim sim;

	@Before
	public void setUp() {
		sim = new InstSetSim();
		// The view start locations are static and other tests move them; 0x1FFFC is the stack
		// address the register dump shows for R27 and R28.
		InstSetSim.dmDisplayStartLocation = 0;
		InstSetSim.stDisplayStartLocation = 0x1FFFC;
		// Each clear command writes its own header to the log, so the log is emptied only after
		// all four have run, leaving endsWith checks to see just the test's output.
		click("Clear Program Memory");
		click("Reset Registers");
		click("Clear Data Memory and Stack");
		click("Reset Debug Mode");
		InstSetSim.log.setText("");
	}

	/** Runs the command of the menu item with this label, as a click on it does. */
	private void click(String label) {
		// getMenu gives null for a bar component that is not a JMenu and getItem gives null for a
		// separator, hence both checks; the first item with this label wins.
		for (int m = 0; m < InstSetSim.bar.getMenuCount(); m++) {
			JMenu menu = InstSetSim.bar.getMenu(m);
			for (int i = 0; menu != null && i < menu.getItemCount(); i++) {
				JMenuItem item = menu.getItem(i);
				if (item != null && item.getText().equals(label)) {
					sim.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, label));
					return;
				}
			}
		}
		// A renamed menu item fails the test here instead of silently doing nothing.
		throw new AssertionError("no menu item " + label);
	}

	/**
	 * Answers the file dialog with the named file in the temporary folder, not the working one,
	 * written with these lines unless null.
	 */
	private void load(String command, String name, String... lines) throws IOException {
		Path file = Paths.get(System.getProperty("java.io.tmpdir"), name);
		// Null lines leave the file unwritten, which is how the missing-file case is made.
		if (lines != null)
			Files.write(file, Arrays.asList(lines));
		// Overriding showOpenDialog to return APPROVE_OPTION lets the command read getSelectedFile
		// without any dialog being shown.
		InstSetSim.fc = new JFileChooser() {
			@Override
			public int showOpenDialog(Component parent) {
				return APPROVE_OPTION;
			}
		};
		InstSetSim.fc.setSelectedFile(file.toFile());
		try {
			click(command);
		} finally {
			// The file is removed even when the command throws, so a later test never reads a
			// stale one.
			Files.deleteIfExists(file);
		}
	}

	private static String log() {
		return InstSetSim.log.getText();
	}

	private static String afterLast(String command) {
		// If the command never reached the log, lastIndexOf gives -1 and substring throws, failing
		// the test.
		return log().substring(log().lastIndexOf(command));
	}

	/** A cell of the Data Memory and Register File window; row 1 holds R0-R7, row 5 the PC. */
	private static String dm(int row, int column) {
		return ((String) InstSetSim.dmTableModel.getValueAt(row, column)).trim();
	}

	private static boolean highlighted(int row) {
		// Row 1 turns blue after one Step and row 0 after Reset PC, so a blue background marks the
		// line at the PC.
		Component c = InstSetSim.pmTable.prepareRenderer(InstSetSim.pmTable.getCellRenderer(row, 1), row, 1);
		return c.getBackground().equals(Color.blue);
	}

	@Test
	public void loadProgramListsTheProgramAndFillsProgramMemory() throws IOException {
		load("Load Program", "niss-job.s", PROGRAM);
		// Labels are stored in upper case and each listed line takes the form label, tab, opcode,
		// tab, operands.
		assertTrue(log().contains("> Load Program niss-job.s\n\tADDI\tR2, R0, 6\nTIMES:\tMULI\tR2, R2, 7\n"));
		assertTrue(log().contains("> Display Program Memory\nF [000]"));
		assertEquals(5, InstSetSim.pmTableModel.getRowCount());
		// Row layout: breakpoint, line, label, opcode, RA, RB, RC, offset and branch target, with
		// an empty target for a non-branch.
		assertEquals(Arrays.asList(false, 1, "TIMES", "MULI", 2, 2, 0, 7, ""),
				InstSetSim.pmTableModel.getDataVector().get(1));
		assertEquals("DONE", InstSetSim.pmTableModel.getValueAt(3, 8));

		click("Clear Program Memory");
		load("Load Program", "niss-bad.s", "ADDI R2, R0, 6", "FOO R1, R2, R3");
		assertTrue(log().contains("NISS: non-existent instruction FOO in"));
		// The reported input is SIX, so the source is upper-cased before numbers are parsed, and
		// the parse failure is the last text logged.
		load("Load Program", "niss-bad.s", "ADDI R2, R0, six");
		assertTrue(log().endsWith("java.lang.NumberFormatException: For input string: \"SIX\"\n"));
	}

	@Test
	public void loadProgramOfAMissingFileIsLogged() throws IOException {
		load("Load Program", "niss-missing.s", (String[]) null);
		assertTrue(log().endsWith("Cannot open source file niss-missing.s\n"));
		assertEquals(0, InstSetSim.pmTableModel.getRowCount());
	}

	@Test
	public void loadDataStoresTheWordsFromTheHeapBase() throws IOException {
		// Moving the data view to 0x1B000 puts the heap base, where Load Data writes, on row 7.
		InstSetSim.dmDisplayStartLocation = 0x1B000;
		load("Load Data", "niss-job.dat", "7", "-2");
		assertTrue(log().endsWith("> Load Data niss-job.dat\n7\n-2\n"));
		assertEquals("D[1b000]", dm(7, 0));
		assertEquals("00000007", dm(7, 1));
		// -2 is stored as a 32-bit two's complement word, shown in hex.
		assertEquals("fffffffe", dm(7, 2));
		// A blank line in a data file is parsed as a number too and fails on the empty string.
		load("Load Data", "niss-bad.dat", "3", "");
		assertTrue(log().endsWith("> Load Data niss-bad.dat\njava.lang.NumberFormatException: For input string: \"\"\n"));
	}

	@Test
	public void stepExecutesOneInstruction() throws IOException {
		load("Load Program", "niss-job.s", PROGRAM);
		click("Step");
		assertTrue(afterLast("> Step").matches("> Step\nF \\[000\\][^\n]*ADDI[^\n]*\n"));
		// Column 3 of row 1 is R2, as column 1 holds R0.
		assertEquals("00000006", dm(1, 3));
		assertEquals("00000001", dm(5, 1));
		assertTrue(highlighted(1));
		assertFalse(highlighted(0));
	}

	@Test
	public void runGoesToStopAndPrintsTheOutput() throws IOException {
		load("Load Program", "niss-job.s", PROGRAM);
		click("Run");
		// Run stops on STOP without moving past it, so the PC reads 4, and the program's output 42
		// follows two blank lines.
		assertTrue(log().endsWith("> Run\n\n\n42"));
		assertEquals("00000004", dm(5, 1));
	}

	@Test
	public void debugModeTracesRun() throws IOException {
		load("Load Program", "niss-job.s", PROGRAM);
		click("Set Debug Mode");
		click("Run");
		assertTrue(afterLast("> Run").contains("MULI"));
		click("Reset PC");
		click("Reset Debug Mode");
		click("Run");
		// With debug mode off no instruction lines appear; the text after the last Run header is
		// expected to be exactly 4242.
		assertEquals("> Run\n\n\n4242", afterLast("> Run"));
	}

	@Test
	public void resetPCGoesBackToLineZero() throws IOException {
		load("Load Program", "niss-job.s", PROGRAM);
		click("Step");
		click("Step");
		click("Reset PC");
		assertTrue(log().endsWith("> Reset PC\n"));
		assertTrue(highlighted(0));
		click("Step");
		assertEquals("00000001", dm(5, 1));
		assertEquals("00000006", dm(1, 3));
	}

	@Test
	public void runStopsBeforeATickedLine() throws IOException {
		load("Load Program", "niss-job.s", PROGRAM);
		// Setting the check box through the model reaches the simulator's listener, which logs the
		// new breakpoint.
		InstSetSim.pmTableModel.setValueAt(true, 2, 0);
		assertTrue(log().endsWith("> Set Breakpoint @ Line 2\n"));
		click("Run");
		assertEquals("00000002", dm(5, 1));
		assertTrue(log().endsWith("> Run\n\n\n"));
		// A second Run starts on the ticked line without halting there again and goes on to STOP.
		click("Run");
		assertTrue(log().endsWith("> Run\n\n\n42"));

		InstSetSim.pmTableModel.setValueAt(false, 2, 0);
		assertTrue(log().endsWith("> Clear Breakpoint @ Line 2\n"));
		click("Reset PC");
		click("Run");
		assertEquals("00000004", dm(5, 1));
	}

	@Test
	public void displayProgramMemoryRebuildsTheRows() throws IOException {
		load("Load Program", "niss-job.s", PROGRAM);
		InstSetSim.pmTableModel.setValueAt(true, 1, 0);
		InstSetSim.pmTableModel.clearData();
		click("Display Program Memory");
		assertTrue(afterLast("> Display Program Memory").startsWith("> Display Program Memory\nF [000]"));
		assertTrue(log().contains("\nT [001]"));
		assertEquals(5, InstSetSim.pmTableModel.getRowCount());
		assertEquals(true, InstSetSim.pmTableModel.getValueAt(1, 0));
	}

	@Test
	public void displayRegistersAndDataMemoryDumpsAllThree() throws IOException {
		load("Load Data", "niss-job.dat", "5");
		click("Display Registers and Data Memory");
		String dump = afterLast("> Display Registers");
		// In order R24 to R28: R26 holds the heap base 0x1B000, and R27 and R28 both hold 0x1FFFC.
		assertTrue(dump.contains("R24-R31:  00000000  00000000  0001b000  0001fffc  0001fffc"));
		assertTrue(dump.contains("> Display Data Memory\nD[0000]:  00000000"));
		// The stack dump rows hold eight words, so 0x1FFFC falls in the row starting at 0x1FFE0 as
		// its last word.
		assertTrue(dump.contains("> Display Stack\nD[1ffe0]:"));
		assertEquals("0001b000", dm(4, 3));
	}

	@Test
	public void viewStartsMoveTheDataAndStackRows() {
		InstSetSim.cbDM.setSelectedItem("0x1B200");
		assertTrue(log().endsWith("> Set Data Memory Display Start Location to 0x1B200\n"));
		assertEquals("D[1b200]", dm(7, 0));
		InstSetSim.cbST.setSelectedItem("0x1C1FC");
		assertTrue(log().endsWith("> Set Stack Display Start Location to 0x1C1FC\n"));
		// 0x1C1FC rounds down to the row at 0x1C1E0 and the next row shows 0x1C1C0, lower
		// addresses further down.
		assertEquals("D[1c1e0]", dm(24, 0));
		assertEquals("D[1c1c0]", dm(25, 0));
	}

	@Test
	public void resetMemoryCommandsClearTheirPart() throws IOException {
		load("Load Program", "niss-job.s", PROGRAM);
		load("Load Data", "niss-job.dat", "9");
		click("Step");
		click("Clear Program Memory");
		assertEquals(0, InstSetSim.pmTableModel.getRowCount());
		click("Reset Registers");
		// Reset Registers zeroes R2 but puts R26 back to the heap base rather than zero.
		assertEquals("00000000", dm(1, 3));
		assertEquals("0001b000", dm(4, 3));
		InstSetSim.cbDM.setSelectedItem("0x1B000");
		// The data word loaded earlier survives Clear Program Memory and Reset Registers until its
		// own clear command.
		assertEquals("00000009", dm(7, 1));
		click("Clear Data Memory and Stack");
		assertTrue(log().endsWith("> Clear Data Memory and Stack\n"));
		assertEquals("00000000", dm(7, 1));
	}
}
