/*
 * Robolectric tests of the private messages embedded in the player. One user connects on a second
 * client and messages the app's user before the player opens. The player's message button shows
 * the conversation list as a fragment tracked in player.currentFragment; a row opens a
 * conversation fragment that sends and receives. The anchor's card then opens a second
 * conversation over the first. Each Back closes one level: the card's chat, the conversation, then
 * the list, and the player itself stays open. Each tap is followed by idling the main looper so
 * fragment changes have taken effect before currentFragment is checked.
 */
package com.obnovan.danmeng.chat;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.belretix.fragment.MyConversationFragment1;
import com.belretix.fragment.MyConversationListFragment1;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.ShowAllLiveActivity;
import com.obnovan.danmeng.activity.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import io.rong.imkit.model.UIConversation;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J47: the private messages inside the player: the list over the live, a conversation from it that
 * sends and receives, Back closing each in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class EmbeddedChatTest {

    @Test
    public void thePlayersMessageButtonOpensTheListAndAConversationThatSendsAndReceives() {
        final String lily = TestSupport.server().userIdByPhone("13800000003");
        final List<Message> received = new CopyOnWriteArrayList<Message>();
        // Connected and sending before the player opens, so the list already holds the
        // conversation.
        RongIMClient lilyClient = ChatUsers.connect(lily, "Lily", received);
        final String me = ChatUsers.loginAndConnect("13800000007");
        lilyClient.sendMessage(Conversation.ConversationType.PRIVATE, me, new TextMessage("在看谁的直播"), null, null, null, null);
        final VideoPlayerActivity player = openFirstRecommendedLive();

        player.findViewById(R.id.privateMsgButton).performClick();
        // Runs the posted fragment work so currentFragment reflects the tap.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.currentFragment instanceof MyConversationListFragment1);
        // The list is looked up inside the R.id.conversition container.
        ListView rows = (ListView) player.findViewById(R.id.conversition).findViewById(R.id.rc_list);
        // The account may have other conversations, so the row is found by target id rather than
        // assumed to be 0.
        int row = rowOf(rows, lily);
        assertEquals("在看谁的直播", ((UIConversation) rows.getAdapter().getItem(row)).getConversationContent());

        // The row position is passed both as the position and to build the view; the id is 0.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.currentFragment instanceof MyConversationFragment1);
        View chat = player.currentFragment.getView();
        // The conversation view must show the partner's name and the earlier message.
        assertTrue(ChatUsers.texts(chat).contains("Lily"));
        assertTrue(ChatUsers.texts(chat).contains("在看谁的直播"));
        ChatUsers.findFirst(chat, EditText.class).setText("小美的");
        // Searched only inside the fragment's view, unlike ConversationTest, which searches the
        // whole window.
        ChatUsers.findButton(chat, "Send").performClick();
        TestSupport.waitFor("Lily receiving the answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !received.isEmpty();
            }
        });
        assertEquals("小美的", ((TextMessage) received.get(0).getContent()).getContent());
        lilyClient.sendMessage(Conversation.ConversationType.PRIVATE, me, new TextMessage("我也来"), null, null, null, null);
        TestSupport.waitFor("Lily's reply", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // currentFragment is read again on each check, so it follows any fragment swap.
                return ChatUsers.texts(player.currentFragment.getView()).contains("我也来");
            }
        });

        // the anchor's card opens a chat over this one; Back shows this one again
        player.findViewById(R.id.imageViewIcon).performClick();
        // The card is a PopupWindow. The wait needs the latest one showing and holding a chat
        // button.
        TestSupport.waitFor("the anchor's card", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                PopupWindow card = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                return card != null && card.isShowing() && card.getContentView().findViewById(R.id.btn_chat) != null;
            }
        });
        // Opens a second conversation fragment over the current one.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_chat).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.currentFragment instanceof MyConversationFragment1);
        // The first Back closes the card's chat and must leave the earlier conversation shown,
        // with its messages still there.
        player.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.currentFragment instanceof MyConversationFragment1);
        assertTrue(player.currentFragment.getView().isShown());
        assertTrue(ChatUsers.texts(player.currentFragment.getView()).contains("我也来"));

        // Second Back returns to the list; the third closes it, leaving no fragment and a player
        // that is not finishing.
        player.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.currentFragment instanceof MyConversationListFragment1);
        player.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(player.currentFragment);
        assertFalse(player.isFinishing());
    }

    @Test
    public void theSameStepsWorkUnderATurkishLocale() {
        TestSupport.inTurkish(() -> thePlayersMessageButtonOpensTheListAndAConversationThatSendsAndReceives());
    }

    /** The recommended lives ("see all"): a row's picture opens the player, as its user taps it. */
    private static VideoPlayerActivity openFirstRecommendedLive() {
        // Built without an intent, which the list screen accepts.
        ShowAllLiveActivity list = Robolectric.buildActivity(ShowAllLiveActivity.class).setup().get();
        final GridView grid = ((PullToRefreshGridView) list.findViewById(R.id.show_all_list)).getRefreshableView();
        TestSupport.waitFor("the recommended lives", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter fills in later, so the wait is for at least one row.
                return grid.getAdapter().getCount() > 0;
            }
        });
        // Tapping the picture on a freshly built first row starts the player.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.icon_head).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), open.getComponent().getClassName());
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, open).setup().get();
        // Runs work the player posted during setup before its views are used.
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    /**
     * A linear scan by conversation target id that throws AssertionError instead of returning -1,
     * so a missing row fails with the id in the message.
     */
    private static int rowOf(ListView rows, String targetId) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (targetId.equals(((UIConversation) rows.getAdapter().getItem(i)).getConversationTargetId())) {
                return i;
            }
        }
        throw new AssertionError("no conversation with " + targetId);
    }
}
