package unnamed;

/**
 * A hall message or ad entry: its id, type letter, label, text or link, tag and level.
 */
public final class Notice {
    public int moveId;
    public byte moveKind;
    public String label;
    public String text;
    public String tag;
    public int level;
}
