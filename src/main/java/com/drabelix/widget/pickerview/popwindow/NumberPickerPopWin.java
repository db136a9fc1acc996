package com.drabelix.widget.pickerview.popwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

/**
 * A bottom pop-up with a picker of the numbers min, min + step, ... up to max. Confirm reports the
 * 1-based position of the picked number and its text, then closes; cancel only closes.
 */
public class NumberPickerPopWin extends PopupWindow {

    public interface OnNumberPickListener {
        void onNumberPickCompleted(int position, String text);
    }

    public final NumberPicker numberPicker;
    public final Button btnConfirm;
    public final Button btnCancel;

    private NumberPickerPopWin(final Builder b) {
        super(b.context);
        Context context = b.context;
        final String[] items = new String[(b.max - b.min) / b.step + 1];
        for (int i = 0; i < items.length; i++) {
            items[i] = String.valueOf(b.min + i * b.step);
        }
        numberPicker = PopWinViews.picker(context, b.viewTextSize, 0, items.length - 1);
        numberPicker.setDisplayedValues(items);
        // the last Builder argument is the index shown first; out of range, the one before it
        int index = b.index;
        if (index < 0 || index >= items.length) {
            index = Math.max(0, Math.min(items.length - 1, b.defaultIndex));
        }
        numberPicker.setValue(index);

        btnCancel = PopWinViews.button(context, b.textCancel, b.btnTextSize, b.colorCancel);
        btnConfirm = PopWinViews.button(context, b.textConfirm, b.btnTextSize, b.colorConfirm);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = numberPicker.getValue();
                if (b.listener != null) {
                    b.listener.onNumberPickCompleted(value + 1, items[value]);
                }
                dismiss();
            }
        });

        setContentView(PopWinViews.panel(context, btnCancel, btnConfirm, numberPicker));
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void showPopWin(Activity activity) {
        showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    public static class Builder {
        private final Context context;
        private final OnNumberPickListener listener;
        private final int min, max, step, defaultIndex, index;
        private String textConfirm, textCancel;
        private int btnTextSize = 16, viewTextSize = 25;
        private int colorCancel = Color.GRAY, colorConfirm = Color.BLACK;

        public Builder(Context context, OnNumberPickListener listener, int min, int max, int step, int defaultIndex, int index) {
            this.context = context;
            this.listener = listener;
            this.min = min;
            this.max = max;
            this.step = step;
            this.defaultIndex = defaultIndex;
            this.index = index;
            textConfirm = context.getString(android.R.string.ok);
            textCancel = context.getString(android.R.string.cancel);
        }

        public Builder textConfirm(String text) {
            textConfirm = text;
            return this;
        }

        public Builder textCancel(String text) {
            textCancel = text;
            return this;
        }

        public Builder btnTextSize(int sp) {
            btnTextSize = sp;
            return this;
        }

        public Builder viewTextSize(int sp) {
            viewTextSize = sp;
            return this;
        }

        public Builder colorCancel(int color) {
            colorCancel = color;
            return this;
        }

        public Builder colorConfirm(int color) {
            colorConfirm = color;
            return this;
        }

        public NumberPickerPopWin build() {
            return new NumberPickerPopWin(this);
        }
    }
}
