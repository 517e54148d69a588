package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The screen shown when a game is over.<br>
 * Plays a result animation (slide, fade or zoom) and music, and closes itself
 * after a timeout.<br>
 */
public final class GameOverScreen extends MessageBox {

	private Widget continueKey;

	private Widget exitKey;

	private Widget exitTarget;

	private Widget continueTarget;

	private Widget changeTableTarget;

	/**
	 * Receives the chosen target
	 */
	private Widget listener;

	/**
	 * Currently active game instance
	 */
	private Game game;

	private FramePanel frame;

	/**
	 * Time the screen was created
	 */
	private long startTime;

	/**
	 * Time for the screen to be displayed
	 */
	private int timeoutMillis = 10000;

	/**
	 * Animation data pack
	 */
	private GameDataStore aniPack;

	/**
	 * Animation for result 1
	 */
	private Animation winSprite;

	/**
	 * Animation for result -1
	 */
	private Animation lossSprite;

	/**
	 * Animation for result 0
	 */
	private Animation tieSprite;

	/**
	 * @param screen
	 *            receiver of the chosen target.
	 * @param x
	 *            unused.
	 * @param y
	 *            unused.
	 * @param width
	 *            unused.
	 * @param height
	 *            unused.
	 * @param result
	 *            result of the game (-1, 0 or 1).
	 * @param message
	 *            Message to be drawn in the MessageBox.
	 * @param game
	 *            Current game instance.
	 */
	public GameOverScreen(Widget screen, int x, int y, int width,
			int height, byte result, String message, Game game) {
		super(screen, null);
		// Requests a collection before the animation pack and the 210 by 210 frame are allocated.
		System.gc();
		listener = screen;
		super.offsetX = 0;
		super.offsetY = 0;
		setLayoutMode(0);
		setHeader(null, null);
		// Both fields are still null at this point, so the box starts with no buttons until
		// setSoftKeys is called again.
		setSoftKeys(exitKey, continueKey);
		super.content = null;
		this.game = game;
		setHeader(null, text);
		startTime = System.currentTimeMillis();
		setPosition(15, 85);

		// Item (4, 0) of the pack must be an AnimationSet with at least three children, in the
		// order result 1, -1, 0.
		aniPack = GameDataStore.load("/fiveGameOverAni.pak");
		AnimationSet aset = (AnimationSet) aniPack.getItem(4, 0);
		winSprite = (Animation) aset.getChild(0);
		winSprite.loop = true;
		lossSprite = (Animation) aset.getChild(1);
		lossSprite.loop = true;
		tieSprite = (Animation) aset.getChild(2);
		tieSprite.loop = true;
		aniPack.collectAll(new AnimNode[] { winSprite, lossSprite,
				tieSprite });

		fullWidth = 210;
		fullHeight = 210;
		frame = new FramePanel(0, 0, 210, 210, game);

		addChild(frame);

		// Result -1 slides, 0 fades and 1 zooms; any other value shows no animation.
		switch (result) {
		case -1: {
			aniPack.collectOne(lossSprite);
			lossSprite.reset(0);

			Widget sprite = lossSprite
					.createPanel();
			TimedAnimation sle = new SlideEffect(this);
			sle.setSize(sprite.getWidth(), sprite.getHeight());
			sle.addChild(sprite);
			sle.visible = true;
			sle.attachTo(this);
			sle.startAnimation(1000, 1);
			sle.setPosition(0, 0);
			break;
		}
		case 0: {
			aniPack.collectOne(tieSprite);
			tieSprite.reset(0);

			Widget sprite = tieSprite
					.createPanel();
			TimedAnimation fe = new FadeEffect(this);
			fe.setSize(sprite.getWidth(), sprite.getHeight());
			fe.addChild(sprite);
			fe.visible = true;
			fe.attachTo(this);
			fe.startAnimation(1000, 1);
			fe.setPosition(0, 0);
			break;
		}
		case 1: {
			aniPack.collectOne(winSprite);
			winSprite.reset(0);

			Widget sprite = winSprite
					.createPanel();
			TimedAnimation ze = new ZoomEffect(this);
			ze.setSize(sprite.getWidth(), sprite.getHeight());
			ze.addChild(sprite);
			ze.visible = true;
			ze.attachTo(this);
			ze.startAnimation(1000, 1);
			ze.setPosition(0, 0);
			break;
		}
		default:
			break;
		}

		TextLabel label = new TextLabel(message);
		label.textColor = 3150352;
		// For every result, the label is placed two default-font lines above the win sprite's
		// base height.
		label.setPosition(25, winSprite.getBaseHeight() - (Font.getDefaultFont().getHeight() << 1));

		addChild(label);
		// Only result 1 plays the win music; 0 and -1 both play the game-over music.
		if (result == 1) {
			SoundPlayer.playMusic("/win.mid", 1, true);
		} else {
			SoundPlayer.playMusic("/over.mid", 1, true);
		}
		if (SettingsScreen.vibrationEnabled) {
			AppController.getInstance().getDisplay()
					.vibrate(300);
		}
	}

