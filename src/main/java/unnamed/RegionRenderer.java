package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Draws a region of an image (digits, frame pieces); a null image draws nothing
public final class RegionRenderer {
    public static void drawRegion(Image image, int x, int y, int srcX, int srcY, int w, int h, int anchor, Graphics g) {
        if (image == null || w <= 0 || h <= 0) return;
        if (srcX < 0 || srcY < 0 || srcX + w > image.getWidth() || srcY + h > image.getHeight()) return;
        g.drawRegion(image, srcX, srcY, w, h, Sprite.TRANS_NONE, x, y, anchor);
    }
}
