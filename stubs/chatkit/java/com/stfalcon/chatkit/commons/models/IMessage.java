package com.stfalcon.chatkit.commons.models;

import java.util.Date;

/**
 * Stand-in for the chat list UI library: one message of the list.
 */
public interface IMessage {
    String getId();

    String getText();

    IUser getUser();

    Date getCreatedAt();
}
