package com.quatatra.dafyomi.data;

/**
 * A forum-specific User; the second constructor copies from another ForumUser through User.
 */
public class ForumUser extends User {

    public ForumUser() {
        super();
    }

    public ForumUser(ForumUser otherUser) {
        super(otherUser);
    }
}