	/**
	 * Assigns new buttons to the current MessageBox.<br>
	 */
	public final void setSoftKeys(Widget left, Widget right) {
		super.setSoftKeys(left, right);
		continueKey = right;
		exitKey = left;
		// Focus returns to the first button whenever the buttons change.
		focusIndex = 0;
	}

	/**
	 * Handles the buttons of this screen.<br>
	 */
	public final boolean dispatchEvent(Object source, Widget sender) {
		// Exit key: when games remain, a confirmation dialog is shown instead of notifying the
		// listener, and the session goes on unless it is confirmed. Otherwise the session ends.
		if (exitKey == source) {
			close();
			if (game.unfinishedGames > 0) {
				MessageBox dialog = new MessageBox(
						game, exitTarget);
				dialog.setText("你还有" + game.unfinishedGames + "盘棋未下，是否强行退出？");
				dialog.show();
			} else {
				if (listener != null)
					listener.dispatchEvent(exitTarget, sender);
				game.endSession();
			}
			// The listener has the exit target; passed on again as a soft key it would ask twice.
			return true;
		} else if (continueKey == source) {
			close();
			if (listener != null)
				listener.dispatchEvent(continueTarget, sender);
		} else if (centerButton == source) {
			// Center button works like the exit key, but uses changeTableTarget and closes last.
			if (game.unfinishedGames > 0) {
				MessageBox dialog = new MessageBox(
						game, changeTableTarget);
				dialog.setText("你还有" + game.unfinishedGames + "盘棋未下，是否强行换桌？");
				dialog.show();
			} else {
				if (owner != null)
					listener.dispatchEvent(changeTableTarget, sender);
				game.endSession();
			}
			close();
		}
		// Every command is reported as handled, whatever the parent returns.
		if (super.dispatchEvent(source, sender))
			return true;
		return true;
	}

	/**
	 * Assigns the screens that the user will navigate to from this
	 * GameOverScreen.<br>
	 */
	public final void setTargets(Widget onExit, Widget onChangeTable,
			Widget onContinue) {
		// Targets stay null until this is called, and null is then what the listener receives.
		exitTarget = onExit;
		changeTableTarget = onChangeTable;
		continueTarget = onContinue;
	}

	/**
	 * Closes the screen and sends the continue target once the timeout has passed.<br>
	 */
	public final void tick() {
		super.tick();
		// After timeoutMillis (10 seconds by default) with no choice, the screen closes and the
		// continue target is sent with this screen as sender.
		if (System.currentTimeMillis() - startTime <= timeoutMillis) {
		} else {
			close();
			if (listener != null)
				listener.dispatchEvent(continueTarget, this);
		}
	}
}
