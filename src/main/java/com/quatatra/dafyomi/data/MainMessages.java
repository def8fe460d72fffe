/*
 * Collects plain messages and titled links in two separate lists, filled by the add methods and
 * read back by index. The message indexes and the link indexes are independent of each other.
 */
package com.quatatra.dafyomi.data;

import java.util.ArrayList;

public class MainMessages {
    private class Link {
        public String linkTitle;
        public String linkUrl;
    }

    private ArrayList<String> _messages;
    private ArrayList<Link> _links;

    public MainMessages() {
        _messages = new ArrayList<>();
        _links = new ArrayList<>();
    }

    public void addMessage(String msg) {
        _messages.add(msg);
    }

    public void addLink(String linkTitle, String linkURL) {
        Link lnk = new Link();
        lnk.linkTitle = linkTitle;
        lnk.linkUrl = linkURL;
        _links.add(lnk);
    }

    public int getMessagesCount() {
        return _messages.size();
    }

    public int getLinksCount() {
        return _links.size();
    }

    /**
     * An index outside 0 to getMessagesCount() - 1 throws IndexOutOfBoundsException from the list,
     * and the link getters follow the same rule with getLinksCount().
     */
    public String getMessageAt(int index) {
        return _messages.get(index);
    }

    public String getLinkTitleAt(int index) {
        Link lnk = _links.get(index);
        return lnk.linkTitle;
    }

    public String getLinkUrlAt(int index) {
        Link lnk = _links.get(index);
        return lnk.linkUrl;
    }
}
