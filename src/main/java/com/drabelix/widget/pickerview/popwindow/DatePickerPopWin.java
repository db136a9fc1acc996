/*
 * Builds three NumberPickers through PickerPopWin's picker() and hands them to setPickers. The
 * start date is today, with any parsable parts of dateChose replacing today's values, and each
 * value is then clamped into its picker's range. Changes to the year or month call updateDays, so
 * the day picker's maximum follows the month. onConfirm reads the three values and reports them to
 * the listener.
 */
package com.drabelix.widget.pickerview.popwindow;

import android.content.Context;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A bottom pop-up with year, month and day pickers. Confirm reports year, month (1-12), day and
 * the text "y-m-d" (not zero-padded), then closes; cancel only closes.
 */
public class DatePickerPopWin extends PickerPopWin {

    public interface OnDatePickedListener {
        void onDatePickCompleted(int year, int month, int day, String dateDesc);
    }

    public final NumberPicker yearPicker;
    public final NumberPicker monthPicker;
    public final NumberPicker dayPicker;
    private final OnDatePickedListener listener;

    private DatePickerPopWin(Builder b) {
        super(b);
        listener = b.listener;
        Context context = b.context;
        Calendar today = Calendar.getInstance();
        // The month is kept 1-based here, because Calendar.MONTH counts from 0.
        int[] ymd = {today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH)};
        if (b.dateChose != null) {
            // The text is split on "-". A missing part, or a part that is not a number, keeps
            // today's value; for example, a text with only two parts keeps today's day.
            String[] parts = b.dateChose.split("-");
            for (int i = 0; i < 3 && i < parts.length; i++) {
                try {
                    ymd[i] = Integer.parseInt(parts[i].trim());
                } catch (NumberFormatException e) {
                }
            }
        }
        yearPicker = picker(context, b.viewTextSize, b.minYear, b.maxYear);
        monthPicker = picker(context, b.viewTextSize, 1, 12);
        dayPicker = picker(context, b.viewTextSize, 1, 31);
        // Values out of range are clamped, so a month of 13 shows as 12.
        yearPicker.setValue(clamp(ymd[0], b.minYear, b.maxYear));
        monthPicker.setValue(clamp(ymd[1], 1, 12));
        // updateDays runs before the day is set, so the clamp uses the real month length; day 31
        // in a 30-day month shows as 30.
        updateDays();
        dayPicker.setValue(clamp(ymd[2], 1, dayPicker.getMaxValue()));
        NumberPicker.OnValueChangeListener change = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDays();
            }
        };
        // The day picker gets no listener, because its value changes no other picker's range.
        yearPicker.setOnValueChangedListener(change);
        monthPicker.setOnValueChangedListener(change);

        setPickers(yearPicker, monthPicker, dayPicker);
    }

    @Override
    void onConfirm() {
        // The day limit is refreshed once more before reading, so the reported day fits the picked
        // month.
        updateDays();
        int year = yearPicker.getValue();
        int month = monthPicker.getValue();
        int day = dayPicker.getValue();
        if (listener != null) {
            listener.onDatePickCompleted(year, month, day, year + "-" + month + "-" + day);
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** limits the day picker to the days of the picked month */
    private void updateDays() {
        // GregorianCalendar takes a 0-based month. Its actual maximum day gives the month length,
        // including 29 for February in a leap year.
        Calendar month = new GregorianCalendar(yearPicker.getValue(), monthPicker.getValue() - 1, 1);
        // Lowering the maximum also lowers a larger current value, so day 31 becomes 30 when a
        // 30-day month is picked.
        dayPicker.setMaxValue(month.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    public static class Builder extends PickerPopWin.Builder<Builder> {
        private final OnDatePickedListener listener;
        /**
         * By default years run from 1900 to 2100 inclusive.
         */
        private int minYear = 1900, maxYear = 2100;
        private String dateChose;

        public Builder(Context context, OnDatePickedListener listener) {
            super(context);
            this.listener = listener;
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
