/*
 * Callback contract for linking, unlinking and checking links between StringUtil pairs.
 */
package unnamed;

public interface Linker {
    void onLink(StringUtil from, StringUtil to);

    void onUnlink(StringUtil from, StringUtil to);

    boolean canLink(StringUtil from, StringUtil to, int index);
}
