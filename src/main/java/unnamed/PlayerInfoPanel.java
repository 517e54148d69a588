package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player information popup: the zone title, then name, level, points and rates of each
 * seated player. Any key or tap closes it; the left soft key then acts on the table.
 */
public final class PlayerInfoPanel extends Widget {
    // Not read here: the panel stays until a key or tap closes it
    public boolean autoClose = true;
    private SeatedPlayer[] seats;
    private short mySeat;
    private String title;
    private Image selfIcon;
    private Image otherIcon;

    public PlayerInfoPanel(SeatedPlayer[] seats, short mySeat, String title, Image selfIcon, Image otherIcon, int width) {
        this.selfIcon = selfIcon;
        this.otherIcon = otherIcon;
        int line = Font.getDefaultFont().getHeight();
        setSize(width, line * 9 + 12);
        setSeats(seats, mySeat, title);
    }

    public final void setSeats(SeatedPlayer[] seats, short mySeat, String title) {
        this.seats = seats;
        this.mySeat = mySeat;
        this.title = title;
    }

    public void paintContent(Graphics g) {
        int line = g.getFont().getHeight();
        g.setColor(0xfff4d6);
        g.fillRoundRect(0, 0, width, height, 10, 10);
        g.setColor(0x6b4a2b);
        g.drawRoundRect(0, 0, width - 1, height - 1, 10, 10);
        g.setColor(0xb2826c);
        g.drawString(title == null ? "" : title, width / 2, 4, Graphics.TOP | Graphics.HCENTER);
        int y = 4 + line + 4;
        for (int i = 0; seats != null && i < seats.length; i++) {
            SeatedPlayer seat = seats[i];
            if (seat == null) {
                continue;
            }
            Image icon = seat.seatIndex == mySeat ? selfIcon : otherIcon;
            int x = 6;
            if (icon != null) {
                g.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
                x += icon.getWidth() + 4;
            }
            g.setColor(0x7b9ec8);
            g.drawString(seat.name == null ? Integer.toString(seat.id) : seat.name, x, y, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xb2826c);
            g.drawString(new StringBuffer().append("\u7ea7\u522b:").append(GameTableScreen.getLevelName(seat.points)).append("  \u79ef\u5206:")
                    .append(seat.points).toString(), x, y + line, Graphics.TOP | Graphics.LEFT);
            g.drawString(new StringBuffer().append("\u80dc\u7387:").append(seat.winRate).append("%  \u9003\u8dd1\u7387:")
                    .append(seat.fleeRate).append("%").toString(), x, y + line * 2, Graphics.TOP | Graphics.LEFT);
            y += line * 3 + 8;
        }
    }

    private boolean close(int keyCode) {
        GameTableScreen table = (GameTableScreen) owner;
        if (table != null) {
            table.removePopup(this);
            // The left soft key that the table shows over the panel acts once the panel is gone.
            if (keyCode == AppManager.KEY_LEFT && table.leftSoftKey != null) {
                table.dispatchEvent(table.leftSoftKey, table);
            }
            table.refreshMenu();
        }
        return true;
    }

    public boolean handleKeyPress(int keyCode, int gameAction) {
        return close(keyCode);
    }

    public boolean handlePointerPress(int x, int y) {
        return close(0);
    }
}
