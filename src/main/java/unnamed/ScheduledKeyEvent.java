package unnamed;

public final class ScheduledKeyEvent {
	char character;
	int position;
	Callback callback;
	int frameCount;

	public ScheduledKeyEvent(CallbackScheduler scheduler, int position, char character, int delay, Callback callback) {
		this.character = '\u0000';
		this.position = 0;
		this.callback = null;
		this.frameCount = 0;
		this.character = character;
		this.position = position;
		this.frameCount = delay / 500;
		if (this.frameCount <= 0) {
			this.frameCount = 1;
		}

		this.callback = callback;
	}
}
