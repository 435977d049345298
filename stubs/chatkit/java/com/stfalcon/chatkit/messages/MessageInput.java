/*
 * Builds its attach button, edit field and send button in code and routes clicks and text changes
 * to the listeners set on it. Unlike the library, the send button here stays enabled while the
 * field is empty.
 */
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stfalcon.chatkit.R;

/**
 * Stand-in for the chat list UI library: an edit field with attach and send buttons. Send hands
 * the trimmed text to the input listener and clears the field only when it accepts it; typing
 * starts the typing listener, and a pause of 1.5 s stops it.
 */
public class MessageInput extends LinearLayout implements TextWatcher, View.OnClickListener {
    private static final long TYPING_PAUSE_MS = 1500;

    private final EditText input;
    private InputListener inputListener;
    private AttachmentsListener attachmentsListener;
    private TypingListener typingListener;
    private boolean typing;
    private final Runnable stopTyping = new Runnable() {
        @Override
        public void run() {
            typing = false;
            if (typingListener != null) typingListener.onStopTyping();
        }
    };

    public MessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        addView(button(context, R.id.attachmentButton, "Attach"));
        input = new EditText(context);
        input.setId(R.id.messageInput);
        input.addTextChangedListener(this);
        addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(button(context, R.id.messageSendButton, "Send"));
    }

    private Button button(Context context, int id, String text) {
        Button button = new Button(context);
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(this);
        return button;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.attachmentButton) {
            if (attachmentsListener != null) attachmentsListener.onAddAttachments();
        } else if (inputListener != null && inputListener.onSubmit(input.getText().toString().trim())) {
            input.setText("");
        }
    }

    public EditText getInputEditText() {
        return input;
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    public void setAttachmentsListener(AttachmentsListener attachmentsListener) {
        this.attachmentsListener = attachmentsListener;
    }

    public void setTypingListener(TypingListener typingListener) {
        this.typingListener = typingListener;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (count == 0 || typingListener == null) return;
        if (!typing) {
            typing = true;
            typingListener.onStartTyping();
        }
        removeCallbacks(stopTyping);
        postDelayed(stopTyping, TYPING_PAUSE_MS);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }

    public interface AttachmentsListener {
        void onAddAttachments();
    }

    public interface TypingListener {
        void onStartTyping();

        void onStopTyping();
    }
}
