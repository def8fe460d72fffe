/*
 * Base for saved lessons and pages, sharing a persisted download id column.
 */
package com.quatatra.dafyomi.data;

import com.j256.ormlite.field.DatabaseField;

public abstract class SavedDafYomiData {
    @DatabaseField
    public long downloadId;
}
