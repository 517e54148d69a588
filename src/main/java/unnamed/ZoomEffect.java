/*
 * Takes a GameOverScreen but stores nothing and adds nothing to TimedAnimation.
 */
package unnamed;

final class ZoomEffect extends TimedAnimation {

    ZoomEffect(GameOverScreen screen) {
    }
}
