/*
 * A saved page that reports the TYPE constant as its type, with both constructors passing straight
 * to SavedPage.
 */
package com.quatatra.dafyomi.data;

public class HavrutaSavedPage extends SavedPage {
    public static final String TYPE = "Chavruta";

    public HavrutaSavedPage() {
        super();
    }

    public HavrutaSavedPage(int id) {
        super(id);
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
