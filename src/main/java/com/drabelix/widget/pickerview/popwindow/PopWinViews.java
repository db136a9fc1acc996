package com.drabelix.widget.pickerview.popwindow;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/** Views shared by the picker pop-up windows. */
final class PopWinViews {

    private PopWinViews() {
    }

    static Button button(Context context, String text, int textSizeSp, int color) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextSize(textSizeSp);
        button.setTextColor(color);
        button.setBackgroundColor(Color.TRANSPARENT);
        return button;
    }

    static NumberPicker picker(Context context, int textSizeSp, int min, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            picker.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp,
                    context.getResources().getDisplayMetrics()));
        }
        return picker;
    }

    /** cancel and confirm in a bar above the pickers, on a white panel */
    static View panel(Context context, Button cancel, Button confirm, NumberPicker... pickers) {
        LinearLayout bar = new LinearLayout(context);
        bar.addView(cancel);
        bar.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
        bar.addView(confirm);

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        for (NumberPicker picker : pickers) {
            row.addView(picker);
        }

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.addView(bar);
        panel.addView(row);
        return panel;
    }
}
