/*
 * Runs a one-to-one chat screen between the signed-in user and one contact, optionally about one
 * listing, over a Socket.IO connection with REST calls for side data. onCreate reads the chat
 * parties from the Intent, builds the ChatKit message list, registers socket listeners keyed by
 * the username and starts online pings; onResume connects and announces the user, and onPause
 * disconnects. Incoming socket events are moved onto the UI thread and update listMessages and the
 * adapter together. A REST call for the listing or the shop sets the contact's avatar and then
 * asks for the first page of history. Older pages then load through the adapter's load-more
 * callback, using lastMessageId as a cursor.
 */
package com.brisatra;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brisatra.api_client.FileUploadService;
import com.brisatra.api_client.PullListing;
import com.brisatra.api_client.PullShop;
import com.brisatra.messages.CustomIncomingImageMessageViewHolder;
import com.brisatra.messages.CustomIncomingTextMessageViewHolder;
import com.brisatra.messages.CustomOutcomingImageMessageViewHolder;
import com.brisatra.messages.CustomOutcomingTextMessageViewHolder;
import com.brisatra.modal.DB_DetailListing;
import com.brisatra.modal.DB_Shop;
import com.brisatra.modal.DB_UploadImageChat;
import com.brisatra.modal.DB_User;
import com.brisatra.modal.Response_GetInfoShop;
import com.brisatra.modal.User;
import com.brisatra.modal.UserMessage;
import com.brisatra.utils.ApiClient;
import com.brisatra.utils.DateUtils;
import com.brisatra.utils.ImageUtils;
import com.brisatra.utils.TypingIndicator;
import com.bumptech.glide.Glide;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.engineio.client.Transport;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.squareup.picasso.Picasso;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Also serves as the input, attachment and typing listener of the MessageInput view, so sending
 * text, picking images and typing notices all arrive through the overrides near the end.
 */
public class ChatBoxActivity extends AppCompatActivity implements MessageInput.InputListener, MessageInput.AttachmentsListener, MessageInput.TypingListener {
    private static String TAG = "ChatBoxActivity";
    private MessagesList mRecyclerView;
    private MessagesListAdapter<UserMessage> mAdapter;
    private MessageInput inputChatbox;
    private LinearLayout typingIndicatorContainer;
    /**
     * userId is this user's id and username the name used as the socket event prefix. target is
     * the contact name carrying the "chatbox_" prefix, and senderId is the same name without it.
     * Only senderAvatar gets an initial value (""); it is filled later from the listing owner or
     * the shop.
     */
    private String userId, username, adsId, target, displayName, senderId, senderAvatar = "";
    private ProgressDialog progressDialog;
    private Retrofit mRetrofit;
    /**
     * Mirrors the adapter's messages with the newest at index 0, so that isLastMessage can find a
     * message's neighbour; every insert into the adapter should also be made here.
     */
    private List<UserMessage> listMessages;
    protected ImageLoader imageLoader;
    private CountDownTimer waitTimer;
    private Timer timer;
    /**
     * isBlocked gates outgoing typing events and picks which block event a tap sends; isOnline is
     * the contact's presence, copied into each message's User.
     */
    private Boolean isBlocked = false, isOnline = false;
    /**
     * Smallest message id loaded so far, used as the cursor for the next page; 0 means nothing has
     * loaded yet.
     */
    private Integer lastMessageId = 0;
    /**
     * True while a load_more_message request is pending; it keeps onLoadMore from sending a second
     * request and sends the reply down the batched path.
     */
    private Boolean isLoadingMore = false;
    private Socket mSocket;

