package unnamed;

/**
 * Adds a short level, zero until set, to ActionElement.
 */
public final class AppElement extends ActionElement{
    public short level = 0;

    public AppElement()  {
        super();
    }
}
