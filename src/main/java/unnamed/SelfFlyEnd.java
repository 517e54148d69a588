package unnamed;

/**
 * Told when the fly-in animation ends: the arriving player is shown again and the animation's
 * image reference is given back.
 */
class SelfFlyEnd extends Widget {
    final Game game;

    SelfFlyEnd(Game game) {
        this.game = game;
    }

    SeatedPlayer arriving() {
        return game.selfPlayer;
    }

    public boolean dispatchEvent(Object source, Widget child) {
        if (arriving() != null) {
            arriving().visible = true;
        }
        game.animStore.releaseOne(game.flyInAnim);
        return true;
    }
}
