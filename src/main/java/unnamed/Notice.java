package unnamed;

/**
 * A hall notice: its id, type letter, label, text or link, tag and level.
 */
public final class Notice {
    public int id;
    public byte kind;
    public String label;
    public String text;
    public String tag;
    public int level;
}
