package com.fennolio.fundapter;

import com.fennolio.fundapter.extractors.StringExtractor;
import com.fennolio.fundapter.fields.StringField;

import java.util.ArrayList;
import java.util.List;

/**
 * Which views of the item layout show what of each item; used by {@link FunDapter}.
 */
public class BindDictionary<T> {

    /**
     * Fields are bound in this order, so a later field on the same view overwrites the text of an
     * earlier one.
     */
    private final List<StringField<T>> stringFields = new ArrayList<>();

    /**
     * @param viewResId id of a TextView in the item layout
     * @return the field, so a text colour can be chained on it
     */
    public StringField<T> addStringField(int viewResId, StringExtractor<T> extractor) {
        StringField<T> field = new StringField<>(viewResId, extractor);
        stringFields.add(field);
        return field;
    }

    public List<StringField<T>> getStringFields() {
        // The live list, so fields added later also apply to rows bound after that.
        return stringFields;
    }
}
