package com.tortedex.beqbe.ui;

import android.os.CountDownTimer;

import com.tortedex.beqbe.listeners.CountdownListener;

/**
 * Shows the remaining time as "00:" plus seconds, and tells the callback when the countdown ends.
 */
public class CountdownTicker extends CountDownTimer {

    private CountdownListener callback;

    public CountdownTicker(long millisInFuture, long countDownInterval, CountdownListener callback) {
        super(millisInFuture, countDownInterval);
        this.callback = callback;
    }

    @Override
    public void onTick(long l) {
        String time = String.valueOf(l / 1000);
        StringBuilder textBuilder = new StringBuilder();
        textBuilder.append("00:");
        // Seconds are whole; under 10000 ms a leading zero is added, so 9500 gives "00:09" and
        // 45000 gives "00:45".
        if (l < 10000) time = "0" + time;
        textBuilder.append(time);
        callback.onCountdownTextChanged(textBuilder.toString());
    }

    @Override
    public void onFinish() {
        callback.onCountdownFinished();
    }
}
