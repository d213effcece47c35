/**
 * Collects one thread's identifiers, status flags and backtrace for reporting. The backtracers
 * fill it while parsing, and toString renders it, using -1 throughout for an unknown identifier.
 */
public class ServerThread {
    private ServerBackTrace backTrace;
    private boolean isZombie = false;
    private boolean isExited = false;
    private boolean isCrashed = false;
    private int exitValue = 0;
    private int lwp = -1;
    private long id = -1;
    private int debuggerId = -1;

    void setZombie(boolean isZombie) {
        this.isZombie = isZombie;
    }

    void setCrashed() {
        isCrashed = true;
    }

    /**
     * Unlike setCrashed(), this can clear the flag, which lets a filter undo an earlier crash
     * mark.
     */
    void setCrashed(boolean crashstatus) {
	isCrashed = crashstatus;
    }



    boolean isCrashed() {
        return isCrashed;
    }

    boolean isExited() {
        return isExited;
    }

    void setExited(boolean isExited) {
        this.isExited = isExited;
    }

    /**
     * The no-argument constructor leaves backTrace null, so it is created on the first frame;
     * until then getBackTrace returns null.
     */
    boolean addStackFrame(ServerStackFrame frame) {
        if (backTrace == null)
            backTrace = new ServerBackTrace();

        return backTrace.add(frame);
    }

    ServerThread() {
    }

    /**
     * debuggerId has no setter, so only this constructor gives it a value, and the backtrace
     * starts empty rather than null.
     */
    ServerThread(long id, int lwp, int debuggerId) {
        setId(id);
        setLwp(lwp);
	this.debuggerId = debuggerId;

        backTrace = new ServerBackTrace();
    }

    /**
     * The label uses id first, then debuggerId, then lwp, so id -1, debuggerId 1 and lwp 7 read
     * "Thread 1 (lwp 7)". Flags follow, then the frames from backTrace.toString(true).
     */
    public String toString() {
        StringBuffer result = new StringBuffer("");

        result.append("Thread ");

        if ((lwp == -1) && (id == -1) && (debuggerId == -1)) {
            result.append("with unknown id");
        } else if (id != -1) {
            result.append(id);

            if (lwp != -1)
                result.append(" (lwp " + lwp + ")");
        } else if (debuggerId != -1) {
            result.append(debuggerId);

            if (lwp != -1)
                result.append(" (lwp " + lwp + ")");
        } else {
            result.append(lwp);
        }

        if (isZombie)
            result.append(" zombie");

        if (isCrashed)
            result.append(" crashed");

        if (isExited)
            result.append(" exited with code " + getExitValue());

	result.append("\n");

        if (backTrace != null) {
            result.append(backTrace.toString(true));

            result.append("\n");
        }

        return new String(result);

    }

    public ServerBackTrace getBackTrace() {
	return backTrace;
    }

    void setExitValue(int exitValue) {
        this.exitValue = exitValue;
    }

    int getExitValue() {
        return exitValue;
    }

    void setLwp(int lwp) {
	this.lwp = lwp;
    }

    int getLwp() {
	return lwp;
    }

    void setId(long id) {
	this.id = id;
    }

    long getId() {
	return id;
    } 
}
