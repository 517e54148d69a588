/*
 * Draws a seconds count as MM:SS using glyphs cut from one horizontal image strip. The constructor
 * takes the strip from the game's timerDigits, derives the glyph size from it and sizes the widget
 * to five glyphs. paintContent clamps the count, formats the text, and copies each character's
 * glyph into its own slot.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Timer widget showing MM:SS
public final class TimerWidget extends Widget {
    public int seconds;
    private Image digitsImage;
    private int digitWidth;
    private int digitHeight;

    // Constructor
    public TimerWidget(int x, int y, int z, Game game) {
        this.seconds = 0;
        setPosition(x, y);
        
        this.digitsImage = game.timerDigits.image;
        // The strip holds eleven equal glyphs, digits 0 to 9 and then the colon, so a 110-pixel
        // strip gives 10-pixel glyphs.
        this.digitWidth = digitsImage.getWidth() / 11; // 10 digits + colon
        this.digitHeight = digitsImage.getHeight();
        
        this.width = digitWidth * 5; // "MM:SS" = 5 chars
        this.height = digitHeight;
    }

    // Paint the timer
    public final void paintContent(Graphics g) {
        // A negative count is reset to zero in the field itself, so it draws as 00:00.
        if (this.seconds < 0) this.seconds = 0;
        // Minutes are not capped, so 3725 seconds gives 62:05.
        int minutes = this.seconds / 60;
        int secs = this.seconds % 60;

        // Format "MM:SS"
        StringBuffer sb = new StringBuffer();
        if (minutes < 10) sb.append('0');
        sb.append(minutes);
        sb.append(':');
        if (secs < 10) sb.append('0');
        sb.append(secs);

        int len = sb.length();
        for (int i = 0; i < len; i++) {
            char ch = sb.charAt(i);
            // Glyph slots sit side by side, so the colon lands at twice digitWidth.
            int xPos = digitWidth * i;
            int srcX = 0;

            // Map character to source X in image
            switch (ch) {
                case '0': srcX = digitWidth * 0; break;
                case '1': srcX = digitWidth * 1; break;
                case '2': srcX = digitWidth * 2; break;
                case '3': srcX = digitWidth * 3; break;
                case '4': srcX = digitWidth * 4; break;
                case '5': srcX = digitWidth * 5; break;
                case '6': srcX = digitWidth * 6; break;
                case '7': srcX = digitWidth * 7; break;
                case '8': srcX = digitWidth * 8; break;
                case '9': srcX = digitWidth * 9; break;
                case ':': srcX = digitWidth * 10; break;
            }

            // Draw the glyph from the digit strip
            RegionRenderer.drawRegion(digitsImage, xPos, 0, srcX, 0, digitWidth, digitHeight, Graphics.LEFT | Graphics.TOP, g);
        }
    }
}
