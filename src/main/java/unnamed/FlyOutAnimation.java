package unnamed;

final class FlyOutAnimation extends TimedAnimation {
    private final Game game;

    FlyOutAnimation(Game game) {
        this.game = game;
    }
}
