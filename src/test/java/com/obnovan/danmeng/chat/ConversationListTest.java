/*
 * Robolectric tests of the conversation list. The first sends a private message from a second chat
 * client before the app's user logs in. It then checks that the home message icon opens a list
 * showing that conversation as one unread row, and that tapping the row opens the chat with that
 * user. The second cuts the connection before opening the list and the private chat screens, and
 * checks that each screen connects again. It finally stores a bad token under the "rongyun"
 * preferences and checks that the list screen gets a new one.
 */
package com.obnovan.danmeng.chat;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.belretix.activity.ConversationActivity;
import com.belretix.activity.ConversationListActivity;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIConversation;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** J45: the home message icon opens the conversation list, which shows the other user's message. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {

    @Test
    public void homeMessageIconOpensTheListWithTheOtherUsersMessage() {
        // The other user's id is looked up on the test server by the seeded phone number.
        String other = TestSupport.server().userIdByPhone("13800000003");
        RongIMClient otherClient = ChatUsers.connect(other, "Lily", new ArrayList<Message>());
        // Sent before openMain, so the list must still show the message once the app user
        // connects, with an unread count of 1.
        otherClient.sendMessage(Conversation.ConversationType.PRIVATE,
                TestSupport.server().userIdByPhone("13800000002"), new TextMessage("今晚一起看直播吗"), null, null, null, null);
        MainActivity main = ChatUsers.openMain("13800000002");

        main.findViewById(R.id.main_hot_message).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // Resolved through the package manager, so the check also holds for an intent that names
        // no component and only an action or data.
        assertEquals(ConversationListActivity.class.getName(),
                main.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        ConversationListActivity list = Robolectric.buildActivity(ConversationListActivity.class, open).setup().get();
        TestSupport.idle(100);
        // Exactly one fragment means the list fragment was attached once.
        assertEquals(1, list.getSupportFragmentManager().getFragments().size());
        ListView rows = (ListView) list.findViewById(R.id.rc_list);
        // One row, for the single conversation with the other user.
        assertEquals(1, rows.getAdapter().getCount());
        UIConversation row = (UIConversation) rows.getAdapter().getItem(0);
        assertEquals("Lily", row.getUIConversationTitle());
        assertEquals("今晚一起看直播吗", row.getConversationContent());
        assertEquals(1, row.getUnReadMessageCount());

        // A freshly built row view at position 0 with id 0 stands in for the tap.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent chat = shadowOf(list).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(),
                list.getPackageManager().resolveActivity(chat, 0).activityInfo.name);
        // The chat screen gets its partner as the targetId query parameter of the intent's data
        // Uri.
        assertEquals(other, chat.getData().getQueryParameter("targetId"));
    }

    @Test
    public void theChatScreensConnectWithTheStoredTokenAndARefusedOneIsRenewed() {
        final Application app = RuntimeEnvironment.getApplication();
        // Logs in and connects once first, so a token is stored before the screens are opened.
        ChatUsers.loginAndConnect("13800000007");
        // Disconnecting makes the list screen bring back the connection by itself.
        RongIM.getInstance().disconnect();
        RongIM.getInstance().startConversationList(app);
        // startConversationList starts from the application context, so the intent is taken from
        // the application's shadow.
        Intent open = shadowOf(app).getNextStartedActivity();
        ConversationListActivity list = Robolectric.buildActivity(ConversationListActivity.class, open).setup().get();
        TestSupport.idle(100);
        assertEquals(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED,
                RongIMClient.getInstance().getCurrentConnectionStatus());
        assertEquals(1, list.getSupportFragmentManager().getFragments().size());

        // Same check for the private chat screen.
        RongIM.getInstance().disconnect();
        RongIM.getInstance().startPrivateChat(app, TestSupport.server().userIdByPhone("13800000001"), "小美");
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        TestSupport.idle(100);
        assertEquals(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED,
                RongIMClient.getInstance().getCurrentConnectionStatus());
        assertEquals(1, chat.getSupportFragmentManager().getFragments().size());

        RongIM.getInstance().disconnect();
        // commit() writes at once, so the screen built next reads the bad token.
        app.getSharedPreferences("rongyun", Context.MODE_PRIVATE).edit().putString("TOKEN", "expired").commit();
        // The list intent is reused; only the connection state matters here, so the activity is
        // not kept.
        Robolectric.buildActivity(ConversationListActivity.class, open).setup();
        TestSupport.waitFor("a new chat token", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return RongIMClient.getInstance().getCurrentConnectionStatus()
                        == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED;
            }
        });
        // A changed stored value shows the screen fetched and saved a new token after the old one
        // was refused.
        assertNotEquals("expired", app.getSharedPreferences("rongyun", Context.MODE_PRIVATE).getString("TOKEN", null));
    }
}
