/*
 * Counts down a message's duration and writes the remaining time into a chat row's duration text,
 * then shows the full rounded duration when it ends. Each write happens only while the current
 * holder still shows the row position captured at construction and its text is visible, so a
 * recycled row is never overwritten.
 */
package com.quaririx.telexapp.ui.adapter;

import android.os.CountDownTimer;

import com.quaririx.telexapp.DateUtils;
import com.quaririx.telexapp.Utils;

public class MessageCountDownTimer extends CountDownTimer {

    private int position;
    private ChatAdapter.ViewHolder holder;
    private final long timeDuration;
    private long lastTime;

    public MessageCountDownTimer(long millisInFuture, long countDownInterval, ChatAdapter.ViewHolder holder) {
        super(millisInFuture, countDownInterval);
        this.position = holder.position;
        this.holder = holder;
        timeDuration = Utils.roundUpToSeconds(millisInFuture);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (checkHolder()) {
            holder.duration.setText(DateUtils.DURATION_FORMAT.format(millisUntilFinished));
        }
        // Saved even when nothing is drawn, so getLastTime stays current while the row is
        // offscreen.
        lastTime = millisUntilFinished;
    }

    @Override
    public void onFinish() {
        if (checkHolder()) {
            holder.duration.setText(DateUtils.DURATION_FORMAT.format(timeDuration));
        }
        position = -1;
    }

    /**
     * Allows a new holder for the same row to be attached after views are recycled.
     */
    public void setHolder(ChatAdapter.ViewHolder holder) {
        this.holder = holder;
    }

    private boolean checkHolder() {
        return position == holder.position
                && holder.duration != null
                && holder.duration.isShown();
    }

    public long getLastTime() {
        return lastTime;
    }

    public int getPosition() {
        return position;
    }
}
