package unnamed;

/**
 * The text inside a chat bubble. When its time runs out the bubble is taken off the table.
 */
final class BubbleTextBox extends BaseTextBox {
    private final Game game;
    private final Widget bubble;
    private final SeatedPlayer player;

    BubbleTextBox(Game game, Widget bubble, SeatedPlayer player) {
        this.game = game;
        this.bubble = bubble;
        this.player = player;
    }

    public void tick() {
        super.tick();
        if (!visible) {
            game.removeChild(bubble);
            if (game.chatBubbles[player.seatIndex] == bubble) {
                game.chatBubbles[player.seatIndex] = null;
            }
        }
    }
}
