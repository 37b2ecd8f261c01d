/*
 * Shows the user's conversations as a paged, pull-to-refresh list. onCreate fills the list from
 * the local ConversationStore and asks the service for page 1; the hosting activity later hands
 * each result page to showConversations, which merges page 1 into the existing rows and appends
 * later pages. Scrolling to the end asks for the next page, guarded by isPageLoading until that
 * page arrives, and new messages pushed by the activity move their conversation to the top.
 * Opening a conversation marks it read in the store and flags the list to reload from the store on
 * the next resume.
 */
package com.tortedex.beqbe.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tortedex.beqbe.adapters.ConversationsAdapter;
import com.tortedex.beqbe.controllers.ConversationStore;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.listeners.ItemClickCallback;
import com.tortedex.beqbe.listeners.RecyclerTouchListener;
import com.tortedex.beqbe.model.Conversation;
import com.tortedex.beqbe.model.Conversations;
import com.tortedex.beqbe.model.Conversator;
import com.tortedex.beqbe.model.Message;
import com.tortedex.beqbe.model.Messages;
import com.tortedex.beqbe.services.MyIntentService;

import java.util.Collections;

public class ConversationsFragment extends Fragment  {

    private ConversationsAdapter adapter;
    /**
     * Every change to this list below is followed by the matching adapter notify call for the
     * changed positions.
     */
    private Conversations conversations;

    /**
     * The next page to ask for; showConversations recomputes it from the list size, and merging is
     * chosen only while it is 1.
     */
    private int currentPage = 1;
    /**
     * The scroll listener toggles this, so at the end of the list a request is tried on one scroll
     * event and skipped on the next; refresh and the initial load also set it.
     */
    private boolean isFetching = true;
    /**
     * True from a next-page request until showConversations receives the result.
     */
    private boolean isPageLoading;
    /**
     * True when the last result left the list at a multiple of 20 rows.
     */
    private boolean hasMorePages = false;
    /**
     * Set when a conversation is opened, so that onResume then reloads from the store.
     */
    private boolean needsReload = false;

    @BindView(R.id.alertsRecyclerView)
    RecyclerView recyclerView;

    @BindView(R.id.alertsSwipe)
    SwipeRefreshLayout mySwipeRefreshLayout;

    /**
     * Adds a page at the end. lastPosition is the index of the last new item: 5 existing plus 1
     * new gives positionStart 5 and lastPosition 5, a single insert.
     */
    private void appendConversations(Conversations newConversations) {
        int positionStart = conversations.size();
        int lastPosition = conversations.size() + newConversations.size() -1;

        conversations.addAll(newConversations);

        if (positionStart == lastPosition) {
            adapter.notifyItemInserted(positionStart);
        } else {
            // For 5 existing rows and 3 new ones, lastPosition is 7, and rows 5 to 7 are inserted.
            adapter.notifyItemRangeInserted(positionStart, newConversations.size());
        }
    }

    /**
     * Folds a first page into the list. A new conversation matches an existing one by id, or
     * otherwise by conversator id when both have a conversator; when a match fails the equals
     * check, its unread, text and date are copied over and that row is redrawn. Unmatched
     * conversations are put at the top, in arrival order.
     */
    private void mergeConversations(Conversations newConversations) {
        int oldSize;

        // An empty list takes the whole page as it is, with no matching.
        if (conversations.size() == 0) {
            conversations.addAll(newConversations);
            adapter.notifyItemRangeInserted(0, newConversations.size());
            return;
        }

        int position = -1;
        oldSize = conversations.size();

        Conversations mConv = new Conversations();

        for (Conversation conv : newConversations) {
            boolean mergeable = false;
            for (Conversation convP : conversations) {
                if (conv.id == convP.id) {
                    mergeable = true;
                    position = conversations.indexOf(convP);
                    break;
                } else if (conv.conversator != null
                        && convP.conversator != null
                        && conv.conversator.id == convP.conversator.id) {
                    mergeable = true;
                    position = conversations.indexOf(convP);
                    break;
                }
            }

            if (!mergeable) {
                mConv.add(conv);
            } else if (position >= 0) {
                Conversation c = conversations.get(position);
                if (!conv.equals(c)) {
                    c.unread = conv.unread;
                    c.text = conv.text;
                    c.date = conv.date;

                    adapter.notifyItemChanged(position, c);
                }
            }
        }
        // With no new rows, every old row is redrawn, on top of the single-row notices above.
        if (!mConv.isEmpty()) {
            conversations.addAll(0, mConv);
            adapter.notifyItemRangeInserted(0, mConv.size());
        } else {
            adapter.notifyItemRangeChanged(0, oldSize);
        }
    }

    public static ConversationsFragment newInstance() {
        return new ConversationsFragment();
    }

    public ConversationsFragment() {
        // Required empty public constructor
    }

