package unnamed;

/**
 * Told when the fly-in animation ends: the arriving player is shown again and the animation's
 * image reference is given back.
 */
final class OpponentFlyEnd extends Widget {
    private final Game game;

    OpponentFlyEnd(Game game) {
        this.game = game;
    }

    public boolean dispatchEvent(Object source, Widget child) {
        if (game.opponentPlayer != null) {
            game.opponentPlayer.visible = true;
        }
        game.animStore.releaseAll(game.selfAnim);
        return true;
    }
}
