package unnamed;

final class FadeEffect extends TimedAnimation {
    private final GameOverScreen screen;

    FadeEffect(GameOverScreen screen) {
        this.screen = screen;
    }
}
