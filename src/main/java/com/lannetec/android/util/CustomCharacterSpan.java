package com.lannetec.android.util;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Raises the spanned characters by a part of the text's ascent (e.g. the cents of a price).
 */
public class CustomCharacterSpan extends MetricAffectingSpan {

    private final double ratio;

    public CustomCharacterSpan(double ratio) {
        this.ratio = ratio;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.baselineShift += (int) (paint.ascent() * ratio);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.baselineShift += (int) (paint.ascent() * ratio);
    }
}
