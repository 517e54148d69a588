package unnamed;

/**
 * Screen that a ForwardButton belongs to; lineHeight is the height of one text line.
 */
public class Dialog extends Screen {
    public static int lineHeight = MainCanvas.systemFont.getHeight() + 2;
}
