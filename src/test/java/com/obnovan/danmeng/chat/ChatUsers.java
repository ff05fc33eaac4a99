/*
 * Helpers shared by the chat tests. They log a seeded account in and bring the app's own chat
 * client to the connected state. They also connect a separate RongIMClient for the other side of a
 * chat, which appends every incoming message to a list the caller owns. The rest walk view trees
 * depth-first to find a button by label, every text, or the first view of a type. openMain and
 * loginAndConnect must run before any screen that needs the connection; both end in
 * waitForConnection, which inspects the shared RongIMClient singleton.
 */
package com.obnovan.danmeng.chat;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.MainActivity;
import com.obnovan.danmeng.activity.UserPageActivity;
import com.obnovan.danmeng.activity.XApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.rong.imlib.ChatService;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The two sides of a chat in the chat tests, and lookups in the chat screens' views. */
final class ChatUsers {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private ChatUsers() {
    }

    /**
     * Logs the seeded account in and opens the main screen, whose start connects the app's chat
     * client; returns when it is connected.
     */
    static MainActivity openMain(String phone) {
        TestSupport.login(phone);
        // setup() drives the activity through its start, which begins the connection that the next
        // line waits for.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        // The user id is read only after the login has set XApplication.currentUser.
        waitForConnection(XApplication.currentUser.getUserId());
        return main;
    }

    /** Logs the app's user in and connects the app's chat client (token from the server); returns his id. */
    static String loginAndConnect(String phone) {
        TestSupport.login(phone);
        final String me = XApplication.currentUser.getUserId();
        // No screen is opened here, so the app's chat client is started directly instead of by
        // MainActivity's start.
        XApplication.chatClient.init();
        waitForConnection(me);
        return me;
    }

    /**
     * Checks the user id as well as the CONNECTED status, so a connection held by any other user
     * does not end the wait.
     */
    static void waitForConnection(final String me) {
        TestSupport.waitFor("the chat connection of " + me, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return me.equals(RongIMClient.getInstance().getCurrentUserId())
                        && RongIMClient.getInstance().getCurrentConnectionStatus()
                        == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED;
            }
        });
    }

    /** A second chat client, for the other user; what it receives goes into the list. */
    static RongIMClient connect(String userId, String name, final List<Message> received) {
        // A fresh instance, kept apart from RongIMClient.getInstance(), which the app itself uses.
        RongIMClient client = new RongIMClient();
        client.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageListener() {
            @Override
            public boolean onReceived(Message message, int left) {
                // Tests that poll this list while messages arrive pass a CopyOnWriteArrayList.
                received.add(message);
                return false;
            }
        });
        // The token comes from ChatService for this user id and name. The callback is null, so the
        // result is not seen here, and callers must wait on what they expect to receive.
        client.connect(ChatService.getToken(userId, name, null), null);
        return client;
    }

    /** The message list of the conversation screen's chat fragment. */
    static ListView messageList(Activity activity) {
        // The cast needs R.id.conversation to be a ViewGroup; the result is null when no ListView
        // sits under it.
        return findFirst((ViewGroup) activity.findViewById(R.id.conversation), ListView.class);
    }

    /**
     * Depth-first and pre-order, with the first match winning and null when none matches.
     * contentEquals compares the label's characters, so a styled CharSequence label still matches
     * the exact text.
     */
    static Button findButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the TextViews (buttons too) under the view, in order. */
    static List<String> texts(View view) {
        // Pre-order: a view's own text comes before its children's, and Button is a TextView, so
        // its label is included. For a row holding a name view and then a body view, the result is
        // [name, body], which is why ConversationTest reads index 1.
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * From the main screen's hot list, the first row's information strip opens its anchor's page
     * (小美): the app fetches the user and the home tab opens the page.
     */
    static UserPageActivity openPageOfFirstHotAnchor(MainActivity main) {
        // The refreshable inner ListView holds header views before the data rows.
        final ListView hall = ((PullToRefreshListView) main.findViewById(R.id.view_main_list)).getRefreshableView();
        TestSupport.waitFor("the hall's first row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getChildAt counts only the children on screen. With one header and first visible
                // position 0, index 1 - 0 = 1 is the first data row. It stays null until the rows
                // are laid out, hence the wait.
                View row = hall.getChildAt(hall.getHeaderViewsCount() - hall.getFirstVisiblePosition());
                return row != null && row.findViewById(R.id.rl_information) != null;
            }
        });
        // The index is computed again because the row may only exist after the wait.
        hall.getChildAt(hall.getHeaderViewsCount() - hall.getFirstVisiblePosition())
                .findViewById(R.id.rl_information).performClick();
        TestSupport.waitFor("the user page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peekNextStartedActivity leaves the intent in the queue, so the next lines can
                // still take it.
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(UserPageActivity.class.getName(), open.getComponent().getClassName());
        // Built from the captured intent, so the page gets whatever extras the hall put in it.
        return Robolectric.buildActivity(UserPageActivity.class, open).setup().get();
    }

    /**
     * isInstance also matches subclasses, and the root itself can match. The search is pre-order
     * and returns null when nothing matches.
     */
    static <T extends View> T findFirst(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findFirst(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
