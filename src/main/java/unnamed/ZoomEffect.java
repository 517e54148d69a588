package unnamed;

final class ZoomEffect extends TimedAnimation {
    private final GameOverScreen screen;

    ZoomEffect(GameOverScreen screen) {
        this.screen = screen;
    }
}
