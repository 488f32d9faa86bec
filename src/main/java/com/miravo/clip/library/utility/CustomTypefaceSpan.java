/*
 * Applies one fixed Typeface to spanned text in both the measure and the draw pass, through
 * applyTypeface.
 */
package com.miravo.clip.library.utility;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.miravo.library.utility.General;

/**
 * Span that draws its text in a given Typeface, such as one loaded from the app's assets, which a
 * TypefaceSpan (family name only) cannot name.
 */
public class CustomTypefaceSpan extends MetricAffectingSpan {
    private Typeface mTypeface;

    public CustomTypefaceSpan(Context context, Typeface typeface) {
        try { General.Log.v(); } catch (Exception ex) { }

        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        applyTypeface(textPaint);
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
        // Setting the face when measuring too keeps line widths matched to the drawn text, which
        // would otherwise be measured in the paint's default face.
        applyTypeface(textPaint);
    }

    private void applyTypeface(Paint paint) {
        // A null typeface (font asset missing) leaves the paint as it is.
        if (mTypeface != null) {
            paint.setTypeface(mTypeface);
        }
    }
}
