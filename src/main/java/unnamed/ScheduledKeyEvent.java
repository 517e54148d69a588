/*
 * Holds a key event to be delivered later, with its callback and a delay counted in frames.
 */
package unnamed;

public final class ScheduledKeyEvent {
	char eventType;
	int keyCode;
	Callback callback;
	int frameCount;

	public ScheduledKeyEvent(CallbackScheduler scheduler, int keyCode, char eventType, int delay, Callback callback) {
		this.eventType = eventType;
		this.keyCode = keyCode;
		// A delay of 1200 gives 2 frames; anything under 500 gives 0, which is raised to 1.
		this.frameCount = delay / 500;
		if (this.frameCount <= 0) {
			this.frameCount = 1;
		}

		this.callback = callback;
	}
}
