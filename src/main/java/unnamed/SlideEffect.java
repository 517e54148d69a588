/*
 * A TimedAnimation made from a GameOverScreen, which the constructor ignores.
 */
package unnamed;

final class SlideEffect extends TimedAnimation {

    SlideEffect(GameOverScreen screen) {
    }
}
