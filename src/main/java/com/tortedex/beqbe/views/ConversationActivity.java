/*
 * Shows the chat with one other user and sends new messages. The screen is opened with either a
 * Conversation or a Friend in the intent extras. Stored messages are loaded from a per-user JSON
 * file through MessageStore and refreshed through MyIntentService. The service's results come back
 * as local broadcasts to one receiver registered in onResume. The list adapter is built only after
 * a Profile is available, either cached or fetched, so the message handlers check for a missing
 * adapter. onResume records the open user id in preferences. onPause removes it, writes the
 * messages and summary back to ConversationStore, and asks for the last message to be marked read.
 */
package com.tortedex.beqbe.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tortedex.beqbe.adapters.MessagesAdapter;
import com.tortedex.beqbe.controllers.ConversationStore;
import com.tortedex.beqbe.controllers.MessageStore;
import com.tortedex.beqbe.controllers.ProfileController;
import com.tortedex.beqbe.listeners.ItemClickCallback;
import com.tortedex.beqbe.listeners.RecyclerTouchListener;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Conversation;
import com.tortedex.beqbe.model.Friend;
import com.tortedex.beqbe.model.Message;
import com.tortedex.beqbe.model.Messages;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.services.MyIntentService;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;

public class ConversationActivity extends AppCompatActivity {

    @BindView(R.id.alertsRecyclerView)
    RecyclerView recyclerView;

    @BindView(R.id.messageEditText)
    EditText messageEditTxt;

    @BindView(R.id.textView)
    TextView titleConv;

    private MessagesAdapter messagesAdapter;

    /**
     * This list backs the adapter. The receiver clears and refills it in place, so the adapter's
     * reference stays valid.
     */
    private Messages messages = new Messages();
    private BroadcastReceiver receiver;
    private Profile profile;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * At most one of these is set from the extras, and conversation wins when both keys are
     * present.
     */
    private Conversation conversation = null;
    private Friend friend = null;

    /**
     * True while no message exists. It lets the first message sent to a friend create that
     * conversation entry only once.
     */
    private boolean wasEmpty;
    /**
     * The other user's thumbnail, given to the adapter as the creator thumb. It stays empty when
     * none is known.
     */
    private String thumbnail = "";

