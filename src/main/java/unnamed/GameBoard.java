package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The 15 by 15 board, 16 px between points. A cell holds bit 1 white, 2 black, 4 last move or
 * offered pair, 8 the first point of a pair being chosen.
 */
public final class GameBoard extends Widget {
    public short[][] cells = new short[15][15];
    public int[][] moveOrder = new int[15][15];
    public int moveCount;
    public byte[] cursor = new byte[] { 7, 7 };
    // The winning line to highlight, or null
    public short[][] winningLine;
    private Game game;

    public GameBoard(int x, int y, int w, int h, Game game) {
        setBounds(x, y, w, h);
        this.game = game;
    }

    public void paintContent(Graphics g) {
        g.setColor(0x6b4a2b);
        for (int i = 0; i < 15; i++) {
            g.drawLine(8, 8 + i * 16, 8 + 14 * 16, 8 + i * 16);
            g.drawLine(8 + i * 16, 8, 8 + i * 16, 8 + 14 * 16);
        }
        for (int i = 0; i < 15; i++) {
            for (int j = 0; j < 15; j++) {
                int c = cells[i][j];
                if (c == 0) {
                    continue;
                }
                int x = 8 + i * 16;
                int y = 8 + j * 16;
                g.setColor((c & 1) != 0 ? 0xffffff : 0x000000);
                g.fillArc(x - 7, y - 7, 14, 14, 0, 360);
                g.setColor(0x404040);
                g.drawArc(x - 7, y - 7, 14, 14, 0, 360);
                if ((c & 8) != 0) {
                    g.setColor(0x00a000);
                    g.drawRect(x - 5, y - 5, 10, 10);
                } else if ((c & 4) != 0) {
                    g.setColor(0xff0000);
                    g.fillRect(x - 2, y - 2, 4, 4);
                }
            }
        }
        if (winningLine != null) {
            g.setColor(0xff0000);
            for (int k = 0; k < winningLine.length; k++) {
                g.drawArc(8 + winningLine[k][0] * 16 - 8, 8 + winningLine[k][1] * 16 - 8, 16, 16, 0, 360);
            }
        }
        int cx = 8 + cursor[0] * 16;
        int cy = 8 + cursor[1] * 16;
        g.setColor(0xff0000);
        g.drawRect(cx - 8, cy - 8, 15, 15);
    }

    // A tap moves the cursor to the point and places a stone there as key 5 does
    public boolean handlePointerPress(int x, int y) {
        if (x < 0 || y < 0 || x >= 240 || y >= 240) {
            return false;
        }
        cursor[0] = (byte) (x / 16);
        cursor[1] = (byte) (y / 16);
        game.handleKeyPress(Canvas.KEY_NUM5, 0);
        return true;
    }
}
