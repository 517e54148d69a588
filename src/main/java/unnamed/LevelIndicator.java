package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a level as three cells from a strip image: a digit, a separator and a suffix.
 */
public final class LevelIndicator extends Widget {
    int points = 0;
    private Image iconImage;
    private int cellWidth;
    private int cellHeight;

    /**
     * The strip is split into 12 equal cells, and the widget is three cells wide and one cell
     * tall. x, y and anchor are not used; the position is always 0,0.
     */
    public LevelIndicator(final int x, final int y, final int anchor, final Game game) {
        this.setPosition(0, 0);
        this.iconImage = game.levelImage.image;
        this.cellWidth = this.iconImage.getWidth() / 12;
        this.cellHeight = this.iconImage.getHeight();
        super.width = this.cellWidth * 3;
        super.height = this.cellHeight;
    }

    public final void paintContent(final Graphics graphics) {
        String s = "";
        // Points fall into bands of 100. 0..99 is "1-级" and -1..-100 is "2-级", with each further
        // 100 below zero adding one up to "9-级" below -700. 100..199 is "1-段", rising to "9-段" at
        // 900 and above. For example, 250 gives "2-段" and -150 gives "3-级".
        if (this.points < -700L) {
            s = "9-级";
        }
        else if (this.points < -600L && this.points >= -700L) {
            s = "8-级";
        }
        else if (this.points < -500L && this.points >= -600L) {
            s = "7-级";
        }
        else if (this.points < -400L && this.points >= -500L) {
            s = "6-级";
        }
        else if (this.points < -300L && this.points >= -400L) {
            s = "5-级";
        }
        else if (this.points < -200L && this.points >= -300L) {
            s = "4-级";
        }
        else if (this.points < -100L && this.points >= -200L) {
            s = "3-级";
        }
        else if (this.points < 0L && this.points >= -100L) {
            s = "2-级";
        }
        else if (this.points < 100L && this.points >= 0L) {
            s = "1-级";
        }
        else if (this.points < 200L && this.points >= 100L) {
            s = "1-段";
        }
        else if (this.points < 300L && this.points >= 200L) {
            s = "2-段";
        }
        else if (this.points < 400L && this.points >= 300L) {
            s = "3-段";
        }
        else if (this.points < 500L && this.points >= 400L) {
            s = "4-段";
        }
        else if (this.points < 600L && this.points >= 500L) {
            s = "5-段";
        }
        else if (this.points < 700L && this.points >= 600L) {
            s = "6-段";
        }
        else if (this.points < 800L && this.points >= 700L) {
            s = "7-段";
        }
        else if (this.points < 900L && this.points >= 800L) {
            s = "8-段";
        }
        else if (this.points >= 900L) {
            s = "9-段";
        }
        for (int length = s.length(), i = 0; i < length; ++i) {
            final char c = s.charAt(i);
            // the strip holds the digits 1-9, then 段, 级 and '-'
            int sourceX = 0;
            switch (c) {
                case '-':
                    sourceX = this.cellWidth * 11;
                    break;
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    // '1' maps to cell 0 and '9' to cell 8, so '4' starts at 3 * cellWidth.
                    sourceX = this.cellWidth * (short) (c - 49);
                    break;
                case '段':
                    sourceX = this.cellWidth * 9;
                    break;
                case '级':
                    sourceX = this.cellWidth * 10;
                    break;
                default:
                    break;
            }
            // Character i is drawn at x = i * cellWidth, so the three cells sit side by side.
            RegionRenderer.drawRegion(this.iconImage, this.cellWidth * i, 0, sourceX, 0, this.cellWidth, this.cellHeight, Graphics.TOP | Graphics.LEFT, graphics);
        }
    }
}
