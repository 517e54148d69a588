/*
 * TimedAnimation subtype made for a Game; its constructor keeps nothing from it.
 */
package unnamed;

final class FlyInAnimation extends TimedAnimation {

    FlyInAnimation(Game game) {
    }
}
