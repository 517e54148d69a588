/*
 * Paints a fill colour and a tiled image over the whole panel, or only over the band set by
 * setCrop, then its text; the panel starts disabled.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Background panel: the fill colour and a tiled image; setCrop limits it to a horizontal band.
 */
public class BackgroundPanel extends Widget {
    private Image tile;
    /**
     * A negative cropTop means no crop, so the band is the full height and cropHeight is ignored.
     */
    private int cropTop = -1, cropHeight;

    public BackgroundPanel() {
        enabled = false;
    }

    public BackgroundPanel(Image tile) {
        this();
        this.tile = tile;
    }

    public void setCrop(int top, int h) {
        cropTop = top;
        cropHeight = h;
    }

    public void paintContent(Graphics g) {
        int top = cropTop >= 0 ? cropTop : 0;
        int h = cropTop >= 0 ? cropHeight : height;
        if (fillColor >= 0) {
            g.setColor(fillColor);
            g.fillRect(0, top, width, h);
        }
        if (tile != null && tile.getWidth() > 0 && tile.getHeight() > 0) {
            // The current clip is saved here and restored after tiling, so the band clip does not
            // narrow paintText.
            int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
            g.clipRect(0, top, width, h);
            // Rows start at the band top and columns at 0; for example, a 16 px tile over a 40 px
            // band draws rows at top, top+16 and top+32, and the clip cuts off the last row.
            for (int y = top; y < top + h; y += tile.getHeight()) {
                for (int x = 0; x < width; x += tile.getWidth()) {
                    g.drawImage(tile, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            g.setClip(cx, cy, cw, ch);
        }
        paintText(g);
    }
}
