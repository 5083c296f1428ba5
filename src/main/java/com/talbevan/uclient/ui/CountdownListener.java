/*
 * Receives each tick's remaining milliseconds and one final call when a countdown ends.
 */
package com.talbevan.uclient.ui;

public interface CountdownListener {
	void onCountdownTick(long millisUntilFinished);
	void onCountdownFinished();
}
