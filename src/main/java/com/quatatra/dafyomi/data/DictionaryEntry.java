package com.quatatra.dafyomi.data;

/**
 * A plain holder for one dictionary row; a field stays null when the cursor lacked its column.
 */
public class DictionaryEntry {

    public String nonDecoratedAramaicPhrase;
    public String decoratedAramaicPhrase;
    public String nonDecoratedHebrewPhrase;
    public String decoratedHebrewPhrases;
    public String aramicPhraseSource;
}
