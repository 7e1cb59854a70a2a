package unnamed;

/**
 * A call-stack frame: the calling script's name and the position to resume at.
 */
public class LabeledValue {
    public String label;
    public int value;

    public LabeledValue(ScriptVm owner, String label, int value) {
        this.label = label;
        this.value = value;
    }
}
