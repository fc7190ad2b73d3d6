package zalritix;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * Read-only rows of the "NIOS-II Data Memory and Register File" window: a name cell and up to
 * eight words a row. A shorter row shows blanks in its missing cells.
 */
public class DataMemTableModel extends DefaultTableModel {

	DataMemTableModel() {
		super(0, 9);
	}

	public void clearData() {
		setRowCount(0);
	}

	public void addData(Vector<Vector<String>> rows) {
		for (Vector<String> row : rows)
			addRow(row);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}
}
