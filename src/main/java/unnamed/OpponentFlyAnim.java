package unnamed;

final class OpponentFlyAnim extends TimedAnimation {
    private final Game game;

    OpponentFlyAnim(Game game) {
        this.game = game;
    }
}
