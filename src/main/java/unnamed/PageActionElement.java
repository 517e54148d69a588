package unnamed;

/**
 * Adds no members and behaves exactly as ActionElement.
 */
public final class PageActionElement extends ActionElement {
}
