package com.drabelix.widget.pickerview.popwindow;

import android.content.Context;
import android.widget.NumberPicker;

/**
 * A bottom pop-up with a picker of the numbers min, min + step, ... up to max. Confirm reports the
 * 1-based position of the picked number and its text, then closes; cancel only closes.
 */
public class NumberPickerPopWin extends PickerPopWin {

    public interface OnNumberPickListener {
        void onNumberPickCompleted(int position, String text);
    }

    public final NumberPicker numberPicker;
    private final OnNumberPickListener listener;
    private final String[] items;

    private NumberPickerPopWin(Builder b) {
        super(b);
        listener = b.listener;
        items = new String[(b.max - b.min) / b.step + 1];
        for (int i = 0; i < items.length; i++) {
            items[i] = String.valueOf(b.min + i * b.step);
        }
        numberPicker = picker(b.context, b.viewTextSize, 0, items.length - 1);
        numberPicker.setDisplayedValues(items);
        // the last Builder argument is the index shown first; out of range, the one before it
        int index = b.index;
        if (index < 0 || index >= items.length) {
            index = Math.max(0, Math.min(items.length - 1, b.defaultIndex));
        }
        numberPicker.setValue(index);
        setPickers(numberPicker);
    }

    @Override
    void onConfirm() {
        int value = numberPicker.getValue();
        if (listener != null) {
            listener.onNumberPickCompleted(value + 1, items[value]);
        }
    }

    public static class Builder extends PickerPopWin.Builder<Builder> {
        private final OnNumberPickListener listener;
        private final int min, max, step, defaultIndex, index;

        public Builder(Context context, OnNumberPickListener listener, int min, int max, int step, int defaultIndex, int index) {
            super(context);
            this.listener = listener;
            this.min = min;
            this.max = max;
            this.step = step;
            this.defaultIndex = defaultIndex;
            this.index = index;
        }

        public NumberPickerPopWin build() {
            return new NumberPickerPopWin(this);
        }
    }
}