    /**
     * Recarga la lista con las conversaciones guardadas en el almacén local.
     */
    private void reloadFromStore() {
        needsReload = false;
        Conversations conversations = ConversationStore.getInstance(getContext()).getConversations();
        // An empty or missing store leaves the list as it is, though needsReload is already
        // cleared. Sorting uses Conversation's natural order.
        if (conversations != null && !conversations.isEmpty()) {
            Collections.sort(conversations);
            int oldSize = this.conversations.size();
            this.conversations.clear();
            this.conversations.addAll(conversations);
            // Removing the old range and inserting the new one redraws all rows, since positions
            // may have shifted.
            adapter.notifyItemRangeRemoved(0, oldSize);
            adapter.notifyItemRangeInserted(0, this.conversations.size());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ConversationStore cs = ConversationStore.getInstance(getContext());
        conversations = cs.getConversations();

        if (conversations == null) {
            conversations = new Conversations();
        }

        adapter = new ConversationsAdapter(conversations);

        // The results come back through the activity's receiver to showConversations, not to this
        // method.
        MyIntentService.startGetConversations(getContext(), 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.conversations_fragment, container, false);

        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the spinner so it is not left running while the screen is away.
        mySwipeRefreshLayout.setRefreshing(false);

        Activity activity = this.getActivity();
        if (activity != null) {
            // In these settings, is_in_conv_list is true only while this fragment is resumed;
            // onResume sets it.
            SharedPreferences settings = activity.getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.remove("is_in_conv_list");
            editor.apply();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences settings = getActivity().getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("is_in_conv_list", true);
        editor.apply();

        // Reloads only after a conversation was opened, and only when a list already exists to
        // replace.
        if (this.needsReload
                && this.conversations != null
                && !this.conversations.isEmpty()
                && this.adapter != null) {

            reloadFromStore();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // With no cached rows, the spinner shows until page 1 arrives.
        if (conversations.isEmpty()) {
            isFetching = true;
            mySwipeRefreshLayout.setRefreshing(true);
        }

        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Resetting to page 1 makes the result go through merge rather than
                        // append.
                        currentPage = 1;
                        isFetching = true;
                        MyIntentService.startGetConversations(getContext(), currentPage);
                    }
                }
        );

        setupRecyclerView();
    }

    public void setupRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (dy < 0) {
                    return; /*  no check when scrolling up */
                }

                LinearLayoutManager llmanager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int visibleItems = llmanager.getChildCount();
                int totalItems = llmanager.getItemCount();
                int firstVisibleItemIndex = llmanager.findFirstVisibleItemPosition();

                // For example, 6 visible rows starting at index 14 of 20 gives 20 >= 20, so the
                // end is reached.
                boolean endHasBeenReached = visibleItems + firstVisibleItemIndex >= totalItems;
                if (endHasBeenReached && !isFetching) {
                    isFetching = true;
                    // A next page is requested only if the last result filled a multiple of 20
                    // rows and no page request is still waiting.
                    if (hasMorePages && !isPageLoading) {
                        isPageLoading = true;
                        mySwipeRefreshLayout.setRefreshing(true);
                        currentPage++;
                        MyIntentService.startGetConversations(getContext(), currentPage);
                    }
                } else {
                    isFetching = false;
                }
            }
        });

        recyclerView.addOnItemTouchListener(
                new RecyclerTouchListener(getContext(), recyclerView,
                        new ItemClickCallback() {

                            @Override
                            public void onItemClick(int position) {

                                // The stored copy is marked read now, and needsReload makes
                                // onResume pull it back in on return from the conversation.
                                needsReload = true;
                                Conversation conv = conversations.get(position);
                                conv.unread = false;
                                ConversationStore.getInstance(getContext()).updateConversation(conv);
                                adapter.notifyItemChanged(position);

                                Intent i = new Intent(getContext(), ConversationActivity.class);
                                i.putExtra("conversation", conv);
                                startActivity(i);
                            }
                        }
                )
        );
    }

    /**
     * Cuando ocurra un evento de nuevo mensaje, se aplica a la vista directamente sin necesidad
     * de refrescar el caché.
     * @param message Mensaje recibido.
     */
    public void applyIncomingMessage(Message message) {
        // temporal
        Conversations conversations = new Conversations(this.conversations);
        // Only the first conversation whose conversator user_id equals the sender is updated,
        // since the method returns right after; a message with no matching conversation changes
        // nothing.
        int index;
        for (Conversation c : conversations) {
            if (c.conversator != null && c.conversator.user_id == message.sender_id) {
                index = conversations.indexOf(c);
                // The row is taken from this.conversations at the index found, so the changes land
                // in the fragment's own list.
                c = this.conversations.get(index);
                c.text = message.text;
                c.date = message.date;
                c.unread = true;

                // The message is also appended to the conversation's own messages, which are
                // created on first use.
                if (c.messages == null) {
                    c.messages = new Messages();
                }
                c.messages.add(message);


                // A conversation below the top moves to position 0; the top row is then redrawn.
                if (index > 0) {
                    this.conversations.remove(index);
                    this.conversations.add(0, c);
                    adapter.notifyItemMoved(index, 0);
                }
                adapter.notifyItemChanged(0, c);

                return;
            }
        }
    }

    public void showConversations(Conversations conversations) {
        mySwipeRefreshLayout.setRefreshing(false);
        // The page asked for has arrived, so the next arrival at the end may ask for another.
        isPageLoading = false;

        // A null or empty page only stops the spinner and frees the next-page guard.
        if (conversations == null || conversations.isEmpty()) return;

        if (this.currentPage == 1) {
            mergeConversations(conversations);
        } else {
            appendConversations(conversations);
        }

        if (this.conversations.size() > 0) {
            // The page number comes from the row count at 20 rows per page: 40 rows give page 2
            // and hasMorePages true, while 45 rows give page 2 and hasMorePages false.
            this.currentPage = this.conversations.size() / 20;
        } else {
            this.currentPage = 1;
        }
        hasMorePages = (this.conversations.size() % 20) == 0;
    }
}
