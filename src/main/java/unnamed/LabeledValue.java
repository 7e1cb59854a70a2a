package unnamed;

/**
 * A call-stack frame: the calling script's name and the position to resume at.
 */
public class LabeledValue {
    public String scriptName;
    public int position;

    public LabeledValue(ScriptVm owner, String scriptName, int position) {
        this.scriptName = scriptName;
        this.position = position;
    }
}
