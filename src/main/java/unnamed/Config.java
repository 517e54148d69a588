package unnamed;

/**
 * Adds a short level, zero until set, to OptionItem.
 */
public final class Config extends OptionItem{
    public short level = 0;

    public Config()  {
        super();
    }
}
