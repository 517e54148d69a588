package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Table with rows
public final class Table extends AnimNode {
    /**
     * Exactly this many rows are always created. Only the first count rows from the stream are
     * read, and the rest stay unloaded.
     */
    private int rowCount = 4; // Number of rows
    Vector rows = new Vector(); // Row vector

    // Always returns the second row; the index is not used
    private Row getRow(int index) {
        // At least two rows must exist, which load guarantees.
        return (Row)rows.elementAt(1);
    }

    // Paint table at specified location
    public final void paintAt(Graphics g, int x, int y) {
        g.translate(x, y);
        Row row;
        Vector cellsVector;
        int rowIdx;
        AnimationSet cellAnim;
        Animation cellAnimation;
        int stepY = 0, stepX = 0, originY = 0, originX = 0;
        for (rowIdx = 0; rowIdx < rows.size(); rowIdx++) {
            row = (Row)rows.elementAt(rowIdx);
            // Every row is painted at the table origin with zero offsets.
            row.paintCells(g, originX, originY, stepX, stepY);
        }
        // Advance the current frame of each cell in the second row
        if (getRow(1) != null) {
            row = getRow(1);
            cellsVector = row.cells;
            for (rowIdx = 0; rowIdx < cellsVector.size(); rowIdx++) {
                cellAnim = (AnimationSet)cellsVector.elementAt(rowIdx);
                // Each cell's current frame advances once per paint, so the animation speed
                // follows the paint rate.
                cellAnimation = (Animation)cellAnim.getChild(cellAnim.frameIndex);
                if (cellAnimation != null) cellAnimation.nextFrame();
            }
        }
        g.translate(-x, -y);
    }

    // Load table from stream
    public final void load(DataInputStream in, int version) throws IOException {
        // The base fields come first in the stream, so this call must precede the row count.
        super.load(in, version);
        short count = in.readShort();
        // Loading again replaces all earlier rows.
        rows.removeAllElements();
        for (int i = 0; i < rowCount; i++) {
            Row row = new Row(i);
            if (i < count) row.load(in, version);
            rows.addElement(row);
        }
    }
}
