/*
 * Builds a title-less dialog entirely in code: a horizontal row holding a progress spinner and
 * then the message text, with 16dp padding.
 */
package com.drabelix.utility;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A waiting dialog: a spinner beside the message. widthPercent is the dialog's width as a
 * percentage of the screen width.
 */
public class DlgWaitSetAdv extends Dialog {

    public DlgWaitSetAdv(Context context, int widthPercent, int messageResId, OnCancelListener cancelListener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 16dp is converted to pixels for this screen's density; for example, density 2 gives 32
        // pixels.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(context));
        TextView message = new TextView(context);
        message.setText(messageResId);
        message.setPadding(pad, 0, 0, 0);
        layout.addView(message);
        setContentView(layout);
        // The window width is widthPixels * widthPercent / 100 in integer math, for example 1080 *
        // 80 / 100 = 864 pixels. The height wraps the content.
        getWindow().setLayout(context.getResources().getDisplayMetrics().widthPixels * widthPercent / 100,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The cancel listener runs when the dialog is cancelled, for example by the back key.
        setOnCancelListener(cancelListener);
    }
}
