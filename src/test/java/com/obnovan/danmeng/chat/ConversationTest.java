/*
 * Robolectric tests of a private conversation. In the first, the other user connects on a second
 * client and the app's user opens that user's page from the hot list. From there the test starts a
 * chat, sends a text that the second client receives, gets a reply into the message list, and taps
 * the reply's portrait to open a profile. The second checks that a CommandNotificationMessage
 * shows as one centred text with no portrait. The third runs the second under a Turkish locale.
 */
package com.obnovan.danmeng.chat;

import android.app.Application;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belretix.activity.ConversationActivity;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.MainActivity;
import com.obnovan.danmeng.activity.UserPageActivity;
import com.obnovan.danmeng.network.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import io.rong.imkit.RongIM;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.CommandNotificationMessage;
import io.rong.message.TextMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J46: a conversation opened from a user page sends and receives private messages; a portrait opens the profile. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

    @Test
    public void userPageChatSendsAndReceivesAndAPortraitOpensTheProfile() {
        final String mei = TestSupport.server().userIdByPhone("13800000001");
        // The listener adds messages while the test polls, hence the CopyOnWriteArrayList.
        final List<Message> received = new CopyOnWriteArrayList<Message>();
        // Connected before openMain, so the other side is already online when the chat opens.
        RongIMClient meiClient = ChatUsers.connect(mei, "小美", received);
        MainActivity main = ChatUsers.openMain("13800000006");
        final String me = TestSupport.server().userIdByPhone("13800000006");
        // The first hot anchor must be this same account, since the message sent below is expected
        // on its client.
        UserPageActivity page = ChatUsers.openPageOfFirstHotAnchor(main);

        page.findViewById(R.id.ivSendPrivateMsg).performClick();
        Intent open = shadowOf(page).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(),
                page.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
        TestSupport.idle(100);
        // One fragment shows the conversation fragment was attached once.
        assertEquals(1, chat.getSupportFragmentManager().getFragments().size());

        ChatUsers.findFirst(chat.findViewById(R.id.conversation), EditText.class).setText("小美你好");
        // Searched from the whole window. The match is on the exact label "Send".
        ChatUsers.findButton(chat.getWindow().getDecorView(), "Send").performClick();
        TestSupport.waitFor("小美 receiving the message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !received.isEmpty();
            }
        });
        // The sender must be the app's logged-in user.
        assertEquals(me, received.get(0).getSenderUserId());
        assertEquals("小美你好", ((TextMessage) received.get(0).getContent()).getContent());

        meiClient.sendMessage(Conversation.ConversationType.PRIVATE, me, new TextMessage("你好呀"), null, null, null, null);
        final ListView messages = ChatUsers.messageList(chat);
        TestSupport.waitFor("the reply", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two rows: the message sent and the reply.
                return messages.getAdapter().getCount() == 2;
            }
        });
        View reply = messages.getAdapter().getView(1, null, messages);
        // In pre-order the reply row's second text is the message body; one text comes before it
        // in the layout.
        assertEquals("你好呀", ChatUsers.texts(reply).get(1));
        // The reply row's portrait is its first AsyncImageView.
        ChatUsers.findFirst(reply, AsyncImageView.class).performClick();
        TestSupport.waitFor("the profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        assertEquals(UserPageActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The test expects the portrait tap to have set UserManager.currentUser to the sender.
        assertEquals(mei, UserManager.currentUser.getUserId());
    }

    @Test
    public void aCommandNotificationShowsItsTextAsACentredNotice() {
        Application app = RuntimeEnvironment.getApplication();
        String me = ChatUsers.loginAndConnect("13800000007");
        String other = TestSupport.server().userIdByPhone("13800000005");
        RongIMClient otherClient = ChatUsers.connect(other, "糖糖", new CopyOnWriteArrayList<Message>());
        // obtain takes a name ("notice") and the text the row must show.
        otherClient.sendMessage(Conversation.ConversationType.PRIVATE, me,
                CommandNotificationMessage.obtain("notice", "糖糖 已开播"), null, null, null, null);

        RongIM.getInstance().startPrivateChat(app, other, "糖糖");
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        TestSupport.idle(100);
        ListView messages = ChatUsers.messageList(chat);
        // The notification is the conversation's last row.
        View row = messages.getAdapter().getView(messages.getAdapter().getCount() - 1, null, messages);
        // The list's toString wraps its elements in brackets, so this asserts the row holds
        // exactly one text.
        assertEquals("[糖糖 已开播]", ChatUsers.texts(row).toString());
        // The cast needs the row's root to be a LinearLayout. Masking keeps only the horizontal
        // gravity bits, so any vertical gravity does not affect the comparison.
        assertEquals(Gravity.CENTER_HORIZONTAL, ((LinearLayout) row).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        // A notice row carries no portrait.
        assertNull(ChatUsers.findFirst(row, AsyncImageView.class));
    }

    @Test
    public void aConversationOpensUnderATurkishLocale() {
        TestSupport.inTurkish(() -> aCommandNotificationShowsItsTextAsACentredNotice());
    }
}
