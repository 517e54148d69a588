package unnamed;

/**
 * Told when the other player's fly-in animation ends: that player is shown again.
 */
final class OpponentFlyEnd extends SelfFlyEnd {

    OpponentFlyEnd(Game game) {
        super(game);
    }

    SeatedPlayer arriving() {
        return game.opponentPlayer;
    }
}
