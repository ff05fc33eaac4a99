/*
 * Stands in for RongCloud IMKit's io.rong.imkit.fragment.ConversationListFragment (a support-v4
 * Fragment): the list of the connected user's conversations, latest first, kept up to date as
 * messages arrive. A row tap opens the conversation through RongIM.startConversation (the
 * rong://<package>/conversation/... Intent). setUri takes rong://<package>/conversationlist; when
 * its query names conversation types (e.g. ?private=false) only those types are listed. The
 * view is built in code: a ListView with the id named rc_list in the app's resources, when the app
 * declares one.
 */
package io.rong.imkit.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.adapter.ConversationListAdapter;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

public class ConversationListFragment extends Fragment {

    private Uri uri;

    private ConversationListAdapter adapter;

    private ListView listView;

    private final RongIMClient.OnReceiveMessageListener receiveObserver = new RongIMClient.OnReceiveMessageListener() {
        @Override
        public boolean onReceived(Message message, int left) {
            if (left == 0) {
                refresh();
            }
            return false;
        }
    };

    public void setUri(Uri uri) {
        this.uri = uri;
        if (listView != null) {
            refresh();
        }
    }

    public ConversationListAdapter getAdapter() {
        if (adapter == null) {
            adapter = new ConversationListAdapter();
        }
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        listView = new ListView(inflater.getContext());
        int listId = getResources().getIdentifier("rc_list", "id", inflater.getContext().getPackageName());
        listView.setId(listId != 0 ? listId : View.generateViewId());
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UIConversation conversation = getAdapter().getItem(position);
                conversation.setUnReadMessageCount(0);
                RongIM.getInstance().startConversation(getActivity(), conversation.getConversationType(),
                        conversation.getConversationTargetId(), conversation.getUIConversationTitle());
            }
        });
        root.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        refresh();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        RongIMClient.getInstance().addReceiveMessageObserver(receiveObserver);
        refresh();
    }

    @Override
    public void onPause() {
        RongIMClient.getInstance().removeReceiveMessageObserver(receiveObserver);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        listView = null;
        super.onDestroyView();
    }

    private void refresh() {
        RongIMClient client = RongIMClient.getInstance();
        List<UIConversation> rows = new ArrayList<UIConversation>();
        for (Conversation conversation : client.getConversationList()) {
            if (!isListed(conversation.getConversationType())) {
                continue;
            }
            String title = conversation.getTargetId();
            Uri portrait = null;
            if (conversation.getConversationType() == Conversation.ConversationType.PRIVATE) {
                UserInfo userInfo = client.getUserInfo(conversation.getTargetId());
                title = userInfo.getName();
                portrait = userInfo.getPortraitUri();
            }
            rows.add(new UIConversation(conversation.getConversationType(), conversation.getTargetId(), title,
                    portrait, summaryOf(conversation.getLatestMessage()), conversation.getSentTime(),
                    conversation.getUnreadMessageCount()));
        }
        getAdapter().setConversations(rows);
    }

    /**
     * Every type when the Uri names none; otherwise the types named in its query.
     */
    private boolean isListed(Conversation.ConversationType type) {
        if (uri == null || uri.getQueryParameterNames().isEmpty()) {
            return true;
        }
        return uri.getQueryParameter(type.getName()) != null;
    }

    /**
     * The registered provider's summary of the body when it gives one, else the kit's own.
     */
    @SuppressWarnings("unchecked")
    private static String summaryOf(MessageContent content) {
        IContainerItemProvider.MessageProvider provider =
                content == null ? null : RongIM.getMessageTemplate(content.getClass());
        if (provider != null) {
            Spannable summary = provider.getContentSummary(content);
            if (summary != null) {
                return summary.toString();
            }
        }
        return UIMessage.summaryOf(content);
    }
}
