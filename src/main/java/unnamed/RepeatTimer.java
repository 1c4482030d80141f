/*
 * Advances a list screen's scroll offset, hint flag and blink frame from one background thread,
 * which trigger creates once and then reuses. trigger resets the shared counters under the timer's
 * lock, and run reads them under the same lock on each tick. On platform 13, trigger sets the hint
 * directly and starts no thread.
 */
package unnamed;

/**
 * A single thread ticking every 300 ms that drives scrolling and blinking for one list screen at
 * a time.
 */
final class RepeatTimer extends Thread {
	private int threshold;
	private int pressTicks;
	private int cooldownTicks;
	private int repeatDelay;
	private int resetTicks;
	private boolean idle;
	private ItemListScreen screen;
	private static RepeatTimer instance;

	private RepeatTimer() {
		this.idle = true;
		this.start();
	}

	public static void trigger(final int threshold, final ItemListScreen widget) {
		if (DeviceUtil.getPlatform() == 13) {
			widget.showHint = true;
			widget.selectedOffset = 0;
			return;
		}
		if (RepeatTimer.instance == null) {
			RepeatTimer.instance = new RepeatTimer();
		}
		synchronized (RepeatTimer.instance) {
			widget.selectedOffset = 0;
			instance.threshold = threshold;
			widget.showHint = false;
			instance.pressTicks = -1;
			instance.resetTicks = -1;
			// Scrolling starts on the fourth tick, because 4 counts down to 0 before the first
			// 20-unit step.
			instance.repeatDelay = 4;
			instance.screen = widget;
			instance.idle = false;
		}
	}

	@Override
	public final void run() {
		while (true) {
			try {
				Thread.sleep(300L);
			} catch (Exception e) {
			}
			if (this.idle) {
				continue;
			}
			boolean needsRepaint = false;
			synchronized (this) {
				if (this.screen == null) {
					this.idle = true;
				}
				if (this.idle) {
					if (this.screen != null) {
						this.screen.selectedOffset = 0;
					}
					this.screen.showHint = false;
					ItemListScreen.blinkFrame = -1;
					this.screen = null;
					continue;
				}
				// Example with threshold 50: ticks 4, 5 and 6 give offsets 20, 40 and 60. At 60,
				// resetTicks becomes 8 and repeatDelay becomes -1, which stops the steps. After 7
				// more ticks the offset returns to 0 and threshold to -1.
				if (this.threshold >= 0) {
					if (this.repeatDelay > 0) {
						--this.repeatDelay;
					}
					if (this.repeatDelay == 0) {
						this.screen.selectedOffset += 20;
						if (this.screen.selectedOffset >= this.threshold) {
							this.resetTicks = 8;
							--this.repeatDelay;
						}
						needsRepaint = true;
					}
				}
				if (this.resetTicks > 0) {
					--this.resetTicks;
				}
				if (this.resetTicks == 0) {
					this.screen.selectedOffset = 0;
					--this.resetTicks;
					this.threshold = -1;
					needsRepaint = true;
				}
				if (this.pressTicks >= 0) {
					needsRepaint = true;
					--this.pressTicks;
				}
				this.screen.showHint = (this.pressTicks < 7 && this.pressTicks > 0);
				if (this.cooldownTicks >= 0) {
					--this.cooldownTicks;
				}
				if (ItemListScreen.blinking) {
					if (this.cooldownTicks <= 0) {
						this.cooldownTicks = 2;
					}
					// With blinking on, cooldown cycles 2, 1, so blinkFrame alternates 1 and 0 on
					// each tick.
					ItemListScreen.blinkFrame = this.cooldownTicks - 1;
					needsRepaint = true;
				} else {
					ItemListScreen.blinkFrame = -1;
					// When blinking turns off while the cooldown is still counting, one more
					// repaint runs so the last blink frame is drawn away.
					if (this.cooldownTicks >= 0) {
						needsRepaint = true;
					}
					this.cooldownTicks = -1;
				}
			}
			// The repaint runs after the synchronized block, so the timer's lock isn't held during
			// it.
			if (needsRepaint) {
				ItemListScreen.repaintScreen();
			}
		}
	}
}
