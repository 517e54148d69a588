package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PlayerArrivalNotice extends TimeoutTimer {
    private SeatedPlayer room;
    private FramePanel panel;
    private String title = "\u63d0\u793a\u4fe1\u606f";

    /**
     * x, y, width and height are ignored. The dialog is always 210 by 150 at (15, 143), with a
     * timeout of 2000.
     */
    public PlayerArrivalNotice(Widget parent, SeatedPlayer room, int x, int y, int width, int height, Game game) {
        super(parent);
        setPosition(15, 143);
        this.width = 210;
        this.height = 150;
        this.room = room;
        this.panel = new FramePanel(0, 0, 210, 150, game);
        int defaultTimeout = 2000;
        PlayerArrivalNotice self = this;
        this.timeout = 2000;
    }

    /**
     * Rows are spaced by font height: the title is centred half a line down, and the room lines
     * sit at rows 3, 4 and 5. Names longer than 3 characters are cut, so "abcdef" becomes
     * "abc...".
     */
    public final void paintContent(Graphics graphics) {
        panel.paint(graphics);
        int height = graphics.getFont().getHeight();
        int stringWidth = graphics.getFont().stringWidth(title);
        graphics.setColor(178, 130, 108);
        graphics.drawString(title, (width - stringWidth) / 2, height / 2, 20);
        graphics.setColor(123, 158, 200);
        String name;
        if ((name = room.name).length() > 3) {
            name = new StringBuffer().append(name.substring(0, 3)).append("...").toString();
        }
        graphics.drawString(name, 10, height * 3, 20);
        graphics.setColor(178, 130, 108);
        graphics.drawString("\u8fdb\u5165\u623f\u95f4", 10 + graphics.getFont().stringWidth(name), height * 3, 20);
        graphics.drawString(new StringBuffer().append("\u79ef\u5206:").append(this.room.points).toString(), 10, height * 4, 20);
        graphics.drawString(new StringBuffer().append("\u9003\u8dd1\u7387:").append(this.room.fleeRate).append("%    ").append("\u80dc\u7387\uff1a").append(this.room.winRate).append("%").toString(), 10, height * 5, 20);
    }
}
