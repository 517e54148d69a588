package unnamed;

/**
 * Drop-down list panel (a ClickArea shown as a popup).
 */
public class Panel extends ClickArea {
}
