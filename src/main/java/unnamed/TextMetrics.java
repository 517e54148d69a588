/*
 * Minimum line height: system font height plus two, read at class load.
 */
package unnamed;

public final class TextMetrics {
    public static int minLineHeight = MainCanvas.systemFont.getHeight() + 2;
}
