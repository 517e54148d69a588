package unnamed;

/**
 * An mttapp element; app holds its app attribute, zero until set.
 */
public final class AppElement extends ActionElement{
    public short app = 0;

    public AppElement()  {
        super();
    }
}
