/*
 * ChatKit user model holding an id, a nickname, an avatar address and a changeable online flag.
 * The incoming view holders read that flag to colour the status dot.
 */
package com.brisatra.modal;

import com.stfalcon.chatkit.commons.models.IUser;

public class User implements IUser {
    private String userId;
    private String nickname;
    private String profileUrl;
    private boolean online;

    /**
     * online is unboxed into a primitive, so passing null throws NullPointerException.
     * updateStatus follows the same rule.
     */
    public User(String userId, String nickname, String profileUrl, Boolean online) {
        this.userId = userId;
        this.nickname = nickname;
        this.profileUrl = profileUrl;
        this.online = online;
    }

    @Override
    public String toString() {
        return userId + "(" + nickname + ")";
    }

    @Override
    public String getId() {
        return userId;
    }

    @Override
    public String getName() {
        return nickname;
    }

    @Override
    public String getAvatar() {
        return profileUrl;
    }

    public Boolean isOnline() {
        return online;
    }

    public void updateStatus(Boolean online) {
        this.online = online;
    }
}
