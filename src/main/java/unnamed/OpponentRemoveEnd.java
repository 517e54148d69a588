package unnamed;

/**
 * Told when the other player's fly-out animation ends; it ends as the own one does.
 */
final class OpponentRemoveEnd extends SelfRemoveEnd {

    OpponentRemoveEnd(Game game) {
        super(game);
    }
}
