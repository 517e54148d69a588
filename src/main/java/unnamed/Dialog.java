package unnamed;

/**
 * Screen that a ForwardButton belongs to.
 */
public class Dialog extends Screen {
}
