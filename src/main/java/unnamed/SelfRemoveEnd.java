package unnamed;

/**
 * Told when the fly-out animation ends; the seat is already cleared, so only the animation's
 * image reference is given back.
 */
class SelfRemoveEnd extends Widget {
    private final Game game;

    SelfRemoveEnd(Game game) {
        this.game = game;
    }

    public boolean dispatchEvent(Object source, Widget child) {
        game.animStore.releaseOne(game.flyOutAnim);
        return true;
    }
}
