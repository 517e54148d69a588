package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The bar at the bottom of the table while the move limit is not in its last 30 seconds.
 */
public final class TimerPanel extends Widget {

    public TimerPanel(int x, int y, Game game) {
        setBounds(x, y, 40, 10);
    }

    public void paintContent(Graphics g) {
        g.setColor(0xcfa972);
        g.fillRoundRect(0, 2, width, height - 4, 6, 6);
    }
}
