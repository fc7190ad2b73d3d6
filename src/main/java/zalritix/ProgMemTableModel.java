package zalritix;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * Rows of the "NIOS-II Program Memory" window, one per program line, in the column order of
 * NiosP.getInstructionAsVectorAt. Only the breakpoint check box in column 0 can be edited; each
 * edit reaches the table's listeners as a change in column 0.
 */
public class ProgMemTableModel extends DefaultTableModel {

	ProgMemTableModel() {
		super(new Object[] {"Break", "Line", "Label", "Opcode", "RA", "RB", "RC", "Offset", "Target"}, 0);
	}

	public void clearData() {
		setRowCount(0);
	}

	public void addData(Vector<Object> row) {
		addRow(row);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return column == 0 ? Boolean.class : Object.class;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return column == 0;
	}
}
