/*
 * Keeps the conversation list and two unread badges in step with the local message store. initData
 * binds the views, builds the adapter over the shared items list, and registers a store listener.
 * Every listener event, loadData and each resume call refresh. refresh reads the store on a
 * background thread and hands the result to showItems on the main thread. showItems refills items
 * in place and redraws both badges. loadData also starts two server requests, tracked with addTask
 * and removed by taskListener when done. The listener is unregistered in onDestroyView.
 */
package me.jaldavan.ui.fragment;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.api.MessageApi;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.data.db.MessageDao;
import me.jaldavan.data.db.base.MessageListener;
import me.jaldavan.data.db.base.MessageListenerAdapter;
import me.jaldavan.model.bean.message.MessageListItem;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.msg.ChatActivity;
import me.jaldavan.ui.activity.msg.HeartActivity;
import me.jaldavan.ui.activity.msg.NoticeActivity;
import me.jaldavan.ui.activity.msg.VisitorActivity;
import me.jaldavan.ui.adapter.MessageAdapter;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.ui.fragment.base.BaseFragment;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.ThreadUtils;

/**
 * The message tab of the main screen: entries to the system notices, the visitors and the hearts
 * (with the unread notice and heart counts), and below them the conversations from the local
 * message store with their unread counts. A tap on a conversation opens the chat.
 */
public class MessageFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Given to the adapter once, in initData; showItems clears and refills this same object and
     * then calls notifyDataSetChanged.
     */
    private final List<MessageListItem> items = new ArrayList<>();
    private MessageAdapter adapter;
    private TextView noticeCountView;
    private TextView heartCountView;

    /**
     * All three store events do the same thing: a full reload of the list and both counts, never a
     * partial update.
     */
    private final MessageListener messageListener = new MessageListenerAdapter() {
        @Override
        public void onUnreadCountChanged(int unreadCount) {
            refresh();
        }

        @Override
        public void onListChanged() {
            refresh();
        }

        @Override
        public void onDataChanged() {
            refresh();
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.fragment_msg;
    }

    @Override
    protected void initData() {
        noticeCountView = findViewById(R.id.tv_notice_count);
        heartCountView = findViewById(R.id.tv_heart_count);
        setClickListeners(this, R.id.layout_notice, R.id.layout_visitor, R.id.layout_heart);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new MessageAdapter(getContext(), recyclerView, items);
        // The cast fixes which listener type the method reference becomes; openChat's parameters
        // (item, view, position) match it.
        adapter.setItemClickListener((BaseRecyclerAdapter.OnItemClickListener<MessageListItem>) this::openChat);
        recyclerView.setAdapter(adapter);
        // Paired with the unregister in onDestroyView, so the listener lives as long as the
        // fragment's view.
        MessageDao.registerListener(messageListener);
    }

    @Override
    protected void loadData() {
        // Shows what the local store already holds straight away, without waiting for either
        // request.
        refresh();
        // New chat messages and reminder counts from the server; both notify the listener above.
        MessageApi api = new MessageApi(getActivity());
        addTask(api.getUnreadChatMessageList(false).startWithListener(taskListener));
        addTask(api.getUnreadRemind().startWithListener(taskListener));
    }

    /**
     * Field initialisers run at construction, so this is set before loadData can use it; after the
     * default handling it drops the finished task from the fragment's tracking.
     */
    private final DefaultTaskListener taskListener = new DefaultTaskListener() {
        @Override
        public void onFinish(ApiTask task) {
            super.onFinish(task);
            removeTask(task);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // adapter is null until initData has run, so a resume before that skips the refresh.
        if (adapter != null) {
            refresh();
        }
    }

    private void refresh() {
        // The store is read off the main thread, and the views are updated only after hopping back
        // to it.
        ThreadUtils.runInBackground(() -> {
            List<MessageListItem> list = MessageDao.getMessageListItems();
            ThreadUtils.runOnMainThread(() -> showItems(list));
        });
    }

    private void showItems(List<MessageListItem> list) {
        // A background read can finish after the fragment is destroyed or before the adapter
        // exists; its result is then dropped.
        if (isDestroyed() || adapter == null) {
            return;
        }
        items.clear();
        items.addAll(list);
        adapter.notifyDataSetChanged();
        // The badge counts come from MessageApi when the list is shown, not from the list items.
        showCount(noticeCountView, MessageApi.getUnreadSystemMsgCount());
        showCount(heartCountView, MessageApi.getUnreadHeartMsgCount());
    }

    private static void showCount(TextView view, int count) {
        if (view != null) {
            view.setText(StringUtils.formatNoticeUnreadCount(count));
            // A count of 0 hides the badge and 3 shows it. INVISIBLE rather than GONE keeps its
            // space, so the row does not shift.
            view.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Only the tapped conversation's user goes to ChatActivity, under the key "user".
     */
    private void openChat(MessageListItem item, View view, int position) {
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra("user", item.getUser());
        open(intent);
    }

    /**
     * The slide-in from the right applies only when the host is a BaseActivity; any other host
     * gets the default transition.
     */
    private void open(Intent intent) {
        startActivity(intent);
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).enterFromRight();
        }
    }

    @Override
    public void onClick(View v) {
        ViewUtils.disableClickTemporarily(v);
        switch (v.getId()) {
            case R.id.layout_notice:
                open(new Intent(getActivity(), NoticeActivity.class));
                break;
            case R.id.layout_visitor:
                open(new Intent(getActivity(), VisitorActivity.class));
                break;
            case R.id.layout_heart:
                open(new Intent(getActivity(), HeartActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistering before super stops store events from starting new refreshes. A read
        // already in flight is caught by the isDestroyed check in showItems.
        MessageDao.unregisterListener(messageListener);
        super.onDestroyView();
    }
}
