/*
 * Swing front end for a NIOS-II simulator, built around one shared NiosP instance. The constructor
 * builds the menu bar, the log area and two tables, and stores them all in static fields;
 * createAndShowGUI then places them in three frames and creates the file chooser, so it must run
 * after the constructor. Menu clicks reach actionPerformed, which picks a branch by item text,
 * calls NiosP, appends the returned text to the log and rebuilds the table models. Edits to column
 * 0 of the program table arrive through tableChanged as breakpoint set or clear calls. The two
 * combo boxes change the start addresses used whenever the data table is rebuilt.
 */
package zalritix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;

public class InstSetSim extends JPanel implements ActionListener, TableModelListener, ItemListener {
	private final static String newline = "\n";
	/**
	 * 224 start addresses for the data memory view, 0x200 apart from 0x00000 to 0x1BE00.
	 * itemStateChanged parses the text after "0x" as hex, so "0x00A00" becomes 2560.
	 */
	private static final String [] dmViewStart =
		{"0x00000", "0x00200", "0x00400", "0x00600", "0x00800", "0x00A00", "0x00C00", "0x00E00", 
	     "0x01000", "0x01200", "0x01400", "0x01600", "0x01800", "0x01A00", "0x01C00", "0x01E00", 
		 "0x02000", "0x02200", "0x02400", "0x02600", "0x02800", "0x02A00", "0x02C00", "0x02E00",
		 "0x03000", "0x03200", "0x03400", "0x03600", "0x03800", "0x03A00", "0x03C00", "0x03E00",
		 "0x04000", "0x04200", "0x04400", "0x04600", "0x04800", "0x04A00", "0x04C00", "0x04E00",
		 "0x05000", "0x05200", "0x05400", "0x05600", "0x05800", "0x05A00", "0x05C00", "0x05E00",
		 "0x06000", "0x06200", "0x06400", "0x06600", "0x06800", "0x06A00", "0x06C00", "0x06E00",
		 "0x07000", "0x07200", "0x07400", "0x07600", "0x07800", "0x07A00", "0x07C00", "0x07E00",
		 "0x08000", "0x08200", "0x08400", "0x08600", "0x08800", "0x08A00", "0x08C00", "0x08E00",
		 "0x09000", "0x09200", "0x09400", "0x09600", "0x09800", "0x09A00", "0x09C00", "0x09E00",
		 "0x0A000", "0x0A200", "0x0A400", "0x0A600", "0x0A800", "0x0AA00", "0x0AC00", "0x0AE00",
		 "0x0B000", "0x0B200", "0x0B400", "0x0B600", "0x0B800", "0x0BA00", "0x0BC00", "0x0BE00",
		 "0x0C000", "0x0C200", "0x0C400", "0x0C600", "0x0C800", "0x0CA00", "0x0CC00", "0x0CE00",
		 "0x0D000", "0x0D200", "0x0D400", "0x0D600", "0x0D800", "0x0DA00", "0x0DC00", "0x0DE00",
		 "0x0E000", "0x0E200", "0x0E400", "0x0E600", "0x0E800", "0x0EA00", "0x0EC00", "0x0EE00",
		 "0x0F000", "0x0F200", "0x0F400", "0x0F600", "0x0F800", "0x0FA00", "0x0FC00", "0x0FE00",
		 "0x10000", "0x10200", "0x10400", "0x10600", "0x10800", "0x10A00", "0x10C00", "0x10E00",
		 "0x11000", "0x11200", "0x11400", "0x11600", "0x11800", "0x11A00", "0x11C00", "0x11E00",
		 "0x12000", "0x12200", "0x12400", "0x12600", "0x12800", "0x12A00", "0x12C00", "0x12E00",
		 "0x13000", "0x13200", "0x13400", "0x13600", "0x13800", "0x13A00", "0x13C00", "0x13E00",
		 "0x14000", "0x14200", "0x14400", "0x14600", "0x14800", "0x14A00", "0x14C00", "0x14E00",
		 "0x15000", "0x15200", "0x15400", "0x15600", "0x15800", "0x15A00", "0x15C00", "0x15E00",
		 "0x16000", "0x16200", "0x16400", "0x16600", "0x16800", "0x16A00", "0x16C00", "0x16E00",
		 "0x17000", "0x17200", "0x17400", "0x17600", "0x17800", "0x17A00", "0x17C00", "0x17E00",
		 "0x18000", "0x18200", "0x18400", "0x18600", "0x18800", "0x18A00", "0x18C00", "0x18E00",
		 "0x19000", "0x19200", "0x19400", "0x19600", "0x19800", "0x19A00", "0x19C00", "0x19E00",
		 "0x1A000", "0x1A200", "0x1A400", "0x1A600", "0x1A800", "0x1AA00", "0x1AC00", "0x1AE00",
		 "0x1B000", "0x1B200", "0x1B400", "0x1B600", "0x1B800", "0x1BA00", "0x1BC00", "0x1BE00"};
	/**
	 * 32 start addresses for the stack view, falling by 0x200 from 0x1FFFC. They are parsed the
	 * same way, so "0x1FDFC" becomes 131068 - 512 = 130556.
	 */
	private static final String [] stViewStart =
		{"0x1FFFC", "0x1FDFC", "0x1FBFC", "0x1F9FC", "0x1F7FC", "0x1F5FC", "0x1F3FC", "0x1F1FC",
		 "0x1EFFC", "0x1EDFC", "0x1EBFC", "0x1E9FC", "0x1E7FC", "0x1E5FC", "0x1E3FC", "0x1E1FC",
		 "0x1DFFC", "0x1DDFC", "0x1DBFC", "0x1D9FC", "0x1D7FC", "0x1D5FC", "0x1D3FC", "0x1D1FC",
		 "0x1CFFC", "0x1CDFC", "0x1CBFC", "0x1C9FC", "0x1C7FC", "0x1C5FC", "0x1C3FC", "0x1C1FC"};
	/**
	 * Passed only to the Run command; Step always passes true. The two Debug Mode menu items
	 * toggle it.
	 */
	protected static boolean DEBUG = false;
	/**
	 * Every menu item joins this group, so the item just clicked would stay marked until
	 * actionPerformed clears the group at its end.
	 */
	protected static ButtonGroup bGroup;
	protected static JMenuBar bar;
	protected static JMenu fileMenu;
	protected static JMenu runMenu;
	protected static JMenu breakpointMenu;
	protected static JMenu viewMenu;
	protected static JMenu resetMenu;
	/**
	 * Stays null until createAndShowGUI creates it, so the Load items work only after the windows
	 * are built.
	 */
	protected static JFileChooser fc;
	protected static JTextArea log;
	protected static ProgMemTableModel pmTableModel;
	protected static DataMemTableModel dmTableModel;
	protected static JTable pmTable;
	protected static JTable dmTable;
	protected static JScrollPane logScrollPane;
	protected static JScrollPane pmScrollPane;
	protected static JScrollPane dmScrollPane;
	protected static JComboBox cbDM;
	protected static JComboBox cbST;
	/**
	 * The defaults match the first entry of each combo box: 0x00000 for data memory and 0x1FFFC
	 * for the stack.
	 */
	protected static int dmDisplayStartLocation = 0;
	protected static int stDisplayStartLocation = 0x1FFFC;
	private static NiosP np = new NiosP();

