package unnamed;

final class SelfFlyAnim extends TimedAnimation {
    private final Game game;

    SelfFlyAnim(Game game) {
        this.game = game;
    }
}
