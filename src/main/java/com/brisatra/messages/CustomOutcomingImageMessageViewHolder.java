/*
 * ChatKit view holder for outgoing image messages. After the default bind it rewrites the time in
 * hh:mm aa form, and it gives the image loader a fixed 100 by 100 pair as the payload.
 */
package com.brisatra.messages;

import android.util.Pair;
import android.view.View;

import com.brisatra.modal.UserMessage;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.utils.DateFormatter;

public class CustomOutcomingImageMessageViewHolder extends MessageHolders.OutcomingImageMessageViewHolder<UserMessage> {

    public CustomOutcomingImageMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
    }

    @Override
    public void onBind(UserMessage message) {
        super.onBind(message);
        time.setText(DateFormatter.format(message.getCreatedAt(), "hh:mm aa"));
    }

    @Override
    protected Object getPayloadForImageLoader(UserMessage message) {
        // A new Pair is built on each call, and every message gets the same 100 by 100 size,
        // whatever the image.
        return new Pair<>(100, 100);
    }
}
