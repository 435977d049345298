/*
 * ChatKit view holder for incoming image messages that adds an online-status dot. Each bind
 * colours the dot from the sender's online flag. If the holder's payload has a message listener,
 * the avatar and dot are shown only for messages the listener reports as last, and hidden for all
 * others.
 */
package com.brisatra.messages;

import android.view.View;

import com.brisatra.R;
import com.brisatra.modal.UserMessage;
import com.stfalcon.chatkit.messages.MessageHolders;

public class CustomIncomingImageMessageViewHolder extends MessageHolders.IncomingImageMessageViewHolder<UserMessage> {
    private View onlineIndicator;

    public CustomIncomingImageMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
        onlineIndicator = itemView.findViewById(R.id.onlineIndicator);
    }

    @Override
    public void onBind(UserMessage message) {
        super.onBind(message);

        if (message.getUser().isOnline()) {
            onlineIndicator.setBackgroundResource(R.drawable.shape_bubble_online);
        } else {
            onlineIndicator.setBackgroundResource(R.drawable.shape_bubble_offline);
        }
        // Uses the text holder's Payload type, so the payload given to this holder must be that
        // type or null, or this cast throws ClassCastException.
        CustomIncomingTextMessageViewHolder.Payload payload = (CustomIncomingTextMessageViewHolder.Payload) this.payload;
        // If there is no payload or no listener, the avatar and dot keep whatever visibility they
        // had before.
        if (payload != null && payload.messageListener != null) {
            if (payload.messageListener.isLastMessage(message)) {
                userAvatar.setVisibility(View.VISIBLE);
                onlineIndicator.setVisibility(View.VISIBLE);
            } else {
                userAvatar.setVisibility(View.GONE);
                onlineIndicator.setVisibility(View.GONE);
            }
        }
    }
}
