/*
 * Builds the whole dialog in code: a transparent window holding a rounded, nearly opaque light
 * panel, with the Spinner on top and a message line below, all sized in dp. The Builder collects
 * options over its defaults, and build() hands it to the private constructor, which reads each
 * field once. The Spinner animates itself. Attaching it to a window starts a repeating postDelayed
 * loop that advances head and redraws. Detaching removes the pending callback, which ends the
 * loop.
 */
package com.drabelix.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The iOS-style waiting dialog: a twelve-spoke spinner above the message. The spinner moves one
 * spoke every spinnerDuration milliseconds, clockwise or not.
 */
public class IOSDialog extends Dialog {

    private IOSDialog(Builder b) {
        super(b.context);
        Context context = b.context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background lets only the rounded panel show, not the default
        // dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // One dp in pixels, truncated to an int, and every size multiplies it. For example, at
        // density 2.75 dp is 2, so 40 * dp gives 80 pixels rather than 110.
        int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(20 * dp, 20 * dp, 20 * dp, 20 * dp);
        GradientDrawable bg = new GradientDrawable();
        // Alpha 240 of 255 leaves the panel slightly see-through.
        bg.setColor(Color.argb(240, 250, 250, 250));
        bg.setCornerRadius(12 * dp);
        layout.setBackground(bg);

        layout.addView(new Spinner(context, b.spinnerClockwise, b.spinnerDuration), new LinearLayout.LayoutParams(40 * dp, 40 * dp));
        TextView message = new TextView(context);
        // 0 means no message was set, so the text stays empty.
        if (b.messageResId != 0) {
            message.setText(b.messageResId);
        }
        message.setGravity(b.messageGravity);
        // 0 keeps the TextView's default text color.
        if (b.titleColorRes != 0) {
            message.setTextColor(context.getResources().getColor(b.titleColorRes));
        }
        message.setPadding(0, 12 * dp, 0, 0);
        layout.addView(message, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);

        setCancelable(b.cancelable);
        setOnCancelListener(b.onCancelListener);
    }

    private static class Spinner extends View implements Runnable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean clockwise;
        private final long stepMillis;
        /**
         * Index of the darkest spoke, from 0 to 11. Spoke i is drawn 30 * i degrees clockwise from
         * the top.
         */
        private int head = 0;

        Spinner(Context context, boolean clockwise, long stepMillis) {
            super(context);
            this.clockwise = clockwise;
            this.stepMillis = stepMillis;
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // The first step comes after one interval. Each run posts the next one, so only one
            // callback is pending at a time.
            postDelayed(this, stepMillis);
        }

        @Override
        protected void onDetachedFromWindow() {
            // Without this, the view would keep posting itself after the dialog's window goes
            // away.
            removeCallbacks(this);
            super.onDetachedFromWindow();
        }

        @Override
        public void run() {
            // Adding 11 modulo 12 steps back by one, for example from 0 to 11, so the head travels
            // counterclockwise.
            head = (head + (clockwise ? 1 : 11)) % 12;
            invalidate();
            postDelayed(this, stepMillis);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // r is half the shorter side. Each spoke runs from 0.45r to 0.9r out from the center
            // and is r / 6 wide.
            float r = Math.min(getWidth(), getHeight()) / 2f;
            paint.setStrokeWidth(r / 6);
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            for (int i = 0; i < 12; i++) {
                // spokes behind the head, in the direction of travel, fade out
                int behind = clockwise ? (head - i + 12) % 12 : (i - head + 12) % 12;
                paint.setColor(Color.argb(255 - behind * 18, 90, 90, 90));
                canvas.drawLine(0, -r * 0.45f, 0, -r * 0.9f, paint);
                // The rotations add up to 30 degrees per spoke, so the twelve spokes make one full
                // turn.
                canvas.rotate(30);
            }
        }
    }

    public static class Builder {
        private final Context context;
        private DialogInterface.OnCancelListener onCancelListener;
        private int titleColorRes;
        private int messageResId;
        /**
         * A dialog is cancelable unless setCancelable(false) is called.
         */
        private boolean cancelable = true;
        private boolean spinnerClockwise = true;
        /**
         * The default is 60 ms per step, so one full turn of twelve steps takes 720 ms.
         */
        private long spinnerDuration = 60;
        private int messageGravity = Gravity.CENTER;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            onCancelListener = listener;
            return this;
        }

        public Builder setTitleColorRes(int colorRes) {
            titleColorRes = colorRes;
            return this;
        }

        public Builder setMessageContent(int resId) {
            messageResId = resId;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setSpinnerClockwise(boolean clockwise) {
            spinnerClockwise = clockwise;
            return this;
        }

        /** milliseconds per spoke step */
        public Builder setSpinnerDuration(int millis) {
            spinnerDuration = millis;
            return this;
        }

        public Builder setMessageContentGravity(int gravity) {
            messageGravity = gravity;
            return this;
        }

        public IOSDialog build() {
            return new IOSDialog(this);
        }
    }
}
