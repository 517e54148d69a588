/*
 * TimedAnimation subtype made for a Game; its constructor keeps nothing from it.
 */
package unnamed;

final class FlyOutAnimation extends TimedAnimation {

    FlyOutAnimation(Game game) {
    }
}
