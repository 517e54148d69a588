package unnamed;

/**
 * Told when the fly-in animation ends: the arriving player is shown again and the animation's
 * image reference is given back.
 */
final class SelfFlyEnd extends Widget {
    private final Game game;

    SelfFlyEnd(Game game) {
        this.game = game;
    }

    public boolean dispatchEvent(Object source, Widget child) {
        if (game.selfPlayer != null) {
            game.selfPlayer.visible = true;
        }
        game.animStore.releaseAll(game.selfAnim);
        return true;
    }
}
