package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The table backdrop, painted under the seats, the board and the popups.
 */
public final class BoardBackground extends Widget {
    public BoardBackground(int x, int y, int w, int h, Game game) {
        setBounds(x, y, w, h);
    }

    public void paintContent(Graphics g) {
        g.setColor(0x8a5a2b);
        g.fillRect(0, 0, width, height);
        g.setColor(0xdcb35c);
        g.fillRect(0, 69, 240, 240);
    }
}
