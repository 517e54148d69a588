package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A player seated at the table: the avatar drawn at the seat and the server's player record.
 */
public class SeatedPlayer extends Widget {
    public int id;
    public String name;
    public int rarity;
    public short seatIndex;
    public int price;
    public int expireTime;
    public int status;
    public int winRate;
    public int fleeRate;
    public int points;
    public int iconIndex;
    public int flags;
    // Rounds won at this table, counted locally
    public int winCount;

    public SeatedPlayer() {
        setSize(31, 36);
    }

    public final void setIconIndex(int index) {
        iconIndex = index;
    }

    public void paintContent(Graphics g) {
        g.setColor(0xcfa972);
        g.fillRoundRect(0, 0, width, height, 6, 6);
        g.setColor(0x6b4a2b);
        g.drawRoundRect(0, 0, width - 1, height - 1, 6, 6);
        g.drawString(Integer.toString(iconIndex), width / 2, height / 2 - 6, Graphics.TOP | Graphics.HCENTER);
    }
}
