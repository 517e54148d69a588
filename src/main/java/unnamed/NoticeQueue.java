package unnamed;

import java.util.Calendar;
import java.util.Vector;

public final class NoticeQueue {

    private static Vector archive = new Vector();
    private static int archiveSize = 0;
    private static Vector shown = new Vector();
    private static int shownCount = 0;
    private static Vector pending = new Vector();
    private static int pendingCount = 0;

    /**
     * Set notice list
     **/
    public static void setNotices(Vector vector) {
        if (vector == null)
            return;
        // The given vector is kept, not copied. pendingCount records its size at this moment.
        NoticeQueue.pending = vector;
        NoticeQueue.pendingCount = NoticeQueue.pending.size();
    }

    public static Notice peekNotice() {
        if (pending != null && pending.size() > 0) {
            return (Notice) pending.elementAt(0);
        }
        return null;
    }

    /**
     * @return number of pending notices
     */
    public static int getPendingCount() {
        return pendingCount;
    }

    /**
     * @return number of notices on the shown list
     */
    public static int getShownCount() {
        return shownCount;
    }

    public static void markShown() {
        if (pending == null || pending.size() == 0 || shown == null)
            return;
        // Caps the shown list by dropping the oldest entry at index 0 once it holds more than 20,
        // so it settles at 21 entries after the add below.
        if (shown.size() > 20) {
            --shownCount;
            shown.removeElementAt(0);
        }
        Notice notice = peekNotice();
        // Pending notices are consumed from the front; the head is the notice being shown.
        pending.removeElementAt(0);
        --pendingCount;
        // Clamped so the counter never goes below zero.
        if (pendingCount < 0)
            pendingCount = 0;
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
        shown.addElement(notice);
        ++shownCount;
    }

    /**
     * Moves one shown notice from the shown list to the archive. An index out of range, or any
     * exception, gives null.
     */
    public static Notice archiveNotice(int index) {
        try {
            if (shown == null || shown.size() == 0 || archive == null
                    || index < 0 || index >= shown.size())
                return null;
            Notice notice = (Notice) shown.elementAt(index);
            shown.removeElementAt(index);
            --shownCount;
            if (shownCount < 0)
                shownCount = 0;
            archive.addElement(notice);
            ++archiveSize;
            Stats.increment(1);
            return notice;
        } catch (Exception e) {
            return null;
        }
    }

}
