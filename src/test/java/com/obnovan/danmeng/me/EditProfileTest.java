/*
 * Covers the own-profile editor opened from the me tab: field edits, a sex change allowed only
 * once, and the avatar from album or camera. The avatar comes through faked results for
 * startActivityForResult, and saving goes through the title bar's save text. choose taps an item
 * of the latest dialog; pickFromAlbum and answerWithPicture answer for the gallery, crop and
 * camera apps; waitForFinish waits for the screen to close after a save. Results are checked
 * against the server's copy of the profile from MeHelpers.me() and against
 * XApplication.currentUser. The uploaded avatar is fetched back by its url to compare bytes.
 */
package com.obnovan.danmeng.me;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.EditDataActivity;
import com.obnovan.danmeng.activity.MainActivity;
import com.obnovan.danmeng.activity.XApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J31: editing the own profile (EditDataActivity, as the me tab opens it). */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {

    private static void choose(int dialogItem) {
        // Always acts on the most recent dialog, so it must come right after the click that opened
        // that dialog.
        Dialog dialog = MeHelpers.latestDialog();
        dialog.findViewById(dialogItem).performClick();
    }

    /** Plays the other app: writes the picture where the intent's EXTRA_OUTPUT asks, then answers OK. */
    private static void answerWithPicture(Activity activity, byte[] picture) throws Exception {
        // Works only for requests that carry EXTRA_OUTPUT; without it output is null and getPath
        // throws. The result intent is null because the picture is passed through the file.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        MeHelpers.write(new File(output.getPath()), picture);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
    }

    private static void pickFromAlbum(Activity edit, File picked) {
        // Opens the avatar dialog, picks the album, checks that ACTION_PICK was requested, and
        // answers with the file's Uri. The crop request that follows is left pending for the
        // caller.
        edit.findViewById(R.id.img_head_portrait).performClick();
        choose(R.id.tvAlbum);
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    private static void waitForFinish(final Activity activity) {
        TestSupport.waitFor("the screen to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    @Test
    public void savesNicknameSignatureSexAndTheAlbumPhoto() throws Exception {
        MainActivity main = MeHelpers.openMeTab("13800000007").get();
        // The icon url before editing, kept so an upload can be told apart from the old avatar.
        final String oldIcon = MeHelpers.me().getString("iconUrl");
        EditDataActivity edit = MeHelpers.follow(main, R.id.ivEdit, EditDataActivity.class);
        EditText nickname = (EditText) edit.findViewById(R.id.etNickname);
        assertEquals("路人甲", nickname.getText().toString());
        // A profile with no sex chosen reads as keep_secret.
        assertEquals(edit.getString(R.string.keep_secret), ((TextView) edit.findViewById(R.id.tvChooseSex)).getText().toString());

        nickname.setText("路人乙");
        ((EditText) edit.findViewById(R.id.etQianming)).setText("爱看直播");
        edit.findViewById(R.id.tvChooseSex).performClick();
        choose(R.id.tvGirl);
        assertEquals(edit.getString(R.string.female), ((TextView) edit.findViewById(R.id.tvChooseSex)).getText().toString());

        // album -> the picked picture -> Back on the crop screen: the avatar shown stays
        File picked = MeHelpers.write(File.createTempFile("album", ".png"), MeHelpers.png(900, 700));
        pickFromAlbum(edit, picked);
        // Cancelling the crop must leave the avatar's controller on the old icon url, so a picked
        // but uncropped picture is never shown.
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        String shown = ((SimpleDraweeView) edit.findViewById(R.id.img_head_portrait)).getController().toString();
        assertTrue(shown, shown.contains(oldIcon));

        // album -> the picked picture -> the crop screen writes its result
        pickFromAlbum(edit, picked);
        // The second pick's pending request is the crop. It is answered with a 600×600 PNG written
        // to its EXTRA_OUTPUT file.
        byte[] cropped = MeHelpers.png(600, 600);
        answerWithPicture(edit, cropped);

        MeHelpers.clickTitleText(edit, R.string.save);
        waitForFinish(edit);
        // The screen closes before currentUser gets the new icon url, so the upload is waited on
        // separately.
        TestSupport.waitFor("the avatar upload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !oldIcon.equals(XApplication.currentUser.getIconUrl());
            }
        });
        JSONObject me = MeHelpers.me();
        assertEquals("路人乙", me.getString("nickName"));
        assertEquals("爱看直播", me.getString("noticeWord"));
        // Choosing girl stores sex 0 on the server, and sexModifyTag becomes 1 to mark the one
        // allowed change.
        assertEquals(0, me.getInt("sex"));
        assertEquals(1, me.getInt("sexModifyTag"));
        // The server must hold exactly the cropped bytes, not the picked album picture.
        assertArrayEquals(cropped, MeHelpers.get(me.getString("iconUrl")));
        assertEquals("路人乙", XApplication.currentUser.getNickName());
        assertEquals(0, XApplication.currentUser.getSex());
        assertEquals(me.getString("iconUrl"), XApplication.currentUser.getIconUrl());
    }

    @Test
    public void titleBarHidesAndShowsEachSideOnItsOwn() {
        EditDataActivity edit = MeHelpers.follow(MeHelpers.openMeTab("13800000007").get(), R.id.ivEdit, EditDataActivity.class);
        // Each side is tested on its own: the left is the title bar's first child, the right is
        // the save text. Hiding or showing one side must never change the other.
        View left = ((ViewGroup) edit.findViewById(R.id.base_main_title)).getChildAt(0);
        View save = MeHelpers.viewWithText(edit.getWindow().getDecorView(), edit.getString(R.string.save));
        edit.setLeftItemVisible(false);
        assertFalse(left.isShown());
        assertTrue(save.isShown());
        edit.setRightItemVisible(false);
        assertFalse(save.isShown());
        edit.setRightItemVisible(true);
        assertTrue(save.isShown());
        assertFalse(left.isShown());
        edit.setLeftItemVisible(true);
        assertTrue(left.isShown());
    }

    @Test
    public void onceTheSexWasChangedOnlyNameAndCameraPhotoAreSaved() throws Exception {
        ActivityController<MainActivity> main = MeHelpers.openMeTab("13800000007");
        // The first visit uses the modify_info entry. Choosing boy and saving sets sexModifyTag to
        // 1 on the server.
        EditDataActivity first = MeHelpers.follow(main.get(), R.id.modify_info, EditDataActivity.class);
        first.findViewById(R.id.tvChooseSex).performClick();
        choose(R.id.tvBoy);
        MeHelpers.clickTitleText(first, R.string.save);
        waitForFinish(first);
        assertEquals(1, MeHelpers.me().getInt("sexModifyTag"));
        final String oldIcon = MeHelpers.me().getString("iconUrl");

        // back on the me tab, which reloads the profile (its name is blanked here to see the reload)
        final TextView name = (TextView) main.get().findViewById(R.id.tvUsername);
        // The name is blanked and the controller cycled through pause, stop, restart and resume; a
        // filled name then shows the me tab fetched the profile again. The next editor intent
        // depends on that fetch for the new sexModifyTag.
        name.setText("");
        main.pause().stop().restart().resume();
        TestSupport.waitFor("the reloaded profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return name.getText().length() > 0;
            }
        });
        // it now passes sexModifyTag 1: the sex dialog is refused, and no sex is sent
        final EditDataActivity edit = MeHelpers.follow(main.get(), R.id.ivEdit, EditDataActivity.class);
        assertEquals(1, edit.getIntent().getIntExtra("sexModifyTag", 0));
        edit.findViewById(R.id.tvChooseSex).performClick();
        // With sexModifyTag 1, the tap only shows the refusal toast, asserted at once, and no sex
        // dialog is used.
        assertEquals(edit.getString(R.string.can_not_repeat_modify_gender), ShadowToast.getTextOfLatestToast());

        edit.findViewById(R.id.img_head_portrait).performClick();
        choose(R.id.tvCamera);
        // The camera request is answered with a 1200×1600 PNG. Later the uploaded bytes must
        // differ from it, so the camera path never uploads that file's raw bytes.
        answerWithPicture(edit, MeHelpers.png(1200, 1600));

        // an empty nickname is refused by the server: the screen stays
        ((EditText) edit.findViewById(R.id.etNickname)).setText("");
        MeHelpers.clickTitleText(edit, R.string.save);
        TestSupport.waitFor("the refusal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return edit.getString(R.string.tip_update_fail).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // After the refusal toast the screen stays open, so the same editor can save again with a
        // new name.
        assertFalse(edit.isFinishing());

        ((EditText) edit.findViewById(R.id.etNickname)).setText("甲");
        MeHelpers.clickTitleText(edit, R.string.save);
        waitForFinish(edit);
        // Here the server's profile is polled, not currentUser, so the check reads the stored
        // record.
        TestSupport.waitFor("the avatar upload", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !MeHelpers.me().getString("iconUrl").equals(oldIcon);
            }
        });
        JSONObject me = MeHelpers.me();
        assertEquals("甲", me.getString("nickName"));
        // sex stays 1 from the first visit's boy choice, because this save sends no sex.
        assertEquals(1, me.getInt("sex"));
        byte[] uploaded = MeHelpers.get(me.getString("iconUrl"));
        assertTrue(uploaded.length > 0);
        assertFalse(Arrays.equals(MeHelpers.png(1200, 1600), uploaded));
    }
}
