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

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A bottom pop-up with year, month and day pickers. Confirm reports year, month (1-12), day and
 * the text "y-m-d" (not zero-padded), then closes; cancel only closes.
 */
public class DatePickerPopWin extends PopupWindow {

    public interface OnDatePickedListener {
        void onDatePickCompleted(int year, int month, int day, String dateDesc);
    }

    public final NumberPicker yearPicker;
    public final NumberPicker monthPicker;
    public final NumberPicker dayPicker;
    public final Button btnConfirm;
    public final Button btnCancel;

    private DatePickerPopWin(final Builder b) {
        super(b.context);
        Context context = b.context;
        Calendar today = Calendar.getInstance();
        int[] ymd = {today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH)};
        if (b.dateChose != null) {
            String[] parts = b.dateChose.split("-");
            for (int i = 0; i < 3 && i < parts.length; i++) {
                try {
                    ymd[i] = Integer.parseInt(parts[i].trim());
                } catch (NumberFormatException e) {
                }
            }
        }
        yearPicker = PopWinViews.picker(context, b.viewTextSize, b.minYear, b.maxYear);
        monthPicker = PopWinViews.picker(context, b.viewTextSize, 1, 12);
        dayPicker = PopWinViews.picker(context, b.viewTextSize, 1, 31);
        yearPicker.setValue(clamp(ymd[0], b.minYear, b.maxYear));
        monthPicker.setValue(clamp(ymd[1], 1, 12));
        updateDays();
        dayPicker.setValue(clamp(ymd[2], 1, dayPicker.getMaxValue()));
        NumberPicker.OnValueChangeListener change = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDays();
            }
        };
        yearPicker.setOnValueChangedListener(change);
        monthPicker.setOnValueChangedListener(change);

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
                updateDays();
                int year = yearPicker.getValue();
                int month = monthPicker.getValue();
                int day = dayPicker.getValue();
                if (b.listener != null) {
                    b.listener.onDatePickCompleted(year, month, day, year + "-" + month + "-" + day);
                }
                dismiss();
            }
        });

        setContentView(PopWinViews.panel(context, btnCancel, btnConfirm, yearPicker, monthPicker, dayPicker));
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** limits the day picker to the days of the picked month */
    private void updateDays() {
        Calendar month = new GregorianCalendar(yearPicker.getValue(), monthPicker.getValue() - 1, 1);
        dayPicker.setMaxValue(month.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    public void showPopWin(Activity activity) {
        showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    public static class Builder {
        private final Context context;
        private final OnDatePickedListener listener;
        private String textConfirm, textCancel;
        private int btnTextSize = 16, viewTextSize = 25;
        private int colorCancel = Color.GRAY, colorConfirm = Color.BLACK;
        private int minYear = 1900, maxYear = 2100;
        private String dateChose;

        public Builder(Context context, OnDatePickedListener listener) {
            this.context = context;
            this.listener = listener;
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

        public Builder minYear(int year) {
            minYear = year;
            return this;
        }

        public Builder maxYear(int year) {
            maxYear = year;
            return this;
        }

        /** the date shown first, "y-m-d" */
        public Builder dateChose(String date) {
            dateChose = date;
            return this;
        }

        public DatePickerPopWin build() {
            return new DatePickerPopWin(this);
        }
    }
}
