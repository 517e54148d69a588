/*
 * Shows a string in the system font, either drawn by itself on one line or split by the wrapping
 * setText into disabled child TextLabels stacked one line height apart. Both setText forms drop
 * earlier children and resize the label. setAlignment then shifts each child within the label's
 * width. The stored alignment also places the single line in paintContent, which draws no text
 * while children exist.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text label, list item and soft-key caption. A text set with a wrap width is split into one
 * child TextLabel per line.
 */
public class TextLabel extends Widget {
    private String text = "";
    public int checkBoxColor = -1;
    public int focusColor = -1;
    public int backColor = -1;
    public int focusOrder;
    public boolean wrap;
    /**
     * Number of wrapped lines, or 1 for plain text. Empty text still wraps to 1 empty line; the
     * text ab plus a trailing newline gives 2, the second one empty.
     */
    public int lines = 1;
    public int lineHeight;
    private int alignment;
    private boolean wrapping = true;

    public TextLabel() {
        this("");
    }

    public TextLabel(String text) {
        textColor = 0;
        setText(text);
    }

    public String getText() {
        return text;
    }

    // One line, sized to the text
    public void setText(String text) {
        this.text = text == null ? "" : text;
        removeAllChildren();
        lines = 1;
        Font f = MainCanvas.systemFont;
        // The extra 2 pixels leave the 1-pixel margin that paintContent uses for left and right
        // alignment.
        setSize(f.stringWidth(this.text) + 2, getLineHeight());
    }

    /**
     * Wraps the text at width; with markup, [meta fontColor="decimal rgb" /] tags set the colour
     * of the text after them.
     */
    public void setText(String text, int width, boolean markup) {
        this.text = text == null ? "" : text;
        removeAllChildren();
        Font f = MainCanvas.systemFont;
        int color = textColor;
        int lineH = getLineHeight();
        int y = 0, maxW = 0;
        int count = 0;
        StringBuffer line = new StringBuffer();
        int lineColor = color;
        String s = this.text;
        int i = 0;
        while (i <= s.length()) {
            char c = i < s.length() ? s.charAt(i) : '\n';
            if (markup && c == '[' && s.startsWith("[meta", i)) {
                int end = s.indexOf("]", i);
                if (end > 0) {
                    int k = s.indexOf("fontColor=\"", i);
                    if (k > 0 && k < end) {
                        int q = s.indexOf('"', k + 11);
                        try {
                            // The value is decimal, so fontColor="255" gives blue. A bad number or
                            // a missing closing quote throws, which is caught, and the colour
                            // stays as it was.
                            color = Integer.parseInt(s.substring(k + 11, q));
                        } catch (Exception e) {}
                        // Each line has one colour: a tag at a line's start colours that line,
                        // while a tag in mid-line colours only the lines after it.
                        if (line.length() == 0) lineColor = color;
                    }
                    i = end + 1;
                    continue;
                }
            }
            // Lines break mid-word when the next char would pass width. The nonempty-line test
            // puts a char wider than width on a line of its own rather than looping. A width of 0
            // or less breaks only at newlines.
            boolean breakHere = c == '\n' || (width > 0 && f.stringWidth(line.toString()) + f.charWidth(c) > width && line.length() > 0);
            if (breakHere) {
                TextLabel piece = new TextLabel(line.toString());
                piece.textColor = lineColor;
                piece.enabled = false;
                piece.setPosition(0, y);
                addChild(piece);
                count++;
                if (piece.getWidth() > maxW) maxW = piece.getWidth();
                y += lineH;
                line.setLength(0);
                lineColor = color;
                // Only a newline is consumed; after an overflow break the same char starts the
                // next line.
                if (c == '\n') {
                    i++;
                    if (i > s.length()) break;
                }
                continue;
            }
            line.append(c);
            i++;
        }
        lines = count;
        // With a wrap width the label keeps that width, so narrower lines can be centred or
        // right-aligned within it.
        setSize(width > 0 ? width : maxW, y);
        setAlignment(alignment);
    }

    // 0 or Graphics.LEFT (4): left, Graphics.HCENTER (1): centred, Graphics.RIGHT (8): right
    public void setAlignment(int align) {
        alignment = align;
        for (int i = 0; i < getChildCount(); i++) {
            Widget w = getChild(i);
            int x = 0;
            // For example, width 200 and a child 60 wide give x = 70 when centred and x = 140 when
            // right-aligned; any other value gives 0.
            if (align == Graphics.HCENTER) x = (width - w.getWidth()) / 2;
            else if (align == Graphics.RIGHT) x = width - w.getWidth();
            w.setPosition(x, w.getY());
        }
    }

    public void setWrapping(boolean wrapping) {
        this.wrapping = wrapping;
    }

    private int getLineHeight() {
        return Math.max(lineHeight, MainCanvas.systemFont.getHeight());
    }

    public void paintContent(Graphics g) {
        paintBackground(g);
        if (getChildCount() > 0) return;
        int c = isSelected() && focusColor >= 0 ? focusColor : textColor;
        g.setColor(c < 0 ? 0 : c);
        g.setFont(MainCanvas.systemFont);
        int x = 1;
        if (alignment == Graphics.HCENTER) x = width / 2;
        else if (alignment == Graphics.RIGHT) x = width - 1;
        int anchor = alignment == Graphics.HCENTER ? Graphics.HCENTER : alignment == Graphics.RIGHT ? Graphics.RIGHT : Graphics.LEFT;
        // Centres one line vertically: a height of 20 with a 16-pixel font puts the top at 2.
        g.drawString(text, x, (height - MainCanvas.systemFont.getHeight()) / 2, Graphics.TOP | anchor);
    }
}
