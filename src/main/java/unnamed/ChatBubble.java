package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A chat speech bubble under a seat. Style 0 is this seat's (tail to the left), 1 the other
 * player's (tail to the right).
 */
public final class ChatBubble extends Widget {
    private byte style;

    public ChatBubble(int x, int y, int w, byte style, Game game) {
        setBounds(x, y, w, 46);
        this.style = style;
    }

    public void paintContent(Graphics g) {
        int tx = style == 0 ? 20 : width - 20;
        g.setColor(0xfff4d6);
        g.fillRoundRect(0, 8, width, height - 8, 10, 10);
        g.fillTriangle(tx - 6, 8, tx + 6, 8, tx, 0);
        g.setColor(0x6b4a2b);
        g.drawRoundRect(0, 8, width - 1, height - 9, 10, 10);
    }
}
