/*
 * ChatKit view holder for outgoing text messages. It keeps the default bind and then overwrites
 * the time text with the message date in hh:mm aa form, such as 09:30 AM.
 */
package com.brisatra.messages;

import android.view.View;

import com.brisatra.modal.UserMessage;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.utils.DateFormatter;

public class CustomOutcomingTextMessageViewHolder extends MessageHolders.OutcomingTextMessageViewHolder<UserMessage> {

    public CustomOutcomingTextMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
    }

    @Override
    public void onBind(UserMessage message) {
        super.onBind(message);
        time.setText(DateFormatter.format(message.getCreatedAt(), "hh:mm aa"));
    }
}
