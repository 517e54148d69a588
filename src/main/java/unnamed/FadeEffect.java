/*
 * TimedAnimation subtype made for a GameOverScreen; its constructor keeps nothing from it.
 */
package unnamed;

final class FadeEffect extends TimedAnimation {

    FadeEffect(GameOverScreen screen) {
    }
}
