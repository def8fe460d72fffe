/*
 * Receives the text confirmed in the note-entry dialog.
 */
package com.quatatra.dafyomi.dialogs;

public interface NoteListener {
    void onNoteChanged(String txt);
}
