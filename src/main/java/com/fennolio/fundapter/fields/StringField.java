package com.fennolio.fundapter.fields;

import android.widget.TextView;

import com.fennolio.fundapter.extractors.BooleanExtractor;
import com.fennolio.fundapter.extractors.StringExtractor;

/**
 * Binds the text of one TextView of the item layout, optionally with a text colour chosen per
 * item.
 */
public class StringField<T> {

    public final int viewResId;
    public final StringExtractor<T> extractor;
    /**
     * Null until conditionalTextColor is called; until then the text colour is left as the layout
     * has it.
     */
    private BooleanExtractor<T> colorExtractor;
    private int trueColor;
    private int falseColor;

    public StringField(int viewResId, StringExtractor<T> extractor) {
        this.viewResId = viewResId;
        this.extractor = extractor;
    }

    /**
     * The text gets trueColor for items the extractor answers true for, falseColor for the rest.
     */
    public StringField<T> conditionalTextColor(BooleanExtractor<T> colorExtractor, int trueColor, int falseColor) {
        this.colorExtractor = colorExtractor;
        this.trueColor = trueColor;
        this.falseColor = falseColor;
        // Returns itself so it can be chained after addStringField.
        return this;
    }

    public void bind(TextView textView, T item, int position) {
        textView.setText(extractor.getStringValue(item, position));
        if (colorExtractor != null) {
            // Set on every bind, so a reused row never keeps the colour of the item shown before.
            textView.setTextColor(colorExtractor.getBooleanValue(item, position) ? trueColor : falseColor);
        }
    }
}
