package unnamed;

/**
 * Adds no members and behaves exactly as OptionItem.
 */
public final class DefaultScreen2 extends OptionItem {
}
