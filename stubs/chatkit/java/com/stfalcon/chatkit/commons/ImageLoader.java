package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

/**
 * Stand-in for the chat list UI library (not served by any registry here): loads an avatar or a
 * message image into a view; the app supplies the implementation.
 */
public interface ImageLoader {
    void loadImage(ImageView imageView, String url, Object payload);
}
