/*
 * Builds a bottom pop-up with a button bar above one or more number pickers, which subclasses fill
 * in. The constructor makes the cancel and confirm buttons from the Builder's settings. Cancel
 * only dismisses the window, while confirm calls onConfirm and then dismisses it. The window is
 * full width, as tall as its content, focusable and closable by an outside touch. Subclasses
 * create pickers with picker(...) and pass them to setPickers, which sets the content view, and
 * showPopWin then shows it at the bottom of an activity's window. Builder is self-typed, so each
 * subclass's chained setters return that subclass's Builder.
 */
package com.drabelix.widget.pickerview.popwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

/**
 * What the picker pop-ups share: a bottom pop-up with cancel and confirm in a bar above the
 * pickers. Confirm reports the pick (onConfirm), then closes; cancel only closes.
 */
abstract class PickerPopWin extends PopupWindow {

    /**
     * Both buttons are public so callers can click confirm directly; their listeners are already
     * set by the time the constructor returns.
     */
    public final Button btnConfirm;
    public final Button btnCancel;

    PickerPopWin(Builder<?> b) {
        super(b.context);
        // Both buttons must exist before setPickers runs, because setPickers takes its Context
        // from btnConfirm and adds both buttons to the bar.
        btnCancel = button(b.context, b.textCancel, b.btnTextSize, b.colorCancel);
        btnConfirm = button(b.context, b.textConfirm, b.btnTextSize, b.colorConfirm);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pick is reported before the window closes; cancel and outside touches skip
                // this call, so nothing is reported for them.
                onConfirm();
                dismiss();
            }
        });
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        // Together with the background drawable set next, this makes a touch outside the window
        // dismiss it the same way cancel does.
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    /** reports the picked value to the listener */
    abstract void onConfirm();

    public void showPopWin(Activity activity) {
        // Anchored to the decor view with no offset, the window sits on the bottom edge of the
        // activity's whole window.
        showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    private static Button button(Context context, String text, int textSizeSp, int color) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextSize(textSizeSp);
        button.setTextColor(color);
        // With a transparent background only the coloured text shows, so the buttons read as text
        // on the white bar.
        button.setBackgroundColor(Color.TRANSPARENT);
        return button;
    }

    static NumberPicker picker(Context context, int textSizeSp, int min, int max) {
        NumberPicker picker = new NumberPicker(context);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so the
        // value changes only by scrolling.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        // NumberPicker.setTextSize exists only from API 29, and it takes pixels, so the sp size is
        // converted first; on older versions the picker keeps its default text size and
        // viewTextSize has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            picker.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp,
                    context.getResources().getDisplayMetrics()));
        }
        return picker;
    }

    /** lays out the bar above the pickers, on a white panel */
    void setPickers(NumberPicker... pickers) {
        Context context = btnConfirm.getContext();
        LinearLayout bar = new LinearLayout(context);
        bar.addView(btnCancel);
        // This zero-width spacer has weight 1, so it takes all the spare width and pushes cancel
        // to the left edge and confirm to the right.
        bar.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
        bar.addView(btnConfirm);

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        // The pickers sit side by side, centred, in the order they are passed.
        for (NumberPicker picker : pickers) {
            row.addView(picker);
        }

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.addView(bar);
        panel.addView(row);
        // Call this once per instance: the buttons already sit in the first bar, and adding a view
        // that has a parent throws IllegalStateException.
        setContentView(panel);
    }

    /** The Builder setters both pop-ups take; each returns the pop-up's own Builder. */
    @SuppressWarnings("unchecked")
    abstract static class Builder<B extends Builder<B>> {
        /**
         * These package-private fields are read once, by the PickerPopWin constructor and the
         * subclasses, when the pop-up is built.
         */
        final Context context;
        String textConfirm, textCancel;
        /**
         * Both sizes are in sp: 16 for the button text and 25 for the picker text.
         */
        int btnTextSize = 16, viewTextSize = 25;
        int colorCancel = Color.GRAY, colorConfirm = Color.BLACK;

        Builder(Context context) {
            this.context = context;
            // The button texts default to the platform's localized OK and Cancel strings until
            // textConfirm or textCancel replaces them.
            textConfirm = context.getString(android.R.string.ok);
            textCancel = context.getString(android.R.string.cancel);
        }

        public B textConfirm(String text) {
            textConfirm = text;
            // This unchecked cast holds only if each subclass declares itself as B, as in
            // Sub.Builder extends Builder<Sub.Builder>.
            return (B) this;
        }

        public B textCancel(String text) {
            textCancel = text;
            return (B) this;
        }

        public B btnTextSize(int sp) {
            btnTextSize = sp;
            return (B) this;
        }

        public B viewTextSize(int sp) {
            viewTextSize = sp;
            return (B) this;
        }

        public B colorCancel(int color) {
            colorCancel = color;
            return (B) this;
        }

        public B colorConfirm(int color) {
            colorConfirm = color;
            return (B) this;
        }
    }
}
