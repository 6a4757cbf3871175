package com.lanlatec.pledge.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanlatec.pledge.R;
import com.lanlatec.pledge.utils.FontHelper;

/**
 * Extends the {@link android.widget.TextView} in order to support custom fonts.
 */
public class PledgeTextView extends TextView {

    /**
     * Creates a new instance of the {@link android.widget.TextView} for the
     * PledgePlease.
     *
     * @param context the context of the calling application.
     */
    public PledgeTextView(final Context context) {
        // Goes through the two-argument constructor, so the custom font gets applied.
        this(context, null);
    }

    /**
     * Creates a new instance of the {@link android.widget.TextView} for the
     * PledgePlease with default style.
     *
     * @param context the context of the calling application.
     * @param attrs   the attributes of the XMLattribute.
     */
    public PledgeTextView(final Context context, final AttributeSet attrs) {
        // The three-argument constructor already sets the font, so this call sets it again with
        // the same attributes.
        this(context, attrs, 0);
        setCustomFont(context, attrs);
    }

    /**
     * Creates a new instance of the {@link android.widget.TextView} for the
     * PledgePlease with custom defined style.
     *
     * @param context  the context of the calling application.
     * @param attrs    the attributes of the XMLattribute.
     * @param defStyle the custom style of the TextView.
     */
    public PledgeTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        // defStyle is never passed to super, so any style given here has no effect.
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    /**
     * Sets the custom font depending on the attribute set in the XML.
     *
     * @param ctx   the Context of the calling application.
     * @param attrs the attributes.
     */
    private void setCustomFont(final Context ctx, final AttributeSet attrs) {
        // Must be recycled after use, which the last line of this method does.
        final TypedArray fontAttrs = ctx.obtainStyledAttributes(attrs, R.styleable.PledgeTextStyle);

        // It is null when the XML does not set it.
        final String customFont = fontAttrs.getString(R.styleable.PledgeTextStyle_customFont);

        setTypeface(FontHelper.getFont(ctx, customFont));
        fontAttrs.recycle();
    }
}