    /**
     * Each menu item's label is also the key that actionPerformed compares against, so renaming an
     * item means changing the matching string there too.
     */
    public InstSetSim() {
        super(new BorderLayout());
        
        bar = new JMenuBar();
        
        fileMenu = new JMenu("File");
        runMenu = new JMenu("Execute");
        viewMenu = new JMenu("View");
        resetMenu = new JMenu("Reset Memory");
        bGroup = new ButtonGroup();
        
        // All items are radio menu items in one group, and this panel is registered as the action
        // listener of each.
        JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem("Load Program");
        bGroup.add(menuItem);
        fileMenu.add(menuItem);
        menuItem.addActionListener(this);
        
        menuItem = new JRadioButtonMenuItem("Load Data");
        bGroup.add(menuItem);
        fileMenu.add(menuItem);
        menuItem.addActionListener(this);
        
        menuItem = new JRadioButtonMenuItem("Quit");
        menuItem.setMnemonic(KeyEvent.VK_Q);
        // Alt+Q quits; Step and Run below get Alt+S and Alt+R in the same way.
        menuItem.setAccelerator(
        	    KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.ALT_MASK));
        bGroup.add(menuItem);
        fileMenu.add(menuItem);
        menuItem.addActionListener(this);
        
        bar.add(fileMenu);
        