    {
        // Runs at construction, before onCreate, so mSocket exists when the listeners are
        // registered; if the URI fails to parse, only the stack trace is printed.
        try {
            mSocket = IO.socket(Config.HOME_CHAT);
            // Each time the engine opens a transport, a hook is attached that copies the WebView
            // cookies for the chat host into the handshake headers, so the socket is sent the same
            // session as the web pages.
            mSocket.io().on("transport", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Transport transport = (Transport) args[0];

                    transport.on("requestHeaders", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            @SuppressWarnings("unchecked")
                            Map<String, String> headers = (Map<String, String>) args[0];
                            // modify request headers
                            headers.put("Cookie", CookieManager.getInstance().getCookie(Config.HOME_CHAT));
                        }
                    });
                }
            });
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a message from another user on the event named after this username. The message is
     * kept only when its sender and adsId match this chat's target and listing.
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            ChatBoxActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    try {
                        String sender = data.getString("sender");
                        // Stripping the prefix turns the socket name into the user id that ChatKit
                        // compares with userId to choose incoming or outgoing layouts.
                        String senderName = sender.replace("chatbox_", "");
                        String adsId_receive = data.getString("adsId");
                        String textMessage = data.getString("message");
                        String idMessage = data.getString("idMessage");
                        // The time is taken from the device clock at arrival, because the payload
                        // carries no date.
                        long millisecond = System.currentTimeMillis();
                        User userSend = new User(senderName, displayName, senderAvatar, isOnline);
                        // Create and add message to list adapter
                        UserMessage newMessage = new UserMessage(textMessage, millisecond, userSend, idMessage);
                        if(target.equals(sender) && adsId.equals(adsId_receive)){
                            listMessages.add(0, newMessage);
                            // The same message goes into the adapter and at index 0 of
                            // listMessages, so the two stay in the same order for isLastMessage.
                            mAdapter.addToStart(newMessage, true);
                            // The previous newest message now sits at index 1 and compares itself
                            // against the new one. It is redrawn so that its last-in-run look can
                            // change: for example, two messages in a row from the same user drop
                            // the mark from the older one.
                            if(listMessages.size()>1)
                                mAdapter.update(listMessages.get(1));
                        }
                    } catch (JSONException ignored) {
                    }
                }
            });
        }
    };

    /**
     * Handles the server's echo of this user's own sent message; the local bubble appears only
     * here, since sending emits the text and adds nothing itself.
     */
    private Emitter.Listener onAddMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            ChatBoxActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    try {
                        String type = data.optString("type");
                        // A non-empty "type" is used as the name of a string resource, which is
                        // shown as a toast instead of a message. For example, type "x" shows the
                        // text of R.string.x.
                        if(! type.isEmpty()) {
                            int resMessageId = getResources().getIdentifier(
                                    type, "string", getPackageName());
                            String message = getString(resMessageId);
                            Toast.makeText(ChatBoxActivity.this, message, Toast.LENGTH_LONG).show();
                            return;
                        }
                        String messageText = data.getString("message");
                        String idMessage = data.getString("idMessage");
                        long millisecond = System.currentTimeMillis();
                        // The sender is this user's id, so the adapter draws it with the outgoing
                        // holders.
                        User userSend = new User(userId, displayName, senderAvatar, true);
                        final UserMessage newMessage = new UserMessage(messageText, millisecond, userSend, idMessage);
                        if (target.equals(target) && adsId.equals(adsId)) {
                            mAdapter.addToStart(newMessage, true);
                            listMessages.add(0, newMessage);
                        }
                    } catch (JSONException ignored) {
                    }
                }
            });
        }
    };

    /**
     * Handles a page of history on "<username>_load_more_message". It walks the array from its
     * last index down to 0 and builds one UserMessage per item.
     */
    private Emitter.Listener onLoadMoreMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            ChatBoxActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    Log.d("Chat","onLoadMoreMessage");
                    JSONObject data = (JSONObject) args[0];
                    try {
                        // getString throws when "target" is missing, so such a payload goes to the
                        // catch and clears the loading flag.
                        data.getString("target");
                        JSONArray jsonArray = data.getJSONArray("listMessage");
                        List<UserMessage> addMessages = new ArrayList<>();
                        for(int i = jsonArray.length()-1; i >= 0 ; i--){
                            JSONObject item = jsonArray.getJSONObject(i);
                            String messageText = item.getString("message");
                            String createdAt = item.getString("date");
                            String userId = item.getString("userId");
                            String idMessage = item.getString("idMessage");
                            Integer intIdMessage = Integer.parseInt(idMessage);
                            // Keeps the smallest id as the next cursor. For example, ids 12, 10
                            // and 11 leave lastMessageId at 10, which the next onLoadMore sends.
                            if(lastMessageId == 0 || lastMessageId > intIdMessage){
                                lastMessageId = intIdMessage;
                            }
                            long millisecond = DateUtils.getMillisSecond(createdAt);
                            // Every history item gets displayName and senderAvatar whatever its
                            // userId; the adapter still splits incoming from outgoing by comparing
                            // that userId with its own.
                            User userSend = new User(userId, displayName, senderAvatar, isOnline);
                            final UserMessage newMessage = new UserMessage(messageText, millisecond, userSend, idMessage);
                            // loadMoreMessage sets the flag itself, so the first page asked for
                            // from updateDetailShop or updateDetailListing also comes through this
                            // batched branch.
                            if(isLoadingMore) {
                                addMessages.add(newMessage);
                            }
                            else {
                                mAdapter.addToStart(newMessage, true);
                                listMessages.add(newMessage);
                            }
                        }
                        if(isLoadingMore) {
                            // Cleared here after a successful parse, and in the catch when parsing
                            // throws, so onLoadMore can request the next page.
                            isLoadingMore = false;
                            // The loop collected the items from the end of the array, and
                            // reversing turns them back into array order before they are appended
                            // after the loaded messages in both lists.
                            Collections.reverse(addMessages);
                            for(UserMessage msg: addMessages){
                                listMessages.add(msg);
                            }
                            mAdapter.addToEnd(addMessages, false);
                        }
                    } catch (JSONException e) {
                        isLoadingMore = false;
                    }
                }
            });
        }
    };

    /**
     * Shows the typing dots only when the typist is this chat's contact and the event names this
     * user as the target.
     */
    private Emitter.Listener onTyping = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            ChatBoxActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("Chat","onTyping");
                    JSONObject data = (JSONObject) args[0];
                    try {
                        String targetUserName = data.getString("target");
                        String senderUserName = data.getString("sender");
                        if(target.equals(senderUserName) && username.equals(targetUserName)){
                            addTyping();
                        }
                    } catch (JSONException ignored) {
                    }
                }
            });
        }
    };

    /**
     * Hides the dots when the "username" in the payload equals the contact's prefixed name.
     */
    private Emitter.Listener onStopTyping = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            ChatBoxActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    try {
                        String userToTyping = data.getString("username");
                        Log.d("Chat","onStopTyping: "+ userToTyping);
                        if(target.equals(userToTyping)){
                            removeTyping();
                        }
                    } catch (JSONException ignored) {
                    }
                }
            });
        }
    };

    /**
     * Reads the reply to load_contact: a two-level object of contact entries, each with a
     * "blocked" field. The first entry whose blocked value equals senderId marks the chat as
     * blocked and stops the search. A plain JSON failure is dropped and leaves the block state as
     * it was.
     */
    private Emitter.Listener onListContact = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            ChatBoxActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject objListContact = ((JSONObject) args[0]).getJSONObject("listContact");
                        Iterator<String> keys = objListContact.keys();
                        while( keys.hasNext() ) {
                            String key = keys.next();
                            JSONObject objContact = objListContact.getJSONObject(key);
                            Iterator<String> keysContact = objContact.keys();
                            while (keysContact.hasNext()) {
                                String keyContact = keysContact.next();
                                JSONObject obj = objContact.getJSONObject(keyContact);
                                String strBlocked = obj.getString("blocked");
                                if(strBlocked.equals(senderId)) {
                                    updateBlocked();
                                    return;
                                }
                            }
                        }
                    } catch (JSONException e) {

                    }
                }
            });
        }
    };

    /**
     * Marks the contact online when their id joins. The !isOnline guard means repeated join events
     * do not redraw every message again.
     */
    private Emitter.Listener onUserJoined = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            ChatBoxActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        String userId = ((JSONObject) args[0]).getString("userId");
                        if (userId.equals(senderId) && !isOnline) {
                            TextView statusText = findViewById(R.id.status_online);
                            statusText.setText(R.string.status_online);
                            isOnline = true;
                            // Presence is stored on each message's User, so every message is
                            // updated and redrawn to show the new avatar status.
                            for(UserMessage msg : listMessages){
                                msg.getUser().updateStatus(true);
                                mAdapter.update(msg);
                            }
                        }
                    } catch (JSONException ignored) {
                    }
                }
            });
        }
    };

    /**
     * Unlike join, leave has no guard, so each matching event resets the text and redraws all
     * messages.
     */
    private Emitter.Listener onUserLeft = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            ChatBoxActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        String userId = ((JSONObject) args[0]).getString("userId");
                        if (userId.equals(senderId)) {
                            TextView statusText = findViewById(R.id.status_online);
                            statusText.setText(R.string.status_offline);
                            isOnline = false;
                            for(UserMessage msg : listMessages){
                                msg.getUser().updateStatus(false);
                                mAdapter.update(msg);
                            }
                        }

                    } catch (JSONException ignored) {
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar must be set as the support action bar before forceRTLIfSupported runs,
        // because that method changes the action bar's home indicator.
        setContentView(R.layout.activity_chat_box);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        setSupportActionBar(toolbar);
        setTitle("");
        Intent intent = getIntent();
        userId = intent.getStringExtra("userId");
        username = intent.getStringExtra("username");
        adsId = intent.getStringExtra("adsId");
        target = intent.getStringExtra("target");
        // The contact's plain id is the target name with its "chatbox_" prefix removed, for
        // example "chatbox_42" becomes "42"; presence and block events are matched against it.
        senderId = target.replace("chatbox_","");
        displayName = intent.getStringExtra("displayName");
        String language = intent.getStringExtra("language");
        progressDialog = new ProgressDialog(this);
        forceRTLIfSupported(language);

        // For a string that ImageUtils does not count as an image link, a round bitmap is drawn
        // from the string itself in the given colour; otherwise Glide loads the URL.
        imageLoader = new ImageLoader() {
            @Override
            public void loadImage(ImageView imageView, String url, Object payload) {
                if(!ImageUtils.isLinkImage(url)){
                    Bitmap bmp = ImageUtils.generateCircleBitmap(ChatBoxActivity.this, "#ff521a", 20.0F, url);
                    imageView.setImageBitmap(bmp);
                } else {
                    Glide.with(ChatBoxActivity.this).load(url).into(imageView);
                }
            }
        };

        CustomIncomingTextMessageViewHolder.Payload payload = new CustomIncomingTextMessageViewHolder.Payload();
        // click listener
        payload.avatarClickListener =
                new CustomIncomingTextMessageViewHolder.OnAvatarClickListener() {
                    @Override
                    public void onAvatarClick() {
                        Toast.makeText(ChatBoxActivity.this,
                                "Text message avatar clicked", Toast.LENGTH_SHORT).show();
                    }
                };
        listMessages = new ArrayList<>();
        // A message counts as the last of its run when it is the newest (index 0), or when the
        // next newer message (index - 1) is from another user. For example, in [A, A, B] the
        // message at 1 gives false and the one at 2 gives true. A message not in the list gives
        // false.
        payload.messageListener = new CustomIncomingTextMessageViewHolder.CustomMessageListener() {
            @Override
            public boolean isLastMessage(UserMessage msg) {
                int index = listMessages.indexOf(msg);
                if(index != -1) {
                    if( index == 0 ) return true;
                    UserMessage preMsg = listMessages.get(index - 1);
                    return ! msg.getUser().getId().equals(preMsg.getUser().getId());
                }
                return false;
            }
        };
        //set custom holders which will be used to create all message view holders
        MessageHolders holdersConfig = new MessageHolders()
                .setIncomingTextConfig(
                        CustomIncomingTextMessageViewHolder.class,
                        R.layout.item_custom_incoming_text_message,
                        payload)
                .setIncomingImageConfig(
                        CustomIncomingImageMessageViewHolder.class,
                        R.layout.item_custom_incoming_image_message,
                        payload)
                .setOutcomingTextConfig(
                        CustomOutcomingTextMessageViewHolder.class,
                        R.layout.item_custom_outcoming_text_message,
                        payload)
                .setOutcomingImageConfig(
                        CustomOutcomingImageMessageViewHolder.class,
                        R.layout.item_custom_outcoming_image_message,
                        payload);
        Log.d("Chat", userId + " " + username + " " + adsId + " " + target);

        mRecyclerView = findViewById(R.id.reyclerview_message_list);
        // Passing userId as the sender id makes the adapter draw messages whose user id equals it
        // as outgoing.
        mAdapter = new MessagesListAdapter<>(userId, holdersConfig, imageLoader);

        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setLoadMoreListener(new MessagesListAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // At most one page request is in flight. The listener clears the flag, and the
                // request itself goes out after loadMoreMessage's 2 s delay.
                if(! isLoadingMore){
                    isLoadingMore = true;
                    loadMoreMessage(""+lastMessageId);
                }
            }
        });
        mRetrofit = ApiClient.shared.getClient();

        // Events are keyed by the username, so each registration here must have a matching off in
        // onDestroy, or the listeners keep this activity alive.
        mSocket.on(username, onNewMessage);

        mSocket.on(username + "_add_message", onAddMessage);

        mSocket.on(username + "_load_more_message", onLoadMoreMessage);

        mSocket.on("typing", onTyping);
        mSocket.on("stop typing", onStopTyping);
        mSocket.on(username + "_list_contact", onListContact);

        mSocket.on("user joined", onUserJoined);
        mSocket.on("user left", onUserLeft);

        // Pings every 5 s starting immediately, on the Timer's background thread, until onDestroy.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                pingOnline();
            }
        }, 0, 5000);

        // On top of the Timer, this sends pings about every 5 s for the first 20 s on the main
        // thread. onFinish nulls the field, so onSupportNavigateUp skips cancelling a finished
        // timer.
        waitTimer = new CountDownTimer(20000, 5000) {
            public void onTick(long millisUntilFinished) {
                pingOnline();
            }

            public void onFinish() {
                if(waitTimer != null){
                    waitTimer.cancel();
                    waitTimer = null;
                }
            }
        }.start();

        inputChatbox = findViewById(R.id.input_chatbox);
        inputChatbox.setInputListener(this);
        inputChatbox.setAttachmentsListener(this);
        inputChatbox.setTypingListener(this);
        inputChatbox.getInputEditText().setHint(R.string.hint_enter_a_message);

        typingIndicatorContainer = findViewById(R.id.container_group_channel_list_typing_indicator);
        typingIndicatorContainer.setVisibility(View.GONE);
        ArrayList<ImageView> dotviews = new ArrayList<>();
        dotviews.add(typingIndicatorContainer.findViewById(R.id.typing_indicator_dot_1));
        dotviews.add(typingIndicatorContainer.findViewById(R.id.typing_indicator_dot_2));
        dotviews.add(typingIndicatorContainer.findViewById(R.id.typing_indicator_dot_3));

        TypingIndicator typingIndicator = new TypingIndicator(dotviews, 600);
        typingIndicator.animate();
        ConstraintLayout constraintLayout = findViewById(R.id.constraintLayoutChatBox);
        // An adsId above 0 means the chat is about a listing, and its header card is filled.
        // Otherwise the card is hidden, the list's top is attached to the parent's top to use the
        // freed space, and the shop is fetched.
        if(Integer.valueOf(adsId) > 0) {
            getDetailAds(adsId, target);
        } else {
            findViewById(R.id.container_detail_listing).setVisibility(View.INVISIBLE);
            ConstraintSet set = new ConstraintSet();
            set.clone(constraintLayout);
            set.connect(mRecyclerView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
            set.applyTo(constraintLayout);
            getDetailShop(senderId);
        }

        initEventToggleBlockContact();

        // The status reads "updating" for 5 s. If no user-joined event has set isOnline by then,
        // it falls back to offline; a later join still switches it to online.
        Handler handler = new Handler();
        final TextView statusOnline = findViewById(R.id.status_online);
        statusOnline.setText(R.string.status_updating);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(! isOnline ) {
                    statusOnline.setText(R.string.status_offline);
                }
            }
        }, 5000);
    }

    /**
     * Called from onResume right after connect. It registers the user and the push token, asks for
     * the contact list that onListContact reads, pings this conversation and marks its messages as
     * seen.
     */
    private void emitSocket()
    {
        mSocket.emit("add user", username);
        addToken();
        mSocket.emit("load_contact", username);
        pingDirect();
        seenMessage();
    }

    private void addToken() {
        // With no token stored, nothing is sent.
        if(Config.token.isEmpty()) {
            return;
        }

        try{
            JSONObject token = new JSONObject();
            token.put("userId", userId);
            token.put("token", Config.token);
            Log.d("Chat", "token " + token.toString());
            mSocket.emit("add token", token);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the request now and emits it 2 s later on the main thread. An empty lastMessageId
     * asks for the first page, and later calls pass the smallest id seen.
     */
    private void loadMoreMessage(String lastMessageId) {
        try{
            final JSONObject objLoadMore = new JSONObject();
            objLoadMore.put("userId", userId);
            objLoadMore.put("target", target);
            objLoadMore.put("adsId", adsId);
            objLoadMore.put("lastMessageId", lastMessageId);
            Log.d("Chat", "load more message" + objLoadMore.toString());
            // The flag is set here too, so calls from updateDetailShop and updateDetailListing
            // also block onLoadMore until the reply arrives.
            isLoadingMore = true;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSocket.emit("load_more_message", objLoadMore);
                }
            }, 2000);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the text with this chat's target and adsId; displayName and adsTitle go out
     * empty. The bubble is added when the server echoes on "<username>_add_message".
     */
    private void onSendMessage(final UserMessage msg){
        JSONObject res = new JSONObject();
        try {
            res.put("message", msg.getText());
            res.put("target", target);
            res.put("adsId", adsId);
            res.put("displayName", "");
            res.put("adsTitle", "");
            mSocket.emit("new message", res);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends "ping online" with only this user's id. It runs on the Timer's background thread and
     * the CountDownTimer's main thread, and it is the only method called from both.
     */
    private void pingOnline(){
        JSONObject tryAlive = new JSONObject();
        try {
            tryAlive.put("userId", userId);
            mSocket.emit("ping online", tryAlive);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the server that this user has this conversation (contact and listing) open.
     */
    private void pingDirect() {
        JSONObject tryDirect = new JSONObject();
        try {
            tryDirect.put("userId", userId);
            tryDirect.put("senderId", senderId);
            tryDirect.put("adsId", adsId);
            mSocket.emit("ping direct", tryDirect);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the conversation key as username, target and adsId so the server can mark those
     * messages as read. It then sends a "disconnect" event with the username on the same socket.
     */
    private void seenMessage() {
        JSONObject res = new JSONObject();
        try {
            res.put("username", username);
            res.put("target", target);
            res.put("adsId", adsId);
            mSocket.emit("seen message", res);
            mSocket.emit("disconnect", username);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addTyping(){
        typingIndicatorContainer.setVisibility(View.VISIBLE);
    }

    private void removeTyping(){
        typingIndicatorContainer.setVisibility(View.GONE);
    }

    /**
     * Removes every listener added in onCreate, stops the ping Timer and closes the socket before
     * the activity is torn down.
     */
    @Override
    public void onDestroy() {
        mSocket.off(username + "_load_more_message", onLoadMoreMessage);
        mSocket.off(username, onNewMessage);

        mSocket.off(username + "_add_message", onAddMessage);

        mSocket.off("typing", onTyping);
        mSocket.off("stop typing", onStopTyping);
        mSocket.off(username + "_list_contact", onListContact);
        mSocket.off("user joined", onUserJoined);
        mSocket.off("user left", onUserLeft);
        timer.cancel();

        mSocket.disconnect();

        super.onDestroy();
    }


    /**
     * Sends a "disconnect" event and stops the startup pings before leaving through the normal
     * back path.
     */
    @Override
    public boolean onSupportNavigateUp() {
        mSocket.emit("disconnect");
        if(waitTimer != null){
            waitTimer.cancel();
            waitTimer = null;
        }
        onBackPressed();
        return true;
    }

    /**
     * The disconnect is queued on the socket's own thread, so the main thread does not wait on it
     * and a quick onResume reconnects after it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mSocket.disconnect();

    }

    /**
     * Connects on each resume and then re-sends the registration events, because onPause dropped
     * the connection and the server has to re-associate this user.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mSocket.connect();
        emitSocket();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void forceRTLIfSupported(String language)
    {
        // Arabic turns the layout right-to-left and swaps in a mirrored back arrow; any other code
        // uses left-to-right. The locale is then applied in both cases.
        if (language.equals("ar"))
        {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back_rtl);
        } else {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);
        }
        setLocale(language);
    }

    /**
     * Changes the default locale and the base context's resource configuration, so getString calls
     * made later in this activity, such as the status and toast texts, use that language.
     */
    public void setLocale(String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    public void onAddAttachments() {
        // The permission request is made and the chooser opened right away, without waiting for
        // the user's answer.
        checkPermission();
        EasyImage.openChooserWithGallery(this, "", 99);
    }

    @Override
    public boolean onSubmit(CharSequence input) {
        // Whitespace-only input is turned down; returning false tells MessageInput the text was
        // not sent.
        String message = input.toString().trim();
        if(message.isEmpty()){
            return false;
        }
        sendMessage(message);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // EasyImage reads the result for its own request codes, including 99 used in
        // onAddAttachments.
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
            }

            @Override
            public void onImagesPicked(List<File> imageFiles, EasyImage.ImageSource source, int type) {
                // Only the first picked file is uploaded.
                File file = imageFiles.get(0);
                uploadImage(file);
            }

            @Override
            public void onCanceled(EasyImage.ImageSource source, int type) {
                // A cancelled camera shot may have left an empty file behind, and it is deleted.
                if(source == EasyImage.ImageSource.CAMERA_IMAGE) {
                    File photoFile = EasyImage.lastlyTakenButCanceledPhoto(ChatBoxActivity.this);
                    if (photoFile != null) photoFile.delete();
                }
            }
        });
    }

    /**
     * Used for typed text and for uploaded image URLs alike. An image goes out as its URL, which
     * the imageLoader tells apart from text with ImageUtils.
     */
    private void sendMessage(String message) {
        long millisecond = System.currentTimeMillis();
        User userSend = new User(userId, displayName, "", true);
        final UserMessage newMessage =
                new UserMessage(message, millisecond, userSend, "");
        onSendMessage(newMessage);
    }

    /**
     * Methods Permission
     */
    private void checkPermission() {
        // Runtime permissions exist only from Android 6.0 (M). A request is made only when the
        // system would not show a rationale; if it would, nothing is asked.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        } else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (! ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        }
    }

    /**
     * Uploads the file as a multipart "file" part with a "upload" type field. On success the
     * returned URL is sent as a chat message; every outcome dismisses the progress dialog first.
     */
    public void uploadImage(File file) {
        progressDialog.setMessage(getString(R.string.string_title_upload_progressbar));
        progressDialog.show();
        FileUploadService service = mRetrofit.create(FileUploadService.class);
        RequestBody type = RequestBody.create(MultipartBody.FORM, "upload");
        RequestBody fileRequestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part fileBodyPart = MultipartBody.Part.createFormData("file", file.getName(), fileRequestBody);

        service.uploadImageChat(type, fileBodyPart).enqueue(new Callback<DB_UploadImageChat>() {
            @Override
            public void onResponse(Call<DB_UploadImageChat> call, Response<DB_UploadImageChat> response) {
                progressDialog.dismiss();
                DB_UploadImageChat data = response.body();
                // body is null when the server answers with an error status
                if (data == null) {
                    Log.e(TAG, "upload image failed: " + response.code());
                    return;
                }
                Log.d(TAG, "image upload: " + data.getUrl());
                sendMessage(data.getUrl());
            }
            @Override
            public void onFailure(Call<DB_UploadImageChat> call, Throwable t) {
                progressDialog.dismiss();
                Log.e(TAG, "upload image failed: " + t.toString());
            }
        });
    }

    private void getDetailAds(String adsId, String target) {
        PullListing service = mRetrofit.create(PullListing.class);
        // Asks for the listing with this adsId and the contact's name; the fixed "listing" and "1"
        // arguments are passed as they stand.
        service.detailListing("listing", adsId, "1", target).enqueue(new Callback<DB_DetailListing>() {
            @Override
            public void onResponse(Call<DB_DetailListing> call, Response<DB_DetailListing> response) {
                DB_DetailListing data = response.body();
                // body is null when the server answers with an error status
                if (data == null) {
                    Log.e(TAG, "listing failed: " + response.code());
                    return;
                }
                updateDetailListing(data);
            }
            @Override
            public void onFailure(Call<DB_DetailListing> call, Throwable t) {
                Log.e(TAG, t.toString());
            }
        });
    }

    private void getDetailShop(String senderId) {
        PullShop service = mRetrofit.create(PullShop.class);
        service.detailShop("shop", senderId, "1").enqueue(new Callback<Response_GetInfoShop>() {
            @Override
            public void onResponse(Call<Response_GetInfoShop> call, Response<Response_GetInfoShop> response) {
                Response_GetInfoShop data = response.body();
                // body is null on an error status; the shop is null when the answer holds an error
                if (data == null || data.getShop() == null) {
                    Log.e(TAG, "shop failed: " + response.code());
                    return;
                }
                updateDetailShop(data);
            }
            @Override
            public void onFailure(Call<Response_GetInfoShop> call, Throwable t) {
                Log.e(TAG, t.toString());
            }
        });
    }

    /**
     * Sets the avatar used for the contact's messages and the header name, then asks for the first
     * page of history. The page is asked for only after the avatar is known, so history bubbles
     * get it.
     */
    private void updateDetailShop(Response_GetInfoShop data) {
        DB_Shop shopInfo = data.getShop();
        senderAvatar = shopInfo.getUserAvatar();
        TextView displayName = findViewById(R.id.display_name);
        displayName.setText(shopInfo.getDisplayName());
        Log.d(TAG, senderAvatar);
        loadMoreMessage("");
    }

    private void updateDetailListing(DB_DetailListing data) {
        findViewById(R.id.container_detail_listing).setVisibility(View.VISIBLE);
        ImageView avatar = findViewById(R.id.avatar_listing);
        String imageAds = data.getImageAds();
        Picasso.with(this).load(imageAds).into(avatar);

        TextView displayName = findViewById(R.id.title_listing);
        displayName.setText(data.getTitle());

        TextView price = findViewById(R.id.price_listing);
        // "-1" and "-2" are price codes for free and price on call; any other value shows the
        // formatted price with currency.
        if(data.getPrice().equals("-1")) {
            price.setText(R.string.price_free);
        } else if(data.getPrice().equals("-2")) {
            price.setText(R.string.price_on_call);
        } else {
            price.setText(data.getPriceCurrency());
        }

        TextView date = findViewById(R.id.date_listing);
        date.setText(data.getDate());

        // The listing owner supplies the contact's avatar and name, and the first history page is
        // then requested as in updateDetailShop.
        DB_User owner = data.getOwner();
        senderAvatar = owner.getAvatar();
        TextView ownerDisplayName = findViewById(R.id.display_name);
        ownerDisplayName.setText(owner.getDisplayName());
        Log.d(TAG, senderAvatar);
        loadMoreMessage("");
    }

    /**
     * Called when the contact list shows the contact as blocked. It sets the flag and tints the
     * icon, but sends no event, since the server already holds the block.
     */
    private void updateBlocked() {
        isBlocked = true;
        ImageView blockImg = findViewById(R.id.blocked_icon);
        int color = ContextCompat.getColor(this, R.color.highlight_action_block);
        ImageViewCompat.setImageTintList(blockImg, ColorStateList.valueOf(color));
    }

    private void initEventToggleBlockContact() {
        final ImageView blockedImg = findViewById(R.id.blocked_icon);
        blockedImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tint and the event follow the current state, and the flag flips afterwards.
                // For example, when blocked, a tap restores the normal colour, sends
                // remove_block_contact and clears isBlocked.
                if(isBlocked) {
                    int colorForEnable = ContextCompat.getColor(ChatBoxActivity.this, R.color.normal_action_block);
                    ImageViewCompat.setImageTintList(blockedImg, ColorStateList.valueOf(colorForEnable));
                    emitBlockContact("remove_block_contact", target, userId);
                } else {
                    int colorForDisable = ContextCompat.getColor(ChatBoxActivity.this, R.color.highlight_action_block);
                    ImageViewCompat.setImageTintList(blockedImg, ColorStateList.valueOf(colorForDisable));
                    emitBlockContact("block_contact", target, userId);
                }
                isBlocked = !isBlocked;
            }
        });
    }

    /**
     * emitOn chooses between block_contact and remove_block_contact; any failure while building or
     * sending is ignored.
     */
    private void emitBlockContact(String emitOn, String target, String userId) {
        try {
            JSONObject data = new JSONObject();
            data.put("target", target);
            data.put("userId", userId);
            mSocket.emit(emitOn, data);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onStartTyping() {
        // While blocked, typing notices are not sent to the contact; onStopTyping below skips the
        // matching stop event in the same way.
        if(isBlocked) return;
        try {
            JSONObject data = new JSONObject();
            data.put("target", target);
            Log.d(TAG, data.toString());
            mSocket.emit("typing", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStopTyping() {
        if(isBlocked) return;
        try {
            JSONObject data = new JSONObject();
            data.put("target", target);
            mSocket.emit("stop typing", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
