/*
 * Covers giving gifts from inside a live room. Each test enters the anchor's room, opens the gift
 * popup with openGifts, and picks a gift by name with send. The results are checked in three
 * places: the server's balances, the messages that the anchor's RoomClient receives, and the
 * viewer's own screen. The anchor client is a field so that the @After method can close it
 * whenever a test opened one.
 */
package com.obnovan.danmeng.watch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.DiamondActivity;
import com.obnovan.danmeng.activity.VideoPlayerActivity;
import com.obnovan.danmeng.bean.Diamond;
import com.obnovan.danmeng.util.EncodedStrings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import static com.obnovan.danmeng.watch.WatchSteps.ANCHOR_ID;
import static com.obnovan.danmeng.watch.WatchSteps.ANCHOR_NAME;
import static com.obnovan.danmeng.watch.WatchSteps.VIEWER_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J21: the gift popup, paying a gift, the gift shown in the room, and the recharge offer. */
@RunWith(RobolectricTestRunner.class)
public class GiftsTest {

    /**
     * Null in tests that do not listen as the anchor; the cleanup skips it then.
     */
    private WatchSteps.RoomClient anchor;

    @After
    public void closeClients() {
        if (anchor != null) {
            anchor.close();
        }
    }

    /** Opens the gift popup (again, as a user would, while the gift list has not come yet); returns its first page. */
    private static GridView openGifts(final VideoPlayerActivity player) {
        // A one-element array lets the polling lambda hand the grid it found back to the method.
        final GridView[] page = new GridView[1];
        TestSupport.waitFor("the gift list", () -> {
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            if (popup != null && popup.isShowing()) {
                // A popup built before the gift list arrived stays empty, so each poll dismisses
                // it and opens a new one until the grid has items.
                popup.dismiss();
            }
            player.findViewById(R.id.giftButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            // When nothing is showing, the result is null and the poll goes round again.
            page[0] = popup.isShowing() ? find(popup.getContentView(), GridView.class) : null;
            return page[0] != null && page[0].getAdapter().getCount() > 0;
        });
        return page[0];
    }

    /**
     * Depth-first search in pre-order that returns the first view of the type, the given view
     * included, or null when the tree holds none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static TextView balance() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Reads the latest popup, so it only gives the gift popup's balance while no other popup
        // has opened after it.
        return (TextView) popup.getContentView().findViewById(R.id.tvDiamondnum);
    }

    /** Picks the gift with this name in the grid and taps Send. */
    private static void send(GridView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Diamond gift = (Diamond) grid.getAdapter().getItem(i);
            if (gift.getName().equals(name)) {
                // The item click uses a newly built row view, which is enough to select that gift
                // before Send is tapped.
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, grid.getAdapter().getItemId(i));
                PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                popup.getContentView().findViewById(R.id.btnSend).performClick();
                return;
            }
        }
        // A name missing from the first page fails the test here and does not pass silently.
        throw new AssertionError("no gift " + name);
    }

    private static VideoPlayerActivity watchWithGifts() {
        final VideoPlayerActivity player = WatchSteps.watchAnchorsLive().get();
        WatchSteps.waitUntilInRoom(player);
        return player;
    }

    @Test
    public void aGiftIsPaidAndShownInTheRoom() {
        anchor = new WatchSteps.RoomClient(ANCHOR_ID, ANCHOR_NAME);
        final VideoPlayerActivity player = watchWithGifts();
        final int xiubiBefore = TestSupport.server().xiubi(ANCHOR_ID);
        final TextView shownXiubi = (TextView) player.findViewById(R.id.zuanshi_num);
        // Waiting until the screen shows the server's count makes the later +5 a difference from a
        // known starting value.
        TestSupport.waitFor("the anchor's xiubi", () -> shownXiubi.getText().toString().equals(String.valueOf(xiubiBefore)));

        GridView grid = openGifts(player);
        // The first page of the grid holds six gifts.
        assertEquals(6, grid.getAdapter().getCount());
        // The viewer starts with 60 diamonds; the rose's 10 leave 50, which both the server and
        // the popup must show.
        TestSupport.waitFor("the balance", () -> "60".equals(balance().getText().toString()));
        send(grid, "玫瑰");

        // 10 diamonds paid, the anchor gets 10 / diamond2ShowBin (2) = 5 xiubi; the room is told of gift 2 worth 5
        TestSupport.waitFor("the gift at the anchor", () -> anchor.count(EncodedStrings.gift) == 1);
        assertEquals(50, TestSupport.server().diamonds(VIEWER_ID));
        assertEquals(xiubiBefore + 5, TestSupport.server().xiubi(ANCHOR_ID));
        // The last message received is the gift notice, so its fields carry the gift id and the
        // converted value.
        assertEquals("2", anchor.received.get(anchor.received.size() - 1).getString("gift"));
        assertEquals("5", anchor.received.get(anchor.received.size() - 1).getString("bi"));
        TestSupport.waitFor("the new balance", () -> "50".equals(balance().getText().toString()));

        // the viewer's room shows it too: the anchor's count grows and the gift's animation names the sender
        TestSupport.waitFor("the anchor's new count", () -> shownXiubi.getText().toString().equals(String.valueOf(xiubiBefore + 5)));
        final TextView notes = (TextView) player.findViewById(R.id.textView_notes_sender);
        TestSupport.waitFor("the gift's animation", () -> player.findViewById(R.id.gifLayOut).getVisibility() == View.VISIBLE
                && notes.getText().toString().equals("大熊" + player.getString(R.string.send_a) + "玫瑰"));
    }

    @Test
    public void tooFewDiamondsOfferRechargeAndPayNothing() {
        final VideoPlayerActivity player = watchWithGifts();
        GridView grid = openGifts(player);
        TestSupport.waitFor("the balance", () -> "60".equals(balance().getText().toString()));
        // This gift costs more than the 60 diamonds held, so the screen offers a recharge and
        // sends nothing.
        send(grid, "城堡");
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        assertEquals(player.getString(R.string.go_to_pay), shadowOf(offer).getMessage().toString());
        // The positive button leads to the recharge screen.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent recharge = shadowOf(player).getNextStartedActivity();
        assertEquals(DiamondActivity.class.getName(), recharge.getComponent().getClassName());
        // The short idle leaves time for a wrong charge to happen; the server must still hold 60.
        TestSupport.idle(500);
        assertEquals(60, TestSupport.server().diamonds(VIEWER_ID));
    }

    @Test
    public void aGiftRightAfterAHeartAndARateBelowOneAreStillAnnounced() {
        // The rate is set before the room is opened, here below one diamond per xiubi.
        TestSupport.server().setParameter("diamond2ShowBin", "0.5");
        anchor = new WatchSteps.RoomClient(ANCHOR_ID, ANCHOR_NAME);
        VideoPlayerActivity player = watchWithGifts();
        GridView grid = openGifts(player);
        TestSupport.waitFor("the balance", () -> "60".equals(balance().getText().toString()));
        // The heart tap comes just before the gift, to check that a pending like does not swallow
        // the gift message.
        HeartsTest.tap(player.findViewById(R.id.messager_main));
        send(grid, "棒棒糖");
        // 2 diamonds at 0.5 diamonds a xiubi are 4
        TestSupport.waitFor("the gift at the anchor", () -> anchor.count(EncodedStrings.gift) == 1);
        // the heart's like may reach the anchor after the gift
        assertEquals("4", anchor.received.stream().filter(m -> EncodedStrings.gift.equals(m.getString("msg")))
                .findFirst().get().getString("bi"));
        // 60 − 2 = 58: only the lollipop was paid for.
        assertEquals(58, TestSupport.server().diamonds(VIEWER_ID));
    }

    @Test
    public void anUnknownGiftShowsNoGift() {
        final VideoPlayerActivity player = watchWithGifts();
        WatchSteps.RoomClient other = new WatchSteps.RoomClient("10003", "Lily");
        try {
            final TextView notes = (TextView) player.findViewById(R.id.textView_notes_sender);
            final boolean[] wrongGift = new boolean[1];
            // Gift id 99 is outside the known list; the one that follows is id 1.
            other.send(EncodedStrings.gift, "99", "0");
            other.send(EncodedStrings.gift, "1", "1");
            TestSupport.waitFor("the known gift", () -> {
                // The flag is kept across polls, so a wrong gift name seen at any poll fails the
                // test even if it is replaced later.
                wrongGift[0] |= notes.getText().toString().contains("城堡");
                return notes.getText().toString().equals("Lily" + player.getString(R.string.send_a) + "棒棒糖");
            });
            // Reaching the known gift's note with the flag still clear shows that the unknown id
            // drew nothing.
            assertFalse(wrongGift[0]);
        } finally {
            // The extra client is closed here, since it is not the field that @After cleans up.
            other.close();
        }
    }

    @Test
    public void aDownloadedGiftPictureIsShownFromItsFile() throws Exception {
        // the gift pictures the app downloaded at its start are kept as <external>/xiubo/<name>.png
        File dir = new File(Environment.getExternalStorageDirectory(), "xiubo");
        // The folder may already exist from the app's setup, or it must be created now.
        assertTrue(dir.isDirectory() || dir.mkdirs());
        // A 7-pixel width cannot come from any other source, so it marks the picture as the one
        // read from this file.
        Bitmap picture = Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888);
        // 1.png is the name of the first gift's picture; the file is written before the room
        // opens, so the popup can find it.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "1.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        VideoPlayerActivity player = watchWithGifts();
        final GridView grid = openGifts(player);
        final ImageView icon = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.ivGift);
        // The icon may load after the view is built, so this polls until a BitmapDrawable of width
        // 7 is set.
        TestSupport.waitFor("the stored picture", () -> {
            Drawable shown = icon.getDrawable();
            return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == 7;
        });
    }
}
