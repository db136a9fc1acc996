package com.drabelix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;

/**
 * A Button that bounces when doAnimation is called: it grows from 80% to full size following a
 * damped cosine, 1 - e^(-t / amplitude) * cos(frequency * t), over the given duration.
 */
public class BubbleButton extends Button {

    private double mDuration = 1.0;
    private double mAmplitude = 0.2;
    private double mFrequency = 5.0;

    public BubbleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** duration in seconds, amplitude (decay time, 0..1 of the duration) and frequency (radians per duration) */
    public void setAnimationAttribute(double duration, double amplitude, double frequency) {
        mDuration = duration;
        mAmplitude = amplitude;
        mFrequency = frequency;
    }

    public void doAnimation(View v) {
        final double amplitude = mAmplitude;
        final double frequency = mFrequency;
        Animation anim = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration((long) (mDuration * 1000));
        anim.setInterpolator(new Interpolator() {
            @Override
            public float getInterpolation(float t) {
                return (float) (1 - Math.exp(-t / amplitude) * Math.cos(frequency * t));
            }
        });
        v.startAnimation(anim);
    }
}
