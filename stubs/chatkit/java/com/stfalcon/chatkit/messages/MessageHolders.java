/*
 * Records a holder class, layout and payload for each of four message kinds and builds holders by
 * reflection through a (View, Object) constructor; viewType adds 1 when the message's user id
 * equals the sender id. Unlike the library, this stub offers no date-header items and no
 * registration of custom content types.
 */
package com.stfalcon.chatkit.messages;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.stfalcon.chatkit.R;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;
import com.stfalcon.chatkit.utils.DateFormatter;

/**
 * Stand-in for the chat list UI library: which holder class, layout and payload show each of the
 * four kinds of message (incoming or outgoing, text or image).
 */
public class MessageHolders {
    static final int INCOMING_TEXT = 0, OUTCOMING_TEXT = 1, INCOMING_IMAGE = 2, OUTCOMING_IMAGE = 3;

    private final Class<?>[] holders = new Class<?>[4];
    private final int[] layouts = new int[4];
    private final Object[] payloads = new Object[4];

    public MessageHolders setIncomingTextConfig(Class<? extends BaseMessageViewHolder<?>> holder, int layout, Object payload) {
        return set(INCOMING_TEXT, holder, layout, payload);
    }

    public MessageHolders setOutcomingTextConfig(Class<? extends BaseMessageViewHolder<?>> holder, int layout, Object payload) {
        return set(OUTCOMING_TEXT, holder, layout, payload);
    }

    public MessageHolders setIncomingImageConfig(Class<? extends BaseMessageViewHolder<?>> holder, int layout, Object payload) {
        return set(INCOMING_IMAGE, holder, layout, payload);
    }

    public MessageHolders setOutcomingImageConfig(Class<? extends BaseMessageViewHolder<?>> holder, int layout, Object payload) {
        return set(OUTCOMING_IMAGE, holder, layout, payload);
    }

    private MessageHolders set(int type, Class<?> holder, int layout, Object payload) {
        holders[type] = holder;
        layouts[type] = layout;
        payloads[type] = payload;
        return this;
    }

    static int viewType(IMessage message, String senderId) {
        boolean image = message instanceof MessageContentType.Image
                && ((MessageContentType.Image) message).getImageUrl() != null;
        boolean outcoming = message.getUser().getId().equals(senderId);
        return (image ? INCOMING_IMAGE : INCOMING_TEXT) + (outcoming ? 1 : 0);
    }

    BaseMessageViewHolder<?> create(ViewGroup parent, int viewType, ImageLoader imageLoader) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layouts[viewType], parent, false);
        try {
            BaseMessageViewHolder<?> holder = (BaseMessageViewHolder<?>) holders[viewType]
                    .getDeclaredConstructor(View.class, Object.class).newInstance(view, payloads[viewType]);
            holder.imageLoader = imageLoader;
            return holder;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + holders[viewType], e);
        }
    }

    /**
     * Binds whichever of text, time, avatar and image the layout holds.
     */
    public abstract static class BaseMessageViewHolder<MESSAGE extends IMessage> extends RecyclerView.ViewHolder {
        protected Object payload;
        protected TextView text;
        protected TextView time;
        protected ImageView userAvatar;
        protected ImageView image;
        ImageLoader imageLoader;

        public BaseMessageViewHolder(View itemView, Object payload) {
            super(itemView);
            this.payload = payload;
            text = itemView.findViewById(R.id.messageText);
            time = itemView.findViewById(R.id.messageTime);
            userAvatar = itemView.findViewById(R.id.messageUserAvatar);
            image = itemView.findViewById(R.id.image);
        }

        public void onBind(MESSAGE message) {
            if (text != null) text.setText(message.getText());
            if (time != null) time.setText(DateFormatter.format(message.getCreatedAt(), "HH:mm"));
            if (userAvatar != null) imageLoader.loadImage(userAvatar, message.getUser().getAvatar(), null);
            if (image != null) {
                String url = ((MessageContentType.Image) message).getImageUrl();
                imageLoader.loadImage(image, url, getPayloadForImageLoader(message));
            }
        }

        protected Object getPayloadForImageLoader(MESSAGE message) {
            return null;
        }
    }

    public static class IncomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {
        public IncomingTextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }
    }

    public static class OutcomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {
        public OutcomingTextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }
    }

    public static class IncomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image> extends BaseMessageViewHolder<MESSAGE> {
        public IncomingImageMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }
    }

    public static class OutcomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image> extends BaseMessageViewHolder<MESSAGE> {
        public OutcomingImageMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }
    }
}
