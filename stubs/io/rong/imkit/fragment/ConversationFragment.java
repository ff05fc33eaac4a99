/*
 * Stands in for RongCloud IMKit's io.rong.imkit.fragment.ConversationFragment (a support-v4
 * Fragment): one conversation of the connected user. setUri takes
 * rong://<package>/conversation/<type name>?targetId=<id>; the fragment then lists the
 * conversation's messages (marking them read), adds those that arrive, and sends what is typed in
 * its text box. A location button, shown while RongIM has a LocationProvider, asks the provider
 * for a place and sends it. Message bodies with a registered template (RongIM.
 * registerMessageTemplate) are shown by their provider. Taps go to RongIM's
 * ConversationBehaviorListener first. The view is built in code.
 */
package io.rong.imkit.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.InformationNotificationMessage;
import io.rong.message.LocationMessage;
import io.rong.message.TextMessage;

public class ConversationFragment extends Fragment {

    private Conversation.ConversationType conversationType;

    private String targetId;

    private Context appContext;

    private ListView listView;

    private EditText inputView;

    private Button locationButton;

    private final MessageAdapter adapter = new MessageAdapter();

    private final RongIMClient.OnReceiveMessageListener receiveObserver = new RongIMClient.OnReceiveMessageListener() {
        @Override
        public boolean onReceived(Message message, int left) {
            if (message.getConversationType() == conversationType && message.getTargetId() != null
                    && message.getTargetId().equals(targetId)) {
                RongIMClient.getInstance().clearMessagesUnreadStatus(conversationType, targetId);
                adapter.add(new UIMessage(message));
                scrollToLast();
            }
            return false;
        }
    };

