package unnamed;

/**
 * Used as a timer rather than drawn. It stays hidden and disabled, and each tick() call acts as
 * one tick.
 */
public class TimedAnimation extends Widget {
	private long lastTickTime;
	private long startTime;
	private int interval;
	public int repeats;
	private Widget target;
	private int soundDelay;

	public TimedAnimation() {
		this.soundDelay = -1;
		this.visible = false;
		this.enabled = false;
	}

	public final void startAnimation(int interval, int repeats) {
		this.interval = interval;
		this.repeats = repeats;
		this.lastTickTime = System.currentTimeMillis();
		this.startTime = this.lastTickTime;
		if (this.owner != null) {
			this.setOwner(this.owner);
		}

	}

	/**
	 * The first argument is unused. The interval is one second, and the music plays once, soundDelay
	 * milliseconds after the start.
	 */
	public final void startWithTimeout(int interval, int repeats, int soundDelay) {
		this.startAnimation(1000, repeats);
		this.soundDelay = soundDelay;
	}

	/**
	 * Attaches to the owner only while no target is set, so a restart does not add it twice.
	 */
	public final void setOwner(Widget owner) {
		super.setOwner(owner);
		if (this.target == null) {
			this.attachTo(this.owner);
		}

	}

	public final void attachTo(Widget target) {
		this.detach();
		(this.target = target).addChild(this);
	}

	/**
	 * target is cleared only when it still lists this widget as a child.
	 */
	public final void detach() {
		if (this.target != null && this.target.indexOfChild(this) >= 0) {
			this.target.removeChild(this);
			target = null;
		}

	}

	public void tick() {
		super.tick();
		if (this.repeats > 0) {
			long currentTimeMillis = System.currentTimeMillis();
			if (this.soundDelay >= 0 && currentTimeMillis >= this.startTime + this.soundDelay) {
				// Reset to -1 so the music plays once per start.
				this.soundDelay = -1;
				SoundPlayer.playMusic("/du.mid", 1, true);
			}
			// Each elapsed interval uses up one repeat. For example, interval 1000 and repeats 3
			// give three events about a second apart, then the timer detaches.
			if (currentTimeMillis >= this.lastTickTime + this.interval) {
				--this.repeats;
				this.lastTickTime = currentTimeMillis;
				if (this.owner != null) {
					this.owner.dispatchEvent(this, null);
					if (this.repeats == 0) {
						this.detach();
					}
				}

				AppManager.getInstance().requestPaint();
			}
		}

	}
}
