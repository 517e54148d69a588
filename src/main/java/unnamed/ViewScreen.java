package unnamed;

/**
 * The screen a view reports to.
 */
public interface ViewScreen {
}
