package unnamed;

/**
 * Drop-down list panel (a ListBox shown as a popup).
 */
public class Panel extends ListBox {
}
