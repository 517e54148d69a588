package unnamed;

/**
 * Adds no members and behaves as OptionItem.
 */
public final class TitleBar extends OptionItem {}