    /**
     * The conversation type is the Uri's last path segment, the other side its targetId.
     */
    public void setUri(Uri uri) {
        conversationType = Conversation.ConversationType.valueOf(uri.getLastPathSegment().toUpperCase(Locale.US));
        targetId = uri.getQueryParameter("targetId");
        if (listView != null) {
            reload();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        appContext = context.getApplicationContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        listView = new ListView(context);
        listView.setDivider(null);
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onMessageClick(view, position);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return onMessageLongClick(view, position);
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // In this stub the input bar holds only a text box, the location button and the send
        // button. IMKit's own input bar also offers voice and emoji input.
        LinearLayout inputBar = new LinearLayout(context);
        inputBar.setOrientation(LinearLayout.HORIZONTAL);
        inputBar.setGravity(Gravity.CENTER_VERTICAL);
        inputView = new EditText(context);
        inputBar.addView(inputView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        locationButton = new Button(context);
        locationButton.setText("Location");
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLocation();
            }
        });
        inputBar.addView(locationButton);
        Button sendButton = new Button(context);
        sendButton.setText("Send");
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = inputView.getText().toString();
                if (!TextUtils.isEmpty(text.trim())) {
                    inputView.setText("");
                    send(new TextMessage(text));
                }
            }
        });
        inputBar.addView(sendButton);
        root.addView(inputBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        showLocationButton();
        reload();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        RongIMClient.getInstance().addReceiveMessageObserver(receiveObserver);
        showLocationButton();
        reload();
    }

    @Override
    public void onPause() {
        RongIMClient.getInstance().removeReceiveMessageObserver(receiveObserver);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        listView = null;
        inputView = null;
        locationButton = null;
        super.onDestroyView();
    }

    private void showLocationButton() {
        locationButton.setVisibility(RongIM.getLocationProvider() != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the conversation's messages and marks them read.
     */
    private void reload() {
        if (conversationType == null || listView == null) {
            return;
        }
        RongIMClient client = RongIMClient.getInstance();
        List<UIMessage> rows = new ArrayList<UIMessage>();
        for (Message message : client.getHistoryMessages(conversationType, targetId)) {
            rows.add(new UIMessage(message));
        }
        client.clearMessagesUnreadStatus(conversationType, targetId);
        adapter.setMessages(rows);
        scrollToLast();
    }

    private void scrollToLast() {
        if (listView != null && adapter.getCount() > 0) {
            listView.setSelection(adapter.getCount() - 1);
        }
    }

    private void send(MessageContent content) {
        RongIMClient.getInstance().sendMessage(conversationType, targetId, content, null, null,
                new RongIMClient.SendMessageCallback() {
                    @Override
                    public void onSuccess(Integer messageId) {
                        reload();
                    }

                    @Override
                    public void onError(Integer messageId, RongIMClient.ErrorCode errorCode) {
                        reload();
                        Toast.makeText(appContext, errorCode.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }, null);
    }

    private void startLocation() {
        RongIM.LocationProvider provider = RongIM.getLocationProvider();
        if (provider == null) {
            return;
        }
        provider.onStartLocation(getActivity(), new RongIM.LocationProvider.LocationCallback() {
            @Override
            public void onSuccess(LocationMessage message) {
                send(message);
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void onMessageClick(View view, int position) {
        UIMessage item = adapter.getItem(position);
        RongIM.ConversationBehaviorListener listener = RongIM.getConversationBehaviorListener();
        if (listener != null && listener.onMessageClick(getActivity(), view, item.getMessage())) {
            return;
        }
        IContainerItemProvider.MessageProvider provider = templateOf(item.getContent());
        if (provider != null) {
            provider.onItemClick(view, position, item.getContent(), item);
            return;
        }
        if (item.getContent() instanceof TextMessage && ((TextMessage) item.getContent()).getContent() != null) {
            Matcher matcher = Patterns.WEB_URL.matcher(((TextMessage) item.getContent()).getContent());
            if (matcher.find()) {
                String link = matcher.group();
                if (listener == null || !listener.onMessageLinkClick(getActivity(), link)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(link.contains("://") ? link : "http://" + link));
                    startActivity(intent);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private boolean onMessageLongClick(View view, int position) {
        UIMessage item = adapter.getItem(position);
        RongIM.ConversationBehaviorListener listener = RongIM.getConversationBehaviorListener();
        if (listener != null && listener.onMessageLongClick(getActivity(), view, item.getMessage())) {
            return true;
        }
        IContainerItemProvider.MessageProvider provider = templateOf(item.getContent());
        if (provider != null) {
            provider.onItemLongClick(view, position, item.getContent(), item);
            return true;
        }
        // In this stub, a long press with no listener or template is left to the list. IMKit's own
        // fragment offers a menu, with copy and delete, for the message.
        return false;
    }

    private static IContainerItemProvider.MessageProvider templateOf(MessageContent content) {
        return content == null ? null : RongIM.getMessageTemplate(content.getClass());
    }

    private static int dp(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * The message rows. A row is built anew each time, since rows of different bodies differ:
     * the portrait (unless the body is a notice or its provider says not), the sender's name and
     * the body, on the right for the user's own messages, centred for notices.
     */
    private class MessageAdapter extends BaseAdapter {

        private final List<UIMessage> messages = new ArrayList<UIMessage>();

        void setMessages(List<UIMessage> rows) {
            messages.clear();
            messages.addAll(rows);
            notifyDataSetChanged();
        }

        void add(UIMessage row) {
            messages.add(row);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public UIMessage getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return messages.get(position).getMessage().getMessageId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Context context = parent.getContext();
            final UIMessage item = getItem(position);
            MessageContent content = item.getContent();
            IContainerItemProvider.MessageProvider provider = templateOf(content);
            ProviderTag tag = provider == null ? null : provider.getClass().getAnnotation(ProviderTag.class);
            boolean notice = content instanceof InformationNotificationMessage;
            boolean showPortrait = tag != null ? tag.showPortrait() : !notice;
            boolean centred = tag != null ? tag.centerInHorizontal() : notice;
            RongIMClient client = RongIMClient.getInstance();
            boolean mine = item.getSenderUserId() != null && item.getSenderUserId().equals(client.getCurrentUserId());
            final UserInfo sender = client.getUserInfo(item.getSenderUserId());

            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            int padding = dp(context, 8);
            row.setPadding(padding, padding, padding, padding);
            row.setGravity(centred ? Gravity.CENTER_HORIZONTAL : (mine ? Gravity.END : Gravity.START));

            View body;
            if (provider != null) {
                body = provider.newView(context, row);
                provider.bindView(body, position, item);
            } else {
                LinearLayout texts = new LinearLayout(context);
                texts.setOrientation(LinearLayout.VERTICAL);
                texts.setGravity(centred ? Gravity.CENTER_HORIZONTAL : (mine ? Gravity.END : Gravity.START));
                texts.setPadding(padding, 0, padding, 0);
                if (showPortrait) {
                    TextView name = new TextView(context);
                    name.setTextColor(Color.GRAY);
                    name.setText(sender.getName());
                    texts.addView(name);
                }
                TextView text = new TextView(context);
                text.setText(UIMessage.summaryOf(content));
                if (notice) {
                    text.setTextColor(Color.GRAY);
                }
                texts.addView(text);
                body = texts;
            }

            AsyncImageView portrait = null;
            if (showPortrait) {
                portrait = new AsyncImageView(context);
                portrait.setScaleType(ImageView.ScaleType.CENTER_CROP);
                portrait.setResource(sender.getPortraitUri() == null ? null : sender.getPortraitUri().toString(),
                        android.R.drawable.sym_def_app_icon);
                final RongIM.ConversationBehaviorListener listener = RongIM.getConversationBehaviorListener();
                if (listener != null) {
                    final Conversation.ConversationType type = item.getConversationType();
                    portrait.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onUserPortraitClick(context, type, sender);
                        }
                    });
                    portrait.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            return listener.onUserPortraitLongClick(context, type, sender);
                        }
                    });
                }
            }
            int size = dp(context, 40);
            if (portrait != null && !mine) {
                row.addView(portrait, new LinearLayout.LayoutParams(size, size));
            }
            row.addView(body);
            if (portrait != null && mine) {
                row.addView(portrait, new LinearLayout.LayoutParams(size, size));
            }
            return row;
        }
    }
}
