/*
 * Forwards an Android CountDownTimer's tick and finish callbacks to a CountdownListener; counting
 * begins only once start() is called on the adapter.
 */
package com.talbevan.uclient.ui;

import android.os.CountDownTimer;

public class CountdownTimerAdapter extends CountDownTimer {

	private final CountdownListener listener;

	public CountdownTimerAdapter(final CountdownListener listener, final long millisInFuture, final long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.listener = listener;
	}

	@Override
	public void onFinish() {
		listener.onCountdownFinished();
	}

	@Override
	public void onTick(final long millisUntilFinished) {
		listener.onCountdownTick(millisUntilFinished);
	}
}
