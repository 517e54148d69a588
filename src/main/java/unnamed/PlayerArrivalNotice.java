/*
 * Shows a fixed 210 by 150 popup about one seated player on a FramePanel of the same size. It
 * draws a title line, then the player's name (shortened if needed) followed by a fixed message,
 * and below that the player's points, flee rate and win rate. The 2000 timeout set here is handed
 * to TimeoutTimer to act on.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PlayerArrivalNotice extends TimeoutTimer {
    private SeatedPlayer player;
    private FramePanel panel;
    private String title = "\u63d0\u793a\u4fe1\u606f";

    public PlayerArrivalNotice(Widget parent, SeatedPlayer player, int x, int y, int width, int height, Game game) {
        super(parent);
        setPosition(15, 143);
        this.width = 210;
        this.height = 150;
        this.player = player;
        // The frame matches the popup's own size and is painted first in paintContent, so all the
        // text lands on top of it.
        this.panel = new FramePanel(0, 0, 210, 150, game);
        this.timeout = 2000;
    }

    /**
     * Rows are spaced by font height: the title is centred half a line down, and the player lines
     * sit at rows 3, 4 and 5. Names longer than 3 characters are cut, so "abcdef" becomes
     * "abc...".
     */
    public final void paintContent(Graphics graphics) {
        panel.paint(graphics);
        int lineHeight = graphics.getFont().getHeight();
        int stringWidth = graphics.getFont().stringWidth(title);
        graphics.setColor(178, 130, 108);
        // The title is centred by measuring it with the current font, so it stays centred whatever
        // font the Graphics carries.
        graphics.drawString(title, (width - stringWidth) / 2, lineHeight / 2, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(123, 158, 200);
        String name;
        if ((name = player.name).length() > 3) {
            name = new StringBuffer().append(name.substring(0, 3)).append("...").toString();
        }
        graphics.drawString(name, 10, lineHeight * 3, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(178, 130, 108);
        // This fixed text starts where the possibly shortened name ends, measured with the same
        // font, so both read as one line in two colours.
        graphics.drawString("\u8fdb\u5165\u623f\u95f4", 10 + graphics.getFont().stringWidth(name), lineHeight * 3, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(new StringBuffer().append("\u79ef\u5206:").append(this.player.points).toString(), 10, lineHeight * 4, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(new StringBuffer().append("\u9003\u8dd1\u7387:").append(this.player.fleeRate).append("%    ").append("\u80dc\u7387\uff1a").append(this.player.winRate).append("%").toString(), 10, lineHeight * 5, Graphics.TOP | Graphics.LEFT);
    }
}
