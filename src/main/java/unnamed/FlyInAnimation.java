package unnamed;

final class FlyInAnimation extends TimedAnimation {
    private final Game game;

    FlyInAnimation(Game game) {
        this.game = game;
    }
}
