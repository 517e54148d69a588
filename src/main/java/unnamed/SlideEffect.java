package unnamed;

final class SlideEffect extends TimedAnimation {
    private final GameOverScreen screen;

    SlideEffect(GameOverScreen screen) {
        this.screen = screen;
    }
}
