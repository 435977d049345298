package com.stfalcon.chatkit.commons.models;

/**
 * Stand-in for the chat list UI library: the author of a message.
 */
public interface IUser {
    String getId();

    String getName();

    String getAvatar();
}
