package unnamed;

/**
 * A screen that can be set on a view.
 */
public interface Screen2 extends ViewScreen {
}
