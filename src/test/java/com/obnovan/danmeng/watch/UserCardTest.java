/*
 * Opens the user card popup from the player, either from the anchor's icon or from a row of the
 * online-viewers list. card() polls until the latest popup shows the expected nickname, and
 * confirm() answers a confirmation dialog and drains the main looper. One test covers follow,
 * unfollow with confirmation, report with confirmation and the in-player private chat that Back
 * closes. Another checks that the card's picture makes the main screen start the user page. A
 * third checks that the viewer's own card hides the follow, chat and report controls.
 */
package com.obnovan.danmeng.watch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belretix.fragment.MyConversationFragment1;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.MainActivity;
import com.obnovan.danmeng.activity.UserPageActivity;
import com.obnovan.danmeng.activity.VideoPlayerActivity;
import com.obnovan.danmeng.network.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.obnovan.danmeng.watch.WatchSteps.ANCHOR_ID;
import static com.obnovan.danmeng.watch.WatchSteps.ANCHOR_NAME;
import static com.obnovan.danmeng.watch.WatchSteps.VIEWER_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J22: the user card of the anchor or of a viewer, opened in the player. */
@RunWith(RobolectricTestRunner.class)
public class UserCardTest {

    /** Waits for the card of the named user to show; returns its view. */
    private static View card(final String nickName) {
        TestSupport.waitFor("the card of " + nickName, () -> {
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return popup != null && popup.isShowing() && popup.getContentView().findViewById(R.id.tv_title) != null
                    && nickName.equals(((TextView) popup.getContentView().findViewById(R.id.tv_title)).getText().toString());
        });
        // The popup is fetched again after the wait, and it is the one whose title matched.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * Checks that the latest alert dialog is showing with the given title, presses its positive
     * button and idles the main looper so work posted by the click runs before the caller
     * continues.
     */
    private static void confirm(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theAnchorsCardFollowsUnfollowsReportsAndOpensAPrivateChat() {
        final VideoPlayerActivity player = WatchSteps.watchAnchorsLive().get();
        WatchSteps.waitUntilInRoom(player);
        player.findViewById(R.id.imageViewIcon).performClick();
        View card = card(ANCHOR_NAME);
        final TextView follow = (TextView) card.findViewById(R.id.btn_follow);
        // The viewer follows nobody at the start, so the button first shows the "not following"
        // text.
        assertEquals(player.getString(R.string.attention_no), follow.getText().toString());

        follow.performClick();
        TestSupport.waitFor("followed", () -> player.getString(R.string.attention_yes).equals(follow.getText().toString()));
        assertTrue(TestSupport.server().isFollowing(VIEWER_ID, ANCHOR_ID));
        // Only unfollowing asks for a confirmation titled tip_tip; the follow click above goes
        // straight to the server.
        follow.performClick();
        confirm(player.getString(R.string.tip_tip));
        TestSupport.waitFor("unfollowed", () -> player.getString(R.string.attention_no).equals(follow.getText().toString()));
        assertFalse(TestSupport.server().isFollowing(VIEWER_ID, ANCHOR_ID));

        card.findViewById(R.id.tv_manager).performClick();
        confirm(player.getString(R.string.sure_to_report_user));
        // The fake server records each report as "reporter>reported", here the viewer's id, then
        // '>', then the anchor's id.
        TestSupport.waitFor("the report", () -> TestSupport.server().reports().contains(VIEWER_ID + ">" + ANCHOR_ID));
        TestSupport.waitFor("the report's answer", () -> player.getString(R.string.report_success).equals(ShadowToast.getTextOfLatestToast()));

        // the private chat opens inside the player; Back closes it, not the live
        card.findViewById(R.id.btn_chat).performClick();
        // The idle commits the fragment transaction before currentFragment is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.currentFragment instanceof MyConversationFragment1);
        assertEquals(ANCHOR_ID, player.currentFragment.getArguments().getString("targetId"));
        assertTrue(player.currentFragment.isAdded());
        // With a conversation fragment open, Back removes it and clears currentFragment, and the
        // activity keeps running.
        player.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(player.currentFragment);
        assertFalse(player.isFinishing());
    }

    @Test
    public void theCardsPictureOpensTheUsersPage() {
        MainActivity main = WatchSteps.openMain(WatchSteps.VIEWER_PHONE);
        VideoPlayerActivity player = WatchSteps.tapHot(main, 0).get();
        WatchSteps.waitUntilInRoom(player);
        player.findViewById(R.id.imageViewIcon).performClick();
        card(ANCHOR_NAME).findViewById(R.id.item_user_img).performClick();
        // the main screen below opens user pages for the whole app
        TestSupport.waitFor("the user page", () -> {
            Intent next = shadowOf(main).peekNextStartedActivity();
            return next != null && UserPageActivity.class.getName().equals(next.getComponent().getClassName());
        });
        shadowOf(main).getNextStartedActivity();
        // After the tap, UserManager.currentUser holds the card's user, the anchor, and not the
        // logged-in viewer.
        assertEquals(ANCHOR_ID, UserManager.currentUser.getUserId());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void aViewersCardOpensFromTheOnlineListAndTheViewersOwnCardOffersNoActions() {
        // This test logs in as a user the server already lists among the room's viewers, so the
        // online list can contain his own row.
        final VideoPlayerActivity player = WatchSteps.watchAnchorsLive(WatchSteps.REGULAR_PHONE).get();
        WatchSteps.waitUntilInRoom(player);
        final RecyclerView online = (RecyclerView) player.findViewById(R.id.ryc_online_people);
        // The server lists two viewers for this room, and the test waits until both rows are laid
        // out.
        TestSupport.waitFor("the online viewers", () -> online.getChildCount() == 2);

        // the server lists the viewer himself (小王), then 路人甲
        online.findViewHolderForAdapterPosition(1).itemView.performClick();
        View card = card("路人甲");
        assertEquals(View.VISIBLE, card.findViewById(R.id.btn_follow).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.btn_chat).getVisibility());

        online.findViewHolderForAdapterPosition(0).itemView.performClick();
        card = card("小王");
        // On the viewer's own card the controls are INVISIBLE rather than GONE, so the card keeps
        // its layout.
        assertEquals(View.INVISIBLE, card.findViewById(R.id.btn_follow).getVisibility());
        assertEquals(View.INVISIBLE, card.findViewById(R.id.btn_chat).getVisibility());
        assertEquals(View.INVISIBLE, card.findViewById(R.id.tv_manager).getVisibility());
    }
}
