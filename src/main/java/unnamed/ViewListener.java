package unnamed;

/**
 * Handed to the view when it is built.
 */
public interface ViewListener {
}
