/*
 * Simulates a 32-register machine: it loads a text assembly program into an array of instruction
 * objects, loads integer data into a word array, and executes the program one instruction at a
 * time. loadProg splits each source line into upper-cased fields and appends them with
 * addInstruction, recording labels in labelList. step decodes the instruction at PC and updates
 * registers, data memory, the PC and the text output. run repeats step until a halt instruction or
 * a breakpoint. All machine state is held in static fields, so every NiosP instance shares one
 * machine and constructing a new one resets it; the remaining methods format that state as tables
 * or text dumps.
 */
package zalritix;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class NiosP {
    /**
     * Also bounds linecount: addInstruction rejects a line once linecount reaches this value.
     */
    private static final int PROGMEMSIZE = 1024;            //* program memory size in lines
    /**
     * dataMem holds DATAMEMSIZE/4 = 32768 ints, and every load or store checks its byte address
     * against this size.
     */
    private static final int DATAMEMSIZE = 128*1024;        //* data memory size in bytes
    /**
     * Byte address 110592 (0x1B000): the first word written by loadData, and the initial value of
     * register 26 set in resetRegFile.
     */
    private static final int HEAPBASELINE = 432*256;
    /**
     * getFields cuts a token at whichever of these characters appears first, so the iteration
     * order of the set does not matter.
     */
    private static Set<String> delimiter = new HashSet<String>(){
        {
            add(" ");
            add("\t");
            add("\n");
            add(",");
            add("(");
            add(")");
        }
    };
    
    /**
     * Slots from linecount up to the end hold empty RunTimeInstruction objects created by
     * resetProgMem.
     */
    private static RunTimeInstruction[]    progMem = new RunTimeInstruction[PROGMEMSIZE];  //* program memory, each line a RunTimeInstruction instance
    /**
     * Indexed by byte address shifted right by 2, so addresses 8, 9, 10 and 11 all map to word 2.
     */
    private static int[]           dataMem = new int[DATAMEMSIZE/4];  //* data memory, word addressable
    /**
     * Register 31 receives the return address on call and callr, and ret jumps to it.
     */
    private static int[]           regFile = new int[32];  //* register file
    private static int             PC;                     //* program counter
    private static int             linecount;              //* program memory used, number of lines
    private static Set<Integer>    breakpoints;            //* set of Program Counter addresses that have breakpoint set
    /**
     * Each entry pairs a label name with the program line it was declared on; branches resolve
     * their targets by searching this list by name at run time.
     */
    private static ArrayList<branchTarget>    labelList;            //* array of branch targets in program memory, populated when loading source program file
    /**
     * Text appended by the put and put-character instructions; the reset methods for registers,
     * data and program memory leave it unchanged, and only resetOutput clears it.
     */
    private static String          output = "";
    
    
    /**
     * Because the fields are static, constructing any instance wipes the registers, data memory,
     * program and breakpoints that other instances see.
     */
    NiosP() {
        resetRegFile();
        resetDataMem();
        resetProgMem();
    }
    
    /**
     * Returns an empty list for blank or comment-only lines, and loadProg skips those lines.
     * Example: "loop: ldw r2, 4(r3) # x" becomes LOOP:, LDW, R2, 4, R3.
     */
    private static ArrayList<String> getFields(String line) {
        ArrayList<String> inst = new ArrayList<>();
        line = line.toUpperCase();

        //truncate comment
        int commentIdx = line.indexOf('#');
        // Everything from the first '#' onward is a comment; a '#' in column 0 makes the whole
        // line empty.
        if (commentIdx > 0)
            line = line.substring(0, commentIdx);
        else if (commentIdx == 0)
            line = "";
        line = line.trim();

        // Each pass cuts off the text up to the nearest delimiter, drops that one delimiter
        // character, and trims the rest. Runs such as ", " therefore produce no empty tokens,
        // because the trim removes the space left after the comma.
        while (line.length() > 0) {
            int idx = line.length();
            for (Iterator<String> it = delimiter.iterator(); it.hasNext(); ) {
                int tempIdx = line.indexOf(it.next());
                // A match at index 0 is ignored, and when no delimiter is found idx stays at the
                // line length, so the whole remainder becomes the last token.
                if ( tempIdx < idx && tempIdx > 0)
                    idx = tempIdx;
            }
            inst.add(line.substring(0, idx));
            if (idx < line.length())
                line = line.substring(idx+1);
            else
                line = "";
            line = line.trim();
        }
        return inst;
    }
    
    /**
     * Instructions are appended at linecount without clearing program memory, so resetProgMem must
     * run first to load a fresh program. If any line fails, the exception propagates with the
     * lines before it already stored. Returns a tab-formatted listing of the accepted source
     * lines.
     */
    public String loadProg(String fileName) 
            throws IOException, 
                    DuplicateLabelException, 
                    ProgramMemoryOutOfRangeException, 
                    IllegalOpcodeException, 
                    IncorrectArgumentCountException, 
                    InvaidRegisterException, 
                    OffsetOutOfRangeException {
        
        BufferedReader br = new BufferedReader(new FileReader(fileName));
        
        String line = "";
        String log = "";
        try {
            // Each non-empty line becomes exactly one program line, so a line's position among
            // non-empty lines equals its program address.
            while ((line = br.readLine()) != null) {
                ArrayList<String> fields = getFields(line);
                if (fields.size() > 0) {
                    // A label needs its instruction on the same line.
                    if (fields.size() == 1 && fields.get(0).endsWith(":"))
                        throw new IllegalOpcodeException("", line);
                    log += logASMSourceLine(fields);
                    addInstruction(fields);
                }
            }
        } finally {
            br.close();
        }
        //resolve all branch targets to line numbers
        Iterator<branchTarget> it = labelList.iterator();
        while (it.hasNext()) {
            branchTarget bt = it.next();
            String t = bt.getTarget();
            for (int i = 0; i < linecount; i++) {
                if (t.equals(progMem[i].getTarget()))
                    progMem[i].setTargetLineNumber(bt.getInstAddr());
            }
        }
        
        return log;
    }
    
    /**
     * Example: fields LOOP:, ADDI, R2, R2, 1 give "LOOP:\tADDI\tR2, R2, 1\n"; without a label the
     * line starts with a tab.
     */
    private static String logASMSourceLine(ArrayList<String> fields) {
        String log = "";
        int indexAfterOpcode = 1;
        String label = fields.get(0);
        if (label.endsWith(":")) {
            // With a label the opcode sits at index 1, so the operands start at index 2.
            indexAfterOpcode = 2;
            log += label;
        }
        log += "\t" + fields.get(indexAfterOpcode-1);
        for (int i = indexAfterOpcode; i < fields.size(); i++)
            log += (i == indexAfterOpcode ? "\t" + fields.get(i) : ", " + fields.get(i));
        
        log += "\n";
        return log;
    }
    
    /**
     * Each line must hold one decimal integer, because Integer.parseInt throws
     * NumberFormatException on anything else, including a blank line. Values fill consecutive
     * words from word 27648 (byte 0x1B000), which leaves 5120 words before the array ends. Returns
     * the values one per line.
     */
    public String loadData(String fileName) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(fileName));
        String line = "";
        String newline = "\n";
        String log = "";
        
        int i = 0;
        try {
            while ((line = br.readLine()) != null) {
                int x = Integer.parseInt(line);
                dataMem[HEAPBASELINE/4 + i++] = x;
                log += x + newline;
            }
        } finally {
            br.close();
        }
        return log;
    }
    
    /**
     * Clears every word, including any values previously loaded by loadData.
     */
    public void resetDataMem() {
        for (int i = 0; i < DATAMEMSIZE/4; i++)
            dataMem[i] = 0;
    }
    
    /**
     * Besides filling the slots with blank instructions, this rewinds the PC and discards all
     * labels and breakpoints, so a program must be reloaded afterwards.
     */
    public void resetProgMem() {
        for (int i = 0; i < PROGMEMSIZE; i++)
            progMem[i] = new RunTimeInstruction();
        PC = 0;
        linecount = 0;
        labelList = new ArrayList<>();
        breakpoints = new TreeSet<>();
    }
    
    /**
     * Registers 26, 27 and 28 are shown as GP, SP and FP by the dump methods. GP starts at the
     * data base, 110592. SP and FP start at 131068, the highest word-aligned byte address.
     */
    public void resetRegFile() {
        for (int i = 0; i < 32; i++)
            regFile[i] = 0;
        regFile[26] = HEAPBASELINE;
        regFile[27] = DATAMEMSIZE - 4;
        regFile[28] = DATAMEMSIZE - 4;
    }
    
    public void resetOutput() {
        output = "";
    }
    
    public void resetPC() {
        PC = 0;
    }
    
    public int getPC() {
        return PC;
    }
    
    public int getLinecount() {
        return linecount;
    }
    
    /**
     * Returns the instruction object stored in program memory, not a copy, so changes made through
     * it affect execution.
     */
    public RunTimeInstruction getInstructionAt(int pos) {
        return progMem[pos];
    }
    
    /**
     * Column order: breakpoint flag, line number, label, opcode, rA, rB, rC, offset, target.
     */
    public Vector<Object> getInstructionAsVectorAt(int pos) {
        Vector<Object> v = new Vector<>();
        v.add(progMem[pos].isBreakpoint());
        v.add(progMem[pos].getLineNumber());
        v.add(progMem[pos].getLineLabel());
        v.add(progMem[pos].getOpcode());
        v.add(progMem[pos].getRA());
        v.add(progMem[pos].getRB());
        v.add(progMem[pos].getRC());
        v.add(progMem[pos].getOffset());
        v.add(progMem[pos].getTarget());
        return v;
    }
    
    /**
     * Executes the single instruction at PC and returns its text form when DEBUG is set, otherwise
     * an empty string. Immediate-format instructions write rB from rA and the offset;
     * register-format ones write rC from rA and rB. Every case except the jumps and branches ends
     * by advancing PC by one.
     */
    public String step(boolean DEBUG) 
            throws IllegalArgumentException, 
                ArrayIndexOutOfBoundsException, 
                NonExistentTargetException 
    {
        String log = "";
        int pmemAddr;
        int dmemAddr;
        if (DEBUG)
            log += progMem[PC].toString();
        
        // Opcode 58 selects the register-format group, which is decoded further by opx; all other
        // opcodes are immediate or branch forms.
        switch (progMem[PC].getOp()) {
            case 12:   //"andi":
                // andi, ori and xori combine the register with the offset as returned by
                // getOffset, without any masking here.
                regFile[progMem[PC].getRB()] = 
                        regFile[progMem[PC].getRA()] & 
                        progMem[PC].getOffset();
                PC++;
                break;                
            case 20:   //"ori":
                regFile[progMem[PC].getRB()] = 
                        regFile[progMem[PC].getRA()] |
                        progMem[PC].getOffset();
                PC++;
                break;                
            case 28:   //"xori":
                regFile[progMem[PC].getRB()] =  
                        regFile[progMem[PC].getRA()] ^
                        progMem[PC].getOffset();
                PC++;
                break;                
//---------R-type ops-----------------------------------------------------//            
            case 58:   // operation selected by opx
                // Opx values that have no case, including 0, which isStop treats as halt, leave
                // the PC unchanged.
                switch (progMem[PC].getOpx()) {
                    case 5:  // ret
                        // Jumps to the address that call or callr saved in register 31.
                        PC = regFile[31];
                        break;                   
                    case 57:    // sub
                        regFile[progMem[PC].getRC()] = 
                                regFile[progMem[PC].getRA()] - 
                                regFile[progMem[PC].getRB()];
                        PC++;
                        break;                                
                    case 36:    // divu
                        if (regFile[progMem[PC].getRB()] == 0)
                            throw new IllegalArgumentException("NISS: cannot divide by zero");
                        // Both operands are zero-extended to long so the division is unsigned.
                        // Example: rA = -1 (0xffffffff) and rB = 2 give 2147483647, whereas signed
                        // div gives 0.
                        long rALvalue = regFile[progMem[PC].getRA()] & 0x00000000ffffffffL;
                        long rBLvalue = regFile[progMem[PC].getRB()] & 0x00000000ffffffffL;
                        regFile[progMem[PC].getRC()] = (int) (rALvalue/rBLvalue);
                        PC++;
                        break;
                    case 39:    // mul
                        regFile[progMem[PC].getRC()] = 
                            regFile[progMem[PC].getRA()] * 
                            regFile[progMem[PC].getRB()];
                        PC++;
                        break;                    
                    case 49:    // add
                        regFile[progMem[PC].getRC()] =
                                regFile[progMem[PC].getRA()] +
                                regFile[progMem[PC].getRB()];
                        PC++;
                        break;                  
                    case 37:    // div
                        if (regFile[progMem[PC].getRB()] == 0)
                            throw new IllegalArgumentException("NISS: cannot divide by zero");
                        regFile[progMem[PC].getRC()] = 
                                regFile[progMem[PC].getRA()] /
                                regFile[progMem[PC].getRB()];
                        PC++;
                        break;                
                    case 7:   // mulxuu
                        // The 64-bit product of the zero-extended operands is shifted right by 32
                        // to keep its high word. Example: 0xffffffff * 2 = 0x1fffffffe, so rC = 1.
                        rALvalue = regFile[progMem[PC].getRA()] & 0x00000000ffffffffL;
                        rBLvalue = regFile[progMem[PC].getRB()] & 0x00000000ffffffffL;
                        regFile[progMem[PC].getRC()] = (int) ((rALvalue * rBLvalue) >> 32);
                        PC++;
                        break;              
                    case 23:   // mulxsu
                        // Only rA keeps its sign when widened to long, so the high word is that of
                        // a signed-by-unsigned product.
                        rALvalue = regFile[progMem[PC].getRA()];
                        rBLvalue = regFile[progMem[PC].getRB()] & 0x00000000ffffffffL;
                        regFile[progMem[PC].getRC()] = (int) ((rALvalue * rBLvalue) >> 32);
                        PC++;
                        break;          
                    case 31:   // mulxss
                        // Both operands are sign-extended; the low word of the 64-bit product is
                        // discarded.
                        rALvalue = regFile[progMem[PC].getRA()];
                        rBLvalue = regFile[progMem[PC].getRB()];
                        regFile[progMem[PC].getRC()] = (int) ((rALvalue * rBLvalue) >> 32);
                        PC++;
                        break;              
                    case 22:   // or
                        regFile[progMem[PC].getRC()] = 
                                regFile[progMem[PC].getRA()] | 
                                regFile[progMem[PC].getRB()];
                        PC++;
                        break;              
                    case 6:   // nor
                        // 0xffffffff is the int -1, and -1 - x equals ~x, so this is the bitwise
                        // complement of rA | rB.
                        regFile[progMem[PC].getRC()] = 
                                0xffffffff - 
                                (regFile[progMem[PC].getRA()] | regFile[progMem[PC].getRB()]);
                        PC++;
                        break;          
                    case 18:   // slli
                        // Only the low five bits of the amount are used, so shifts range from 0 to
                        // 31.
                        int shamt = progMem[PC].getOffset() & 0x1f;
                        regFile[progMem[PC].getRC()] = 
                                regFile[progMem[PC].getRA()] << shamt;
                        PC++;
                        break;              
                    case 19:   // sll
                        shamt = regFile[progMem[PC].getRB()] & 0x1f;
                        regFile[progMem[PC].getRC()] = 
                                regFile[progMem[PC].getRA()] << shamt;
                        PC++;
                        break;                            
                    case 2:   // rotate left by immediate
                        shamt = progMem[PC].getOffset() & 0x1f;
                        // The zero-extended value is shifted inside a long, so the bits pushed
                        // past bit 31 land in the upper word and are ORed back into the low end.
                        // Example: 0x80000001 rotated by 1 gives temp 0x100000002, and the result
                        // is 3.
                        long temp = (regFile[progMem[PC].getRA()] & 0x00000000ffffffffL) << shamt;
                        regFile[progMem[PC].getRC()] = (int) (((temp & 0xffffffff00000000L)>>32) | (temp & 0x00000000ffffffffL)) ;
                        PC++;
                        break;                
                    case 3:   // rotate left by register
                        shamt = regFile[progMem[PC].getRB()] & 0x1f;
                        temp = (regFile[progMem[PC].getRA()] & 0x00000000ffffffffL) << shamt;
                        regFile[progMem[PC].getRC()] = (int) (((temp & 0xffffffff00000000L)>>32) | (temp & 0x00000000ffffffffL)) ;
                        PC++;
                        break;          
                    case 16:   // cmplt
                        regFile[progMem[PC].getRC()] = 
                                regFile[progMem[PC].getRA()] < regFile[progMem[PC].getRB()] ? 1 : 0;
                        PC++;
                        break;                                            
                    case 13:   // jmp
                        PC = regFile[progMem[PC].getRA()];
                        break;                    
                    case 40:   // cmpgeu
                        // Unsigned compare via zero extension: 0xffffffff >= 1 gives 1 here, while
                        // signed cmpge gives 0.
                        rALvalue = regFile[progMem[PC].getRA()] & 0x00000000ffffffffL;
                        rBLvalue = regFile[progMem[PC].getRB()] & 0x00000000ffffffffL;
                        regFile[progMem[PC].getRC()] = rALvalue >= rBLvalue ? 1 : 0;
                        PC++;
                        break;                                     
                    case 62:   // put character
                        // The register value is cast to char, so only its low 16 bits choose the
                        // character appended to output.
                        output += Character.toString((char) regFile[progMem[PC].getRA()]);
                        PC++;
                        break;        
                    case 48:   // cmpltu
                        rALvalue = regFile[progMem[PC].getRA()] & 0x00000000ffffffffL;
                        rBLvalue = regFile[progMem[PC].getRB()] & 0x00000000ffffffffL;
                        regFile[progMem[PC].getRC()] = rALvalue < rBLvalue ? 1 : 0;
                        PC++;
                        break;                                            
                    case 27:   // srl
                        shamt = regFile[progMem[PC].getRB()] & 0x1f;
                        regFile[progMem[PC].getRC()] = 
                                (int) ((regFile[progMem[PC].getRA()] & 0x00000000ffffffffL) >> shamt);
                        PC++;
                        break;              
                    case 26:   // srli
                        shamt = progMem[PC].getOffset() & 0x1f;
                        regFile[progMem[PC].getRC()] = 
                                (int) ((regFile[progMem[PC].getRA()] & 0x00000000ffffffffL) >> shamt);
                        PC++;
                        break;                    
                    case 59:   // sra
                        shamt = regFile[progMem[PC].getRB()] & 0x1f;
                        regFile[progMem[PC].getRC()] = regFile[progMem[PC].getRA()] >> shamt;
                        PC++;
                        break;              
                    case 58:   // srai
                        shamt = progMem[PC].getOffset() & 0x1f;
                        regFile[progMem[PC].getRC()] = regFile[progMem[PC].getRA()] >> shamt;
                        PC++;
                        break;                              
                    case 8:   // cmpge
                        regFile[progMem[PC].getRC()] = 
                                regFile[progMem[PC].getRA()] >= regFile[progMem[PC].getRB()] ? 1 : 0;
                        PC++;
                        break;                                            
                    case 32:   // cmpeq
                        regFile[progMem[PC].getRC()] = 
                                regFile[progMem[PC].getRA()] == regFile[progMem[PC].getRB()] ? 1 : 0;
                        PC++;
                        break;                    
                    case 63:   // put
                        // Appends the register as a signed decimal number, with no separator.
                        output += regFile[progMem[PC].getRA()];
                        PC++;
                        break;
                    case 30:   // xor
                        regFile[progMem[PC].getRC()] = 
                                regFile[progMem[PC].getRA()] ^ regFile[progMem[PC].getRB()];
                        PC++;
                        break;           
                    case 24:   // cmpne
                        regFile[progMem[PC].getRC()] = 
                                regFile[progMem[PC].getRA()] != regFile[progMem[PC].getRB()] ? 1 : 0;
                        PC++;
                        break;             
                    case 29:   // callr
                        // The return address is saved before the PC is replaced, so a later ret
                        // resumes at the instruction after this callr.
                        regFile[31] = PC + 1;
                        PC = regFile[progMem[PC].getRA()];
                        break;                    
                    case 14:   // and
                        regFile[progMem[PC].getRC()] = 
                                regFile[progMem[PC].getRA()] & regFile[progMem[PC].getRB()];
                        PC++;
                        break;  
                }
                break;
                
//---------I-type ops-----------------------------------------------------//            
            case 60:   //"xorhi":
                // xorhi, andhi and orhi shift the offset into the upper 16 bits before combining
                // it with rA.
                regFile[progMem[PC].getRB()] = regFile[progMem[PC].getRA()] ^ (progMem[PC].getOffset() << 16);
                PC++;
                break;
            case 44:   //"andhi":
                regFile[progMem[PC].getRB()] = regFile[progMem[PC].getRA()] & (progMem[PC].getOffset() << 16);
                PC++;
                break;
            case 52:   //"orhi":
                regFile[progMem[PC].getRB()] = regFile[progMem[PC].getRA()] | (progMem[PC].getOffset() << 16);
                PC++;
                break;
            case 4:   //"addi":
                regFile[progMem[PC].getRB()] = regFile[progMem[PC].getRA()] + progMem[PC].getOffset();
                PC++;
                break;  
            case 40:   // "cmpgeui":
                // Both sides are zero-extended, so a negative offset compares as a large unsigned
                // number. Example: an offset of -1 becomes 0xffffffff.
                if ((regFile[progMem[PC].getRA()] & 0x00000000ffffffffL) >= 
                        (progMem[PC].getOffset() & 0x00000000ffffffffL))
                    regFile[progMem[PC].getRB()] = 1;
                else 
                    regFile[progMem[PC].getRB()] = 0;
                PC++;
                break;                                            
            case 48:   // "cmpltui":
                if ((regFile[progMem[PC].getRA()] & 0x00000000ffffffffL) < 
                        (progMem[PC].getOffset() & 0x00000000ffffffffL))
                    regFile[progMem[PC].getRB()] = 1;
                else
                    regFile[progMem[PC].getRB()] = 0;
                PC++;
                break;  
            case 32:  //"cmpeqi":
                regFile[progMem[PC].getRB()] = 
                        regFile[progMem[PC].getRA()] == progMem[PC].getOffset() ? 1 : 0;
                PC++;
                break;                  
            case 36:  //"muli":
                regFile[progMem[PC].getRB()] = regFile[progMem[PC].getRA()] * progMem[PC].getOffset();
                PC++;
                break;  
            case 8:  //"cmpgei":
                regFile[progMem[PC].getRB()] = 
                        regFile[progMem[PC].getRA()] >= progMem[PC].getOffset() ? 1 : 0;
                PC++;
                break;                                            
            case 16:  //"cmplti":
                regFile[progMem[PC].getRB()] = regFile[progMem[PC].getRA()] < progMem[PC].getOffset() ? 1 : 0;
                PC++;
                break;                                               
            case 24:  //"cmpnei":
                regFile[progMem[PC].getRB()] = regFile[progMem[PC].getRA()] != progMem[PC].getOffset() ? 1 : 0;
                PC++;
                break;    
            case 23:  //"ldw":
                // The effective byte address is rA plus the offset; it must lie in 0..131071,
                // otherwise an ArrayIndexOutOfBoundsException with the address stops execution.
                dmemAddr = regFile[progMem[PC].getRA()] + progMem[PC].getOffset();
                if (dmemAddr >= DATAMEMSIZE || dmemAddr < 0)
                        throw new ArrayIndexOutOfBoundsException("NISS: data memory address " + dmemAddr + " out of bounds");
                // The two low address bits are dropped by the shift, so any byte address within a
                // word loads that whole word.
                regFile[progMem[PC].getRB()] = dataMem[dmemAddr >> 2];
                PC++;
                break;                              
            case 7:  //"ldb":
                dmemAddr = regFile[progMem[PC].getRA()] + progMem[PC].getOffset();
                if (dmemAddr >= DATAMEMSIZE || dmemAddr < 0)
                        throw new ArrayIndexOutOfBoundsException("NISS: data memory address " + dmemAddr + " out of bounds");
                // Shifting left then arithmetically right by 24 sign-extends the word's lowest
                // byte. The byte chosen does not depend on the low two address bits. Example: a
                // low byte of 0xf0 loads 0xfffffff0.
                regFile[progMem[PC].getRB()] = (dataMem[dmemAddr >> 2] << 24) >> 24;
                PC++;
                break;         
            case 3:  //"ldbu":
                dmemAddr = regFile[progMem[PC].getRA()] + progMem[PC].getOffset();
                if (dmemAddr >= DATAMEMSIZE || dmemAddr < 0)
                        throw new ArrayIndexOutOfBoundsException("NISS: data memory address " + dmemAddr + " out of bounds");
                // Masking with 0xff zero-extends the lowest byte, so 0xf0 loads 0x000000f0.
                regFile[progMem[PC].getRB()] = dataMem[dmemAddr >> 2] & 0x00ff;
                PC++;
                break;   
            case 21:  //"stw":
                dmemAddr = regFile[progMem[PC].getRA()] + progMem[PC].getOffset();
                if (dmemAddr >= DATAMEMSIZE || dmemAddr < 0)
                        throw new ArrayIndexOutOfBoundsException("NISS: data memory address " + dmemAddr + " out of bounds");
                dataMem[dmemAddr >> 2] = regFile[progMem[PC].getRB()];
                PC++;
                break;                              
            case 5:  //"stb":
                dmemAddr = regFile[progMem[PC].getRA()] + progMem[PC].getOffset();
                if (dmemAddr >= DATAMEMSIZE || dmemAddr < 0)
                        throw new ArrayIndexOutOfBoundsException("NISS: data memory address " + dmemAddr + " out of bounds");
                // the whole word is replaced by the sign-extended low byte
                dataMem[dmemAddr >> 2] = (regFile[progMem[PC].getRB()] << 24) >> 24;
                PC++;
                break;                                 
            case 14:  //"bge":
                // The label is looked up before the condition is tested, so an undefined target
                // throws NonExistentTargetException even when the branch would not be taken.
                pmemAddr = getInstAddr(progMem[PC].getTarget());
                if (regFile[progMem[PC].getRA()] >= regFile[progMem[PC].getRB()])
                    PC = pmemAddr;
                else
                    PC++;
                break;    
            case 46:  //"bgeu":
                pmemAddr = getInstAddr(progMem[PC].getTarget());
                // Unsigned comparison: with rA = -1 and rB = 1, bgeu branches but bge does not.
                if ((regFile[progMem[PC].getRA()] & 0x00000000ffffffffL) >= 
                        (regFile[progMem[PC].getRB()] & 0x00000000ffffffffL))
                    PC = pmemAddr;
                else
                    PC++;
                break;                                            
            case 22:  //"blt":
                pmemAddr = getInstAddr(progMem[PC].getTarget());
                PC = regFile[progMem[PC].getRA()] < regFile[progMem[PC].getRB()] ? pmemAddr : PC + 1;
                break;                  
            case 30:  //"bne":
                pmemAddr = getInstAddr(progMem[PC].getTarget());
                PC = regFile[progMem[PC].getRA()] != regFile[progMem[PC].getRB()] ? pmemAddr : PC + 1;
                break;                  
            case 38:  //"beq":
                pmemAddr = getInstAddr(progMem[PC].getTarget());
                PC = regFile[progMem[PC].getRA()] == regFile[progMem[PC].getRB()] ? pmemAddr : PC + 1;
                break;                  
            case 54:  //"bltu":
                pmemAddr = getInstAddr(progMem[PC].getTarget());
                if ((regFile[progMem[PC].getRA()] & 0x00000000ffffffffL) <
                        (regFile[progMem[PC].getRB()] & 0x00000000ffffffffL))
                    PC = pmemAddr;
                else
                    PC++;
                break;                                            
            case 1:  //"br":
                // br and jmpi both jump unconditionally to the line of the named label.
                PC = getInstAddr(progMem[PC].getTarget());
                break;   
            case 6:  //"jmpi":
                PC = getInstAddr(progMem[PC].getTarget());
                break;
            case 0:  // call
                // Stores the address of the next line in register 31 before jumping, which is what
                // ret reads.
                regFile[31] = PC + 1;
                PC = getInstAddr(progMem[PC].getTarget());
                break;
        }
        return log;
    }
    
    /**
     * Linear search of labelList by name that returns the line of the first match. addInstruction
     * also uses it to detect duplicate labels by catching the exception.
     */
    private static int getInstAddr(String target) 
            throws NonExistentTargetException 
    {
        Iterator<branchTarget> it = labelList.iterator();
        branchTarget bt;
        while (it.hasNext()) {
            bt = it.next();
            if (bt.getTarget().equals(target))
                return bt.getInstAddr();
        }
        throw new NonExistentTargetException(target);
    }
    
    /**
     * The first step runs even if PC sits on a breakpoint, so resuming from a breakpoint moves
     * past it. Execution then continues until the instruction at PC is a halt or PC reaches
     * another breakpoint. Without DEBUG the returned log holds only the newline added after that
     * first step.
     */
    public String run(boolean DEBUG) 
            throws IllegalArgumentException, 
                ArrayIndexOutOfBoundsException, 
                NonExistentTargetException  
    {
        String newline = "\n";
        String log = "";
        if (! isStop(PC))
            log += step(DEBUG) + newline;
        
        while (! isStop(PC) && ! breakpoints.contains(PC)) {
            if (DEBUG)
                log += step(DEBUG) + newline;
            else
                step(DEBUG);
        }
        return log;
    }
    
    /**
     * Opcode 58 with opx 0 is the halt instruction; step has no case for it, so stopping depends
     * on this check.
     */
    private boolean isStop(int pa) {
        if (progMem[pa].getOp() == 58 && progMem[pa].getOpx() == 0)
            return true;
        return false;
    }

    /**
     * Builds a new instruction in the slot at linecount and advances linecount only once setFields
     * has returned, so a line that throws is not counted.
     */
    private static void addInstruction(ArrayList<String> fields) 
            throws DuplicateLabelException, 
                    ProgramMemoryOutOfRangeException, 
                    IllegalOpcodeException, 
                    IncorrectArgumentCountException, 
                    InvaidRegisterException, 
                    OffsetOutOfRangeException 
    {
        if (linecount >= PROGMEMSIZE)
            throw new ProgramMemoryOutOfRangeException(linecount);
        progMem[linecount] = new RunTimeInstruction();
        
        String label = fields.get(0);
        if (label.endsWith(":")) {
            // The label name is the text before the first ':', so "LOOP:" is stored as LOOP.
            label = label.substring(0, label.indexOf(':'));
            fields.remove(0);
            branchTarget bt = new branchTarget(label,linecount);
            try {
                // If the lookup succeeds the label already exists, and the DuplicateLabelException
                // is not caught by the handler below, so it propagates to loadProg. Only a
                // NonExistentTargetException, meaning a new label, reaches the handler that
                // registers the label.
                getInstAddr(label);
                throw new DuplicateLabelException(label);
            
            }   catch (NonExistentTargetException ex) {
                labelList.add(bt);
                progMem[linecount].setLineLabel(label);
            }
        }
        progMem[linecount].setLineNumber(linecount);
        // Receives the fields with any label already removed, so the opcode is at index 0.
        progMem[linecount].setFields(fields);
        
        linecount++;
    }
    
    public String getOutput() {
        return output;
    }
    
    /**
     * Produces six rows of nine cells: a title row, four rows each headed R[00], R[08], R[16],
     * R[24] followed by eight registers in 8-digit hex, then a row with the PC. The alias names in
     * the last row fall in the columns of registers 26, 27, 28 and 31 in the row above.
     */
    public Vector<Vector<String>> getRegFileAsVector() {
        Vector<Vector<String>> rv = new Vector<>();
        Vector<String> r = new Vector<>();
        r.add("Registers");
        r.add("");
        r.add("");
        r.add("");
        r.add("");
        r.add("");
        r.add("");
        r.add("");
        r.add("");
        rv.add(r);
        for (int i = 0; i < 4; i++) {
            r = new Vector<>();
            r.add(String.format("  R[%02d]", 8 * i));
            for (int j = 0; j < 8; j++)
                r.add(String.format("  %08x", regFile[i*8+j]));
            rv.add(r);
        }
        r = new Vector<>();
        r.add("  PC ");
        r.add(String.format("  %08x", PC));
        r.add("");
        r.add("     GP ");
        r.add("     SP ");
        r.add("     FP ");
        r.add("");
        r.add("");
        r.add("     RA ");
        rv.add(r);
        return rv;
    }
    
    /**
     * Shows 16 rows of 8 words (512 bytes) starting at startAddr rounded down to a multiple of 32.
     * Example: 0x1b014 starts the table at 0x1b000.
     */
    public Vector<Vector<String>> getDataMemAsVector(int startAddr) {
        Vector<Vector<String>> rv = new Vector<>();
        Vector<String> r = new Vector<>();
        r.add("Data");
        r.add("");
        r.add("");
        r.add("");
        r.add("");
        r.add("");
        r.add("");
        r.add("");
        r.add("");
        rv.add(r);
        int sa = (startAddr >> 5) << 5;
        for (int i = 0; i < 16; i++) {
            r = new Vector<>();
            r.add(String.format("  D[%04x]",sa));
            // Cells stop at the end of data memory, so rows past it contain only their address
            // label.
            for (int j = 0; j < 8 && sa < DATAMEMSIZE; j++, sa+=4)
                r.add(String.format("  %08x", dataMem[sa >> 2]));
            rv.add(r);
        }
        return rv;
    }
    
    /**
     * Each row reads eight words upward from its address, then moves to the 32-byte block below,
     * so the rows run toward lower addresses. Example: a start of 0x1fffc shows 0x1ffe0 first,
     * then 0x1ffc0.
     */
    public Vector<Vector<String>> getStackAsVector(int startAddr) {
        Vector<Vector<String>> rv = new Vector<>();
        Vector<String> r = new Vector<>();
        r.add("Stack");
        r.add("");
        r.add("");
        r.add("");
        r.add("");
        r.add("");
        r.add("");
        r.add("");
        r.add("");
        rv.add(r);
        int sa = (startAddr >> 5) << 5;
        for (int i = 0; i < 16; i++) {
            r = new Vector<>();
            r.add(String.format("  D[%04x]",sa));
            // A row whose address is 0 or lower gets no cells, only its label.
            for (int j = 0; j < 8 && sa > 0; j++, sa+=4)
                r.add(String.format("  %08x", dataMem[sa >> 2]));
            rv.add(r);
            // The inner loop has moved sa up by 32, so subtracting 64 lands one 32-byte block
            // below the row just shown.
            sa -= 64;
        }
        return rv;
    }
    
    /**
     * Returns the same layout as getRegFileAsVector as plain text: four lines of eight hex
     * registers, then the PC with the GP, SP, FP and RA names placed over their register columns.
     */
    public String dumpRegFile() {
        String rfString = "";
        String newline = "\n";
        
        rfString += String.format("R00-R07:  %08x  %08x  %08x  %08x  %08x  %08x  %08x  %08x", 
                                    regFile[0],regFile[1],regFile[2],regFile[3],
                                    regFile[4],regFile[5],regFile[6],regFile[7]);
        rfString += newline;
        rfString += String.format("R08-R15:  %08x  %08x  %08x  %08x  %08x  %08x  %08x  %08x", 
                                    regFile[8],regFile[9],regFile[10],regFile[11],
                                    regFile[12],regFile[13],regFile[14],regFile[15]);
        rfString += newline;
        rfString += String.format("R16-R23:  %08x  %08x  %08x  %08x  %08x  %08x  %08x  %08x", 
                                    regFile[16],regFile[17],regFile[18],regFile[19],
                                    regFile[20],regFile[21],regFile[22],regFile[23]);
        rfString += newline;
        rfString += String.format("R24-R31:  %08x  %08x  %08x  %08x  %08x  %08x  %08x  %08x", 
                                    regFile[24],regFile[25],regFile[26],regFile[27],
                                    regFile[28],regFile[29],regFile[30],regFile[31]);
        rfString += newline;
        rfString += String.format("     PC:  %08x               GP        SP        FP                            RA", 
                                    PC);
        rfString += newline;
        return rfString;
    }

    /**
     * Returns the text form of getDataMemAsVector: 16 lines from the 32-byte-aligned start, with
     * no words printed at or past the end of data memory.
     */
    public String dumpDataMem(int startAddr) {
        String dmString = "";
        String newline = "\n";
        int sa = (startAddr >> 5) << 5;
        for (int i = 0; i < 16; i++) {
            dmString += String.format("D[%04x]:", sa);
            for (int j = 0; j < 8 && sa < DATAMEMSIZE; j++, sa+=4) 
                dmString += String.format("  %08x", dataMem[sa >> 2]);
            dmString += newline;
        }
        return dmString;
    }
    
    /**
     * Returns the text form of getStackAsVector, listing 32-byte blocks from the aligned start
     * downward.
     */
    public String dumpStack(int startAddr) {
        String stString = "";
        String newline = "\n";
        int sa = (startAddr >> 5) << 5;
        for (int i = 0; i < 16; i++) {
            stString += String.format("D[%04x]:", sa);
            for (int j = 0; j < 8 && sa > 0; j++, sa+=4) 
                stString += String.format("  %08x", dataMem[sa >> 2]);
            stString += newline;
            sa -= 64;
        }
        return stString;
    }
    
    /**
     * Only addresses at or beyond linecount are rejected; the breakpoint is recorded both in the
     * set that run checks and in the instruction's own flag shown in tables. Adding it twice
     * leaves one entry.
     */
    public void addBreakpoint(int brkPC) 
            throws ProgramMemoryOutOfRangeException 
    {
        if (brkPC >= linecount)
            throw new ProgramMemoryOutOfRangeException(brkPC);
        breakpoints.add(brkPC);
        progMem[brkPC].setBreakpoint();
    }
    
    public void clearBreakpoint(int brkPC) 
            throws ProgramMemoryOutOfRangeException 
    {
        if (brkPC >= linecount)
            throw new ProgramMemoryOutOfRangeException(brkPC);
        // The int is boxed, so this removes the element with that value rather than the element at
        // that position.
        breakpoints.remove(brkPC);
        progMem[brkPC].clearBreakpoint();
    }
    
    /**
     * Replacing the set removes every breakpoint run checks, and the loop clears the matching
     * flags on all loaded lines.
     */
    public void clearBreakpoints() {
        breakpoints = new TreeSet<>();
        for (int i = 0; i < linecount; i++)
            progMem[i].clearBreakpoint();
    }
}
