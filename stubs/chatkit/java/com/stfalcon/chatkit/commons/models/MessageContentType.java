package com.stfalcon.chatkit.commons.models;

/**
 * Stand-in for the chat list UI library: messages with content beside their text.
 */
public interface MessageContentType extends IMessage {

    /**
     * A message whose image URL is not null is shown with the image holders.
     */
    interface Image extends IMessage {
        String getImageUrl();
    }
}
