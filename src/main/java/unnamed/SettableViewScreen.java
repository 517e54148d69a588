package unnamed;

/**
 * A screen that can be set on a view.
 */
public interface SettableViewScreen extends ViewScreen {
}
