/**
 * Holds one frame of a thread's backtrace: the routine name, the hex offset into that routine and
 * the instruction pointer, each using -1 to mean unset.
 */
public class ServerStackFrame {
    private long instructionPtr = -1;
    private String entryPointName = null;
    private int entryPointOffset = -1;

    public ServerStackFrame() {
    }
    
    /**
     * Prefers the name, and otherwise prints the pointer in decimal. An unset pointer of -1 gives
     * "[-1]", and only a pointer of 0 gives "????????". A name "foo" with offset 26 prints "foo()
     * + 0x1a".
     */
    public String toString() {
        if (getEntryPointName() != null) {
            if (getEntryPointOffset() != -1)
                return getEntryPointName() + "() + 0x" + 
		    Integer.toHexString(getEntryPointOffset());
            else
                return getEntryPointName() + "()";
        } else if (getInstructionPtr() != 0) {
            return "[" + getInstructionPtr() + "]";
        }

        return "????????";
    }

    public void setInstructionPtr(long instructionPtr) {
        this.instructionPtr = instructionPtr;
    }

    public long getInstructionPtr() {
        return instructionPtr;
    }

    public void setEntryPointName(String entryPointName) {
        this.entryPointName = entryPointName;
    }

    public String getEntryPointName() {
        return entryPointName;
    }

    public void setEntryPointOffset(int entryPointOffset) {
        this.entryPointOffset = entryPointOffset;
    }

    public int getEntryPointOffset() {
        return entryPointOffset;
    }
}
