/*
 * ChatKit view holder for incoming text messages. It also declares the Payload and listener types
 * that both incoming holders use. Binding colours the online dot from the sender and rewrites the
 * time in 12-hour form. When the payload has a message listener, the avatar and dot are shown only
 * on messages the listener marks as last.
 */
package com.brisatra.messages;

import android.view.View;

import com.brisatra.R;
import com.brisatra.modal.UserMessage;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.utils.DateFormatter;

public class CustomIncomingTextMessageViewHolder extends MessageHolders.IncomingTextMessageViewHolder<UserMessage> {
    private View onlineIndicator;

    public CustomIncomingTextMessageViewHolder(View itemView, Object payload) {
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
        // Replaces the time text that super.onBind set, so it must run after that call. For
        // example, 14:05 shows as 02:05 PM.
        time.setText(DateFormatter.format(message.getCreatedAt(), "hh:mm aa"));

        final Payload payload = (Payload) this.payload;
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

    /**
     * Answers, for each bound message, whether its avatar and online dot should be visible.
     */
    public interface CustomMessageListener {
        boolean isLastMessage(UserMessage message);
    }

    /**
     * Carries callbacks from the adapter's owner into the incoming holders. Both holders cast
     * this.payload to this type.
     */
    public static class Payload {

        public OnAvatarClickListener avatarClickListener;
        public CustomMessageListener messageListener;
    }

    public interface OnAvatarClickListener {
        void onAvatarClick();
    }
}
