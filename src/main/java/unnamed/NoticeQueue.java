package unnamed;

import java.util.Calendar;
import java.util.Vector;

public final class NoticeQueue {

    private static Vector archive = new Vector();
    private static int archiveSize = 0;
    private static Vector undoStack = new Vector();
    private static int undoSize = 0;
    private static Vector history = new Vector();
    private static int historySize = 0;

    /**
     * Set move list
     **/
    public static void setHistory(Vector vector) {
        if (vector == null)
            return;
        // The given vector is kept, not copied. historySize records its size at this moment.
        NoticeQueue.history = vector;
        NoticeQueue.historySize = NoticeQueue.history.size();
    }

    public static Notice peekHistory() {
        if (history != null && history.size() > 0) {
            Notice move = (Notice) history.elementAt(0);
            return move;
        }
        return null;
    }

    /**
     * @return size of history
     */
    public static int getHistorySize() {
        return historySize;
    }

    /**
     * @return number of moves in the undo stack
     */
    public static int getUndoSize() {
        return undoSize;
    }

    public static void undo() {
        if (history == null || history.size() == 0 || undoStack == null)
            return;
        // Caps the undo stack by dropping the oldest entry at index 0 once it holds more than 20,
        // so it settles at 21 entries after the add below.
        if (undoStack.size() > 20) {
            --undoSize;
            undoStack.removeElementAt(0);
        }
        Notice move = peekHistory();
        // History is consumed from the front; its head is the move being undone.
        history.removeElementAt(0);
        --historySize;
        // Clamped so the counter never goes below zero.
        if (historySize < 0)
            historySize = 0;
        Calendar calendar = Calendar.getInstance();
        StringBuffer stringBuffer;
        (stringBuffer = new StringBuffer()).append('(')
                .append(calendar.get(Calendar.YEAR)).append('-')
                .append(calendar.get(Calendar.MONTH) + 1).append('-')
                .append(calendar.get(Calendar.DATE)).append(' ')
                .append(calendar.get(Calendar.HOUR_OF_DAY)).append(':')
                .append(TextUtils.padTwoDigits(calendar.get(Calendar.MINUTE))).append(':')
                .append(TextUtils.padTwoDigits(calendar.get(Calendar.SECOND))).append(") ");
        stringBuffer.toString();
        undoStack.addElement(move);
        ++undoSize;
    }

    /**
     * Moves one undone move from the undo stack to the archive. An index out of range, or any
     * exception, gives null.
     */
    public static Notice archiveMove(int moveIndex) {
        try {
            if (undoStack == null || undoStack.size() == 0 || archive == null
                    || moveIndex < 0 || moveIndex >= undoStack.size())
                return null;
            Notice move = (Notice) undoStack.elementAt(moveIndex);
            undoStack.removeElementAt(moveIndex);
            --undoSize;
            if (undoSize < 0)
                undoSize = 0;
            archive.addElement(move);
            ++archiveSize;
            Stats.increment(1);
            return move;
        } catch (Exception e) {
            return null;
        }
    }

}