        menuItem = new JRadioButtonMenuItem("Step");
        menuItem.setMnemonic(KeyEvent.VK_S);
        menuItem.setAccelerator(
        	    KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.ALT_MASK));
        bGroup.add(menuItem);
        runMenu.add(menuItem);
        menuItem.addActionListener(this);
        
        menuItem = new JRadioButtonMenuItem("Run");
        menuItem.setMnemonic(KeyEvent.VK_R);
        menuItem.setAccelerator(
        	    KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.ALT_MASK));
        bGroup.add(menuItem);
        runMenu.add(menuItem);
        menuItem.addActionListener(this);
        
        runMenu.addSeparator();
        
        menuItem = new JRadioButtonMenuItem("Set Debug Mode");
        bGroup.add(menuItem);
        runMenu.add(menuItem);
        menuItem.addActionListener(this);
        
        menuItem = new JRadioButtonMenuItem("Reset Debug Mode");
        bGroup.add(menuItem);
        runMenu.add(menuItem);
        menuItem.addActionListener(this);
        
        menuItem = new JRadioButtonMenuItem("Reset PC");
        bGroup.add(menuItem);
        runMenu.add(menuItem);
        menuItem.addActionListener(this);
        
        bar.add(runMenu);
                
        menuItem = new JRadioButtonMenuItem("Display Program Memory");
        bGroup.add(menuItem);
        viewMenu.add(menuItem);
        menuItem.addActionListener(this);
        
        menuItem = new JRadioButtonMenuItem("Display Registers and Data Memory");
        bGroup.add(menuItem);
        viewMenu.add(menuItem);
        menuItem.addActionListener(this);
        
        // Both combo boxes report to itemStateChanged, which tells them apart by comparing the
        // event source with cbDM.
        cbDM = new JComboBox(dmViewStart);
        cbDM.addItemListener(this);
        cbST = new JComboBox(stViewStart);
        cbST.addItemListener(this);
        
        bar.add(viewMenu);
           
        menuItem = new JRadioButtonMenuItem("Clear Program Memory");
        bGroup.add(menuItem);
        resetMenu.add(menuItem);
        menuItem.addActionListener(this);
        
        menuItem = new JRadioButtonMenuItem("Reset Registers");
        bGroup.add(menuItem);
        resetMenu.add(menuItem);
        menuItem.addActionListener(this);

        menuItem = new JRadioButtonMenuItem("Clear Data Memory and Stack");
        bGroup.add(menuItem);
        resetMenu.add(menuItem);
        menuItem.addActionListener(this);
        
        bar.add(resetMenu);
        // A combo box's list inside a menu closes that menu as it opens, so both sit on the bar.
        bar.add(new JLabel("Data Memory Display starts at"));
        bar.add(cbDM);
        bar.add(new JLabel("Stack Display starts at"));
        bar.add(cbST);
        
        // The log is read-only for the user; every handler appends to it and then scrolls it to
        // its end.
        log = new JTextArea(60, 120);        
        log.setFont(new Font("Consolas", Font.PLAIN, 12));
        log.setMargin(new Insets(5,5,5,5));        
        log.setEditable(false);
        logScrollPane = new JScrollPane(log);  
        
        // Setup pm table
        pmTableModel = new ProgMemTableModel();
        // Swing reuses one renderer component for many cells, so the non-PC branch must restore
        // the default colours, or the blue would stay on other rows. Rows are added one per
        // instruction index, so the highlighted row is the one whose index equals getPC().
        pmTable = new JTable(pmTableModel) {
        	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        		Component c = super.prepareRenderer(renderer, row, column);

        		//  Highlight the row at the program counter
        		if (row == np.getPC()) {
        			c.setBackground(Color.blue);
        			c.setForeground(Color.white);
        		} else {
        			c.setBackground(getBackground());
        			c.setForeground(getForeground());
        		}

        		return c;
        	}
        };
		// Selection is turned off so that the only highlight is the program counter row.
		pmTable.setColumnSelectionAllowed(false);
		pmTable.setRowSelectionAllowed(false);
        pmTable.setPreferredScrollableViewportSize(new Dimension(800, 400));
        pmTable.setFillsViewportHeight(true);
        pmTable.setGridColor(Color.gray);
        pmTable.setShowGrid(false);
        pmTable.setShowHorizontalLines(true);
        pmTable.setShowVerticalLines(true);
        // Model events go to tableChanged, which turns edits in column 0 into breakpoint changes.
        pmTable.getModel().addTableModelListener(this);
        pmScrollPane = new JScrollPane(pmTable);
        
        // Setup register file and data memory table
        dmTableModel = new DataMemTableModel();
        // The register and data memory table uses the default renderer; its rows are filled in
        // three blocks by the refresh sequence in the handlers.
        dmTable = new JTable(dmTableModel);
        dmTable.setFont(new Font("Consolas", Font.PLAIN, 12));
		dmTable.setColumnSelectionAllowed(false);
		dmTable.setRowSelectionAllowed(false);
        dmTable.setPreferredScrollableViewportSize(new Dimension(800, 642));
        dmTable.setFillsViewportHeight(true);
        dmTable.setGridColor(Color.gray);
        dmTable.setShowGrid(false);
        dmTable.setShowHorizontalLines(true);
        dmTable.setShowVerticalLines(true);
        dmScrollPane = new JScrollPane(dmTable);
    }

	/**
	 * Swing sends one item event for the entry that was deselected and one for the entry that was
	 * selected; both read the current selection, so the log line and the table rebuild can happen
	 * twice for one change.
	 */
	public void itemStateChanged(ItemEvent e) {
		JComboBox cb = (JComboBox)e.getSource();
		String startLoc = (String)cb.getSelectedItem();
		
		// Only two combo boxes are registered, so any source other than cbDM is treated as cbST.
		if (cb == cbDM) {
			log.append(new StringBuilder("\n> Set Data Memory Display Start Location to ").append(startLoc).append("\n").toString());
			// Strips the "0x" prefix and parses the rest as hex; for example "0x02000" becomes
			// 8192.
			dmDisplayStartLocation = Integer.parseInt(startLoc.substring(2), 16);			
		} else {
			log.append(new StringBuilder("\n> Set Stack Display Start Location to ").append(startLoc).append("\n").toString());
			stDisplayStartLocation = Integer.parseInt(startLoc.substring(2), 16);
		}
        // Rebuilds the data table in a fixed order: register file first, then data memory from the
        // chosen start, then the stack from its start. Every other refresh in this class uses the
        // same order.
        dmTableModel.clearData();
        dmTableModel.addData(np.getRegFileAsVector());
        dmTableModel.addData(np.getDataMemAsVector(dmDisplayStartLocation));
        dmTableModel.addData(np.getStackAsVector(stDisplayStartLocation));
	}
    
    /**
     * Only edits to column 0 count. Events for other columns, and events covering all columns
     * (reported as column -1), return at once.
     */
    public void tableChanged(TableModelEvent e) {
    	int row = e.getFirstRow();
    	int column = e.getColumn();
    	if (column != 0) return;
    	ProgMemTableModel model = (ProgMemTableModel)e.getSource();
    	try {
    		// Unboxes the cell value, so column 0 must hold a Boolean. The row index is used
    		// directly as the breakpoint position and is logged as the line number.
    		boolean b = (boolean) model.getValueAt(row, column);
    		if (b == true) {
    			np.addBreakpoint(row);    				
    			log.append(new StringBuilder("\n> Set Breakpoint @ Line ").append(row).append("\n").toString());			
    		} else if (b == false) {
    			np.clearBreakpoint(row); 
    			log.append(new StringBuilder("\n> Clear Breakpoint @ Line ").append(row).append("\n").toString());			
    		}
    	} catch (ProgramMemoryOutOfRangeException ex) {
    		log.append(new StringBuilder(ex.toString()).append("\n").toString());			
    	}
    }
    
    /**
     * The branch is chosen by the clicked item's text. After any branch, the group selection is
     * cleared, the program table is repainted and the log is scrolled to its end.
     */
    public void actionPerformed(ActionEvent e) {
    	JMenuItem source = (JMenuItem)(e.getSource());
    	if (source.getText().equals("Load Program")) {
            // Relies on fc having been created by createAndShowGUI.
            int returnVal = fc.showOpenDialog(InstSetSim.this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
                log.append(new StringBuilder("\n> Load Program ").append(file.getName()).append("\n").toString());			
        		try {
					// If loadProg throws, the program table keeps its earlier rows, because
					// clearData runs only after a load succeeds. On success, one table row and one
					// log line are added for each index from 0 to getLinecount() - 1.
					log.append(np.loadProg(file.getPath()));
					log.append("\n> Display Program Memory\n");	
			        pmTableModel.clearData();
			        for (int i = 0; i < np.getLinecount(); i++) {
			        	log.append(np.getInstructionAt(i) + "\n");	
			        	pmTableModel.addData(np.getInstructionAsVectorAt(i));
			        }
				} catch (IOException ex) {
					log.append(new StringBuilder("  Cannot open source file ").append(file.getName()).append("\n").toString());			
				} catch (DuplicateLabelException ex) {
					log.append(new StringBuilder(ex.toString()).append("\n").toString());			
				} catch (ProgramMemoryOutOfRangeException ex) {
					log.append(new StringBuilder(ex.toString()).append("\n").toString());			
				} catch (IllegalOpcodeException ex) {
					log.append(new StringBuilder(ex.toString()).append("\n").toString());			
				} catch (IncorrectArgumentCountException ex) {
					log.append(new StringBuilder(ex.toString()).append("\n").toString());			
				} catch (InvaidRegisterException ex) {
					log.append(new StringBuilder(ex.toString()).append("\n").toString());			
				} catch (OffsetOutOfRangeException ex) {
					log.append(new StringBuilder(ex.toString()).append("\n").toString());							
				} catch (NumberFormatException ex) {
					log.append(new StringBuilder(ex.toString()).append("\n").toString());
				}
            } else {
                log.append("\n> Open command cancelled by user.\n");
            }    		
    	} else if (source.getText().equals("Load Data")) {
            int returnVal = fc.showOpenDialog(InstSetSim.this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
        		try {   
        			// Clears the simulator output before loading new data, then rebuilds the data
        			// table from the loaded values.
        			np.resetOutput();
    				log.append(new StringBuilder("\n> Load Data ").append(file.getName()).append("\n").toString());			
    				log.append(np.loadData(file.getPath()));
    		        dmTableModel.clearData();
			        dmTableModel.addData(np.getRegFileAsVector());
			        dmTableModel.addData(np.getDataMemAsVector(dmDisplayStartLocation));
			        dmTableModel.addData(np.getStackAsVector(stDisplayStartLocation));
        		} catch (IOException ex) {
        			log.append(new StringBuilder("  Cannot open source file ").append(file.getName()).append("\n").toString());			
        		} catch (NumberFormatException ex) {
        			log.append(new StringBuilder(ex.toString()).append("\n").toString());
        		}
            } else {
                log.append("\n> Open command cancelled by user.\n");
            }    		
    	} else if (source.getText().equals("Step")) {
    		try {
    			log.append("\n> Step\n");			
				// Always steps with true, whatever DEBUG is set to. The simulator output is
				// appended after the step's own text.
				log.append(np.step(true));
				log.append(new StringBuilder("\n").append(np.getOutput()).toString());
		        dmTableModel.clearData();
		        dmTableModel.addData(np.getRegFileAsVector());
		        dmTableModel.addData(np.getDataMemAsVector(dmDisplayStartLocation));
		        dmTableModel.addData(np.getStackAsVector(stDisplayStartLocation));
			} catch (IllegalArgumentException ex) {
				log.append(new StringBuilder(ex.toString()).append("\n").toString());							
			} catch (ArrayIndexOutOfBoundsException ex) {
				log.append(new StringBuilder(ex.toString()).append("\n").toString());				
			} catch (NonExistentTargetException ex) {
				log.append(new StringBuilder(ex.toString()).append("\n").toString());								
			}
    	} else if (source.getText().equals("Run")) {
    		try {
    			log.append("\n> Run\n");			
				// Run uses the DEBUG flag set through the Execute menu.
				log.append(np.run(DEBUG));
				log.append(new StringBuilder("\n").append(np.getOutput()).toString());
		        dmTableModel.clearData();
		        dmTableModel.addData(np.getRegFileAsVector());
		        dmTableModel.addData(np.getDataMemAsVector(dmDisplayStartLocation));
		        dmTableModel.addData(np.getStackAsVector(stDisplayStartLocation));
			} catch (IllegalArgumentException ex) {
				log.append(new StringBuilder(ex.toString()).append("\n").toString());							
			} catch (ArrayIndexOutOfBoundsException ex) {
				log.append(new StringBuilder(ex.toString()).append("\n").toString());				
			} catch (NonExistentTargetException ex) {
				log.append(new StringBuilder(ex.toString()).append("\n").toString());				
			}
    	} else if (source.getText().equals("Set Debug Mode")) {		
    		DEBUG = true;
    	} else if (source.getText().equals("Reset Debug Mode")) {		
    		DEBUG = false;
    	} else if (source.getText().equals("Reset PC")) {		
    		log.append("\n> Reset PC\n");			
    		// The program table is not rebuilt here; the repaint at the end moves the highlight to
    		// the new PC row.
    		np.resetPC();
    	} else if (source.getText().equals("Clear Program Memory")) {		
    		log.append("\n> Clear Program Memory\n");			
    		// Clears program memory, the program table and the stored output; data memory and
    		// registers are left unchanged.
    		np.resetProgMem();
    		pmTableModel.clearData();
    		np.resetOutput();
    	} else if (source.getText().equals("Reset Registers")) {		
    		log.append("\n> Reset Registers\n");			
    		// Resets the register file and rebuilds the data table so it shows the new values.
    		np.resetRegFile();
		    dmTableModel.clearData();
		    dmTableModel.addData(np.getRegFileAsVector());
		    dmTableModel.addData(np.getDataMemAsVector(dmDisplayStartLocation));
		    dmTableModel.addData(np.getStackAsVector(stDisplayStartLocation));
    	} else if (source.getText().equals("Clear Data Memory and Stack")) {		
    		log.append("\n> Clear Data Memory and Stack\n");			
    		// Resets data memory (the Stack view reads from this same memory) and rebuilds the
    		// data table.
    		np.resetDataMem();
		    dmTableModel.clearData();
		    dmTableModel.addData(np.getRegFileAsVector());
		    dmTableModel.addData(np.getDataMemAsVector(dmDisplayStartLocation));
		    dmTableModel.addData(np.getStackAsVector(stDisplayStartLocation));
    	} else if (source.getText().equals("Display Program Memory")) {		
    		log.append("\n> Display Program Memory\n");			
	        // Uses the same rebuild loop as after a successful program load.
	        pmTableModel.clearData();
	        for (int i = 0; i < np.getLinecount(); i++) {
	        	log.append(np.getInstructionAt(i) + "\n");	
	        	pmTableModel.addData(np.getInstructionAsVectorAt(i));
	        }
		} else if (source.getText().equals("Display Registers and Data Memory")) {		
    		// Writes the registers, data memory and stack to the log as text, using the same start
    		// addresses, and also rebuilds the table.
    		log.append("\n> Display Registers\n");			
    		log.append(np.dumpRegFile());
    		log.append("\n> Display Data Memory\n");			
    		log.append(np.dumpDataMem(dmDisplayStartLocation));
    		log.append("\n> Display Stack\n");			
    		log.append(np.dumpStack(stDisplayStartLocation));
		    dmTableModel.clearData();
		    dmTableModel.addData(np.getRegFileAsVector());
		    dmTableModel.addData(np.getDataMemAsVector(dmDisplayStartLocation));
		    dmTableModel.addData(np.getStackAsVector(stDisplayStartLocation));
		} else if (source.getText().equals("Quit")) {
    		System.exit(0);
    	}
    	// Without this, the clicked radio item would stay marked until another item was chosen.
    	bGroup.clearSelection();
    	// Redraws the program table so its highlight follows the program counter.
    	pmTable.repaint();
        // Moving the caret to the end of the document scrolls the log to the newest text.
        log.setCaretPosition(log.getDocument().getLength());
    }   
    
	/**
	 * The constructor has to run first, because it assigns the static bar and scroll panes that
	 * are read just below.
	 */
	private static void createAndShowGUI() {
	//Create and set up the window.
	JFrame mainFrame = new JFrame("NIOS-II Instruction Set Simulator (V0.41 - Updated April 22, 2013)");
	mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	//Add content to the window.
	mainFrame.add(new InstSetSim());
	mainFrame.setJMenuBar(bar);
	mainFrame.add(InstSetSim.logScrollPane, BorderLayout.CENTER);
	//Display the window.
	mainFrame.pack();
	mainFrame.setVisible(true);
	log.append("Copyright (c) Jane Doe, Example Institute. All rights reserved.\n");
	// Created only after the constructor has run, so both Load actions depend on this line.
	fc = new JFileChooser();
	JFrame pmFrame = new JFrame("NIOS-II Program Memory");
	// All three frames use EXIT_ON_CLOSE, so closing any one window ends the program.
	pmFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	pmFrame.add(InstSetSim.pmScrollPane, BorderLayout.CENTER);
	//Display the window.
	pmFrame.pack();
	pmFrame.setVisible(true);
	// Both table frames are centred on the main frame, so they open at the same spot, with the
	// data frame on top.
	pmFrame.setLocationRelativeTo(mainFrame);
	JFrame dmFrame = new JFrame("NIOS-II Data Memory and Register File");
	dmFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	dmFrame.add(InstSetSim.dmScrollPane, BorderLayout.CENTER);
	//Display the window.
	dmFrame.pack();
	dmFrame.setVisible(true);
	dmFrame.setLocationRelativeTo(mainFrame);
	}
   
    /**
     * Builds and shows the whole interface on the Swing event dispatch thread by passing
     * createAndShowGUI to invokeLater.
     */
    public static void main(String[] args) {
        //Schedule a job for the event dispatching thread:
        //creating and showing this application's GUI.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
            }
        });
    }   
}
