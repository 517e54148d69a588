package unnamed;

/**
 * Adds no members and behaves as ActionElement.
 */
public final class PhoneActionElement extends ActionElement {}
