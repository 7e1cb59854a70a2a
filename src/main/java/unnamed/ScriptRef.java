package unnamed;

/**
 * Reference-counted handle on a Script; the last release releases the script.
 */
public class ScriptRef {
    public Script script;
    private int refCount = 1;

    public ScriptRef(Script script) {
        this.script = script;
    }

    public void retain() {
        this.refCount++;
    }

    public void release() {
        if (--this.refCount == 0 && this.script != null) {
            this.script.release();
        }
    }
}
