/*
 * ChatKit message model that serves both text and image content from one raw string. getText
 * removes HTML markup. getImageUrl treats the string as an image path under RESOURCE_PATH when
 * ImageUtils.isLinkImage accepts it. getCreatedAt converts the stored long with DateUtils.getDate.
 */
package com.brisatra.modal;

import android.os.Build;
import android.support.annotation.Nullable;
import android.text.Html;

import com.brisatra.Config;
import com.brisatra.utils.DateUtils;
import com.brisatra.utils.ImageUtils;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.util.Date;

public class UserMessage implements IMessage, MessageContentType.Image {
    private String message;
    private User sender;
    private long createdAt;
    private String id;

    public UserMessage(String message, long createdAt, User sender, String id) {
        this.message = message;
        this.createdAt = createdAt;
        this.sender = sender;
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getText() {
        // The flag-taking fromHtml exists from API 24 on. Both branches strip markup, so "&amp;"
        // displays as "&".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            return Html.fromHtml(message).toString();
        }
    }

    @Override
    public User getUser() {
        return sender;
    }

    @Override
    public Date getCreatedAt() {
        return DateUtils.getDate(createdAt);
    }

    @Override
    public String toString() {
        // Calls sender.toString(), so this throws NullPointerException if the message was built
        // with a null sender.
        return "UserMessage: " + sender.toString() + " " + message;
    }

    @Nullable
    @Override
    public String getImageUrl() {
        // A null return means the message carries no image. A matching message gives RESOURCE_PATH
        // followed by the raw message text, unchanged.
        return ImageUtils.isLinkImage(message)? Config.RESOURCE_PATH + message : null;
    }
}