    /**
     * Builds the adapter from the current messages, using the profile's user id and thumbnail and
     * the other user's thumbnail. It runs from onCreate when a profile is cached, or from the
     * GET_PROFILE broadcast.
     */
    private void setupList(Profile profile, String creatorThumb)
    {
        //Preparar y mostrar listado
        messagesAdapter = new MessagesAdapter(messages, profile.creator_user_id, profile.thumbnail, creatorThumb);

        swipeRefresh = findViewById(R.id.alertsSwipe);

        // Shows the spinner while an existing conversation has no messages yet, until the sync
        // broadcast arrives.
        if (conversation != null && messages.isEmpty())
            swipeRefresh.setRefreshing(true);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                int userId = 0;

                // The other user's id is taken from the conversation first and from the friend
                // otherwise. An id of 0 sends no request.
                if(conversation != null && conversation.conversator != null)
                    userId = conversation.conversator.user_id;

                else if(friend != null)
                    userId = friend.user_id;

                if(userId != 0)
                    MyIntentService.startGetMessages(ConversationActivity.this, userId);
            }
        });

        LinearLayoutManager llm = new LinearLayoutManager(this);
        // stackFromEnd keeps the newest messages, which sort to the end, at the bottom of the
        // screen.
        llm.setStackFromEnd(true);

        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(messagesAdapter);

        // A tap on any row opens the other user's profile, not the sender of that row.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, new ItemClickCallback() {
            @Override
            public void onItemClick(int position) {

                Intent intent = new Intent(ConversationActivity.this, OtherProfileActivity.class);
                intent.putExtra("com.tortedex.beqbe.IS_MINE", false);

                if(conversation != null && conversation.conversator != null)
                    intent.putExtra("com.tortedex.beqbe.USER_ID", conversation.conversator.user_id);

                else if(friend != null)
                    intent.putExtra("com.tortedex.beqbe.USER_ID", friend.user_id);

                startActivity(intent);
            }
        }));
    }

    @OnClick
    void goBack() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_conversation);

        ButterKnife.bind(this);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {

            if (bundle.containsKey("conversation"))
                conversation = (Conversation) bundle.getSerializable("conversation");

            else if (bundle.containsKey("friend"))
                friend = (Friend) bundle.getSerializable("friend");
        }

        if(conversation != null && conversation.conversator != null) {

            if (!TextUtils.isEmpty(conversation.conversator.name))
                titleConv.setText(conversation.conversator.name);

            if (!TextUtils.isEmpty(conversation.conversator.thumbnail))
                thumbnail = conversation.conversator.thumbnail;

            if (messages.isEmpty()) {

                // For example, user 42's messages are read from "42.json" in the app's files
                // directory, the same file sendMessage appends to.
                File messagesFile = new File(getFilesDir(),
                        conversation.conversator.user_id + ".json");

                MessageStore mStore = MessageStore.getInstance(messagesFile);

                messages = mStore.getMessages(true);

                // A null result becomes an empty list. Otherwise the messages are put in Message's
                // natural order before display.
                if (messages == null)
                    messages = new Messages();
                else
                    Collections.sort(messages);

                //Sincronizar mensajes
                MyIntentService.startGetMessages(this, conversation.conversator.user_id);
            }
        }
        else if(friend != null) {

            titleConv.setText(friend.name);
            thumbnail = friend.thumbnail;
        }

        // Taken after loading, so a conversation with stored messages does not create a new entry
        // on the first send.
        wasEmpty = messages.isEmpty();

        ProfileController pControl = ProfileController.getInstance(this);

        profile = pControl.getProfile();

        if(profile != null)
            setupList(profile, thumbnail);

        else {
            //Obtener datos del perfil
            swipeRefresh = findViewById(R.id.alertsSwipe);
            swipeRefresh.setRefreshing(true);

            SharedPreferences settings = getSharedPreferences("MyApp_Settings", MODE_PRIVATE);
            // Profile id 0 is used when none has been saved. The GET_PROFILE broadcast then builds
            // the list.
            int id = settings.getInt("com.tortedex.beqbe.PROFILE_ID", 0);

            MyIntentService.startGetProfile(this, id, true);
        }

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Any broadcast stops the spinner. That is all a CREATE_MESSAGE broadcast does
                // here.
                swipeRefresh.setRefreshing(false);

                if ("com.tortedex.beqbe.services.action.GET_MESSAGES".equals(intent.getAction())) {

                    if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        Toast.makeText(context, R.string.error_obtener_alertas, Toast.LENGTH_SHORT).show();
                    } else {

                        Messages aux = (Messages) intent.getSerializableExtra("messages");

                        // A null or empty result keeps the messages already shown.
                        if (aux != null && !aux.isEmpty()) {

                            int oldSize = messages.size();

                            messages.clear();
                            messages.addAll(aux);

                            Collections.sort(messages);

                            // Without a profile yet there is no adapter; setupList shows the list.
                            if (messagesAdapter != null) {
                                // The whole range is reported removed and then reinserted, because
                                // sorting may have reordered every row.
                                messagesAdapter.notifyItemRangeRemoved(0, oldSize);
                                messagesAdapter.notifyItemRangeInserted(0, messages.size());
                            }
                        }

                        wasEmpty = messages.isEmpty();
                    }
                }

                //Sincronizar mensajes
                else if("com.tortedex.beqbe.services.action.UPDATE_MESSAGES".equals(intent.getAction())) {

                    // Only screens opened with a conversation resync. A friend-opened screen
                    // ignores this action.
                    if(conversation != null) {
                        MyIntentService.startGetMessages(ConversationActivity.this,
                            conversation.conversator.user_id);
                    }
                }

                else if("com.tortedex.beqbe.services.action.CREATE_MESSAGE".equals(intent.getAction())) {

                }

                //Agregar nuevo mensaje recibido si es el caso
                else if("com.tortedex.beqbe.services.action.NEW_MESSAGE_RECEIVED".equals(intent.getAction())) {

                    Message m = (Message) intent.getSerializableExtra("message");

                    if (m != null) {

                        // An incoming message is appended without sorting and shown as the last
                        // row.
                        messages.add(m);

                        if (messagesAdapter != null) {
                            messagesAdapter.notifyItemInserted(messages.size() - 1);
                            recyclerView.smoothScrollToPosition(messages.size() - 1);
                        }
                    }
                }

                else if("com.tortedex.beqbe.services.action.GET_PROFILE".equals(intent.getAction())) {

                    Profile p = (Profile) intent.getSerializableExtra("com.tortedex.beqbe.PROFILE");

                    if(p != null) {
                        profile = p;
                        setupList(profile, thumbnail);
                    }
                }
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();

        SharedPreferences settings = getSharedPreferences("MyApp_Settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("open_conv");
        editor.apply();

        // The conversation keeps a copy of the displayed messages. Its summary text and date come
        // from the last one, and it is marked read before being saved to ConversationStore.
        if(conversation != null && !messages.isEmpty()) {

            //Actualizar mensajes
            if (conversation.messages == null)
                conversation.messages = new Messages();

            else
                conversation.messages.clear();

            conversation.messages.addAll(messages);

            //Actualizar resumen de conversación
            conversation.text = messages.get(messages.size() - 1).text;
            conversation.date = messages.get(messages.size() - 1).date;
            conversation.unread = false;

            ConversationStore cStore = ConversationStore.getInstance(this);
            cStore.updateConversation(conversation);
        }

        //Agregar la conversación con un amigo a partir del primer mensaje
        else if(friend != null && !messages.isEmpty()) {

            ConversationStore cStore = ConversationStore.getInstance(this);
            cStore.addMessage(friend, messages.get(0));
        }

        int userId = 0;

        if(conversation != null) {

            if(conversation.conversator != null)
                userId = conversation.conversator.user_id;
        }

        else if(friend != null)
            userId = friend.user_id;

        //Marcar último mensaje como leido desde lista de mensajes
        if(messages != null && !messages.isEmpty() && userId != 0)
            MyIntentService.startMarkMessageAsReadForUser(this,
                    messages.get(messages.size() - 1).id, userId);

        swipeRefresh.setRefreshing(false);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    private void saveOpenConversation() {

        // -1 means no user is known, and in that case nothing is stored.
        int userId = -1;

        if(conversation != null && conversation.conversator != null)
            userId = conversation.conversator.user_id;

        else if(friend != null)
            userId = friend.user_id;

        //Guardar la conversación abierta
        if(userId != -1) {

            SharedPreferences settings = getSharedPreferences("MyApp_Settings", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.putInt("open_conv", userId);
            editor.apply();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        //Guardar la conversación abierta
        saveOpenConversation();

        IntentFilter filter = new IntentFilter("com.tortedex.beqbe.services.action.GET_MESSAGES");
        filter.addAction("com.tortedex.beqbe.services.action.CREATE_MESSAGE");
        filter.addAction("com.tortedex.beqbe.services.action.NEW_MESSAGE_RECEIVED");
        filter.addAction("com.tortedex.beqbe.services.action.UPDATE_MESSAGES");
        filter.addAction("com.tortedex.beqbe.services.action.GET_PROFILE");

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    /**
     * Blank input is rejected with a toast before anything is stored or sent.
     */
    @OnClick
    void sendMessage() {

        if(TextUtils.isEmpty(messageEditTxt.getText())) {
            Toast.makeText(this, "The text can not be empty", Toast.LENGTH_SHORT).show();
            return;
        }

        String messageText = messageEditTxt.getText().toString().trim();
        messageEditTxt.setText("");

        int userId = 0;
        boolean isFriend = false;

        // An existing conversation uses the conversation endpoint. A friend uses the user-message
        // endpoint and is flagged through isFriend.
        if(conversation != null)
            userId = conversation.conversator.user_id;

        else if(friend != null) {
            userId = friend.user_id;
            isFriend = true;
        }

        // The message is built locally with the current time and added to the list at once, before
        // the server has answered.
        Message m = new Message();
        m.text = messageText;
        m.date = Calendar.getInstance().getTime();
        // Before the profile arrives the sender is the signed-in user stored at login.
        m.sender_id = profile != null ? profile.creator_user_id
                : getSharedPreferences("MyApp_Settings", MODE_PRIVATE).getInt("com.tortedex.beqbe.USER_ID", 0);
        m.unread = false;

        messages.add(m);

        if (messagesAdapter != null) {
            messagesAdapter.notifyItemInserted(messages.size() - 1);
            recyclerView.smoothScrollToPosition(messages.size() - 1);
        }

        // Only the first message in a chat opened from a friend creates the ConversationStore
        // entry. wasEmpty turns false so later messages do not create it again.
        if(wasEmpty && friend != null) {

            wasEmpty = false;

            ConversationStore cStore = ConversationStore.getInstance(this);
            cStore.addMessage(friend, m);
        }

        // The message is added to the same per-user file that onCreate reads. When the user id is
        // 0, that file is "0.json".
        File messagesFile = new File(getFilesDir(), userId + ".json");

        MessageStore mStore = MessageStore.getInstance(messagesFile);
        mStore.addMessage(m);

        //Enviar mensaje
        if(userId != 0) {

            swipeRefresh.setRefreshing(true);

            if(!isFriend)
                MyIntentService.startCreateConversationMessage(this, userId, messageText);

            else
                MyIntentService.startCreateUserMessage(this, userId, messageText);
        }
    }
}
