/*
 * Exercises the login entrance screen. Each third-party button signs in through its platform and
 * the test server, then opens the main screen. The agreement tip opens a dialog with the protocol
 * asset, the protocol and contact screens show their assets, and AssetConfigManager.readStream
 * must return the whole text of a large or multi-part stream. Sign-in finishes asynchronously, so
 * waitForMain polls the entrance's shadow for its next started intent through TestSupport.waitFor
 * and then checks that the target is MainActivity.
 */
package com.obnovan.danmeng.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.LoginEntranceActivity;
import com.obnovan.danmeng.activity.MainActivity;
import com.obnovan.danmeng.activity.ProtocolActivity;
import com.obnovan.danmeng.activity.RelativeUsActivity;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.network.AssetConfigManager;
import com.obnovan.danmeng.util.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3: third-party sign-in from the login entrance; J4: the agreement and the static text screens. */
@RunWith(RobolectricTestRunner.class)
public class LoginEntranceActivityTest {

    @Test
    public void weChatButtonSignsInThroughUmengAndOpensMain() {
        LoginEntranceActivity entrance = startEntrance();
        entrance.findViewById(R.id.sign_in_weixin).performClick();
        waitForMain(entrance);

        // Finishing shows that the entrance hands over to Main rather than staying below it.
        assertTrue(entrance.isFinishing());
        assertTrue(UserPrefs.isLoggedIn());
        // the name came from the sign-in service, went to the server and came back with the user
        assertTrue(XApplication.currentUser.getNickName(), XApplication.currentUser.getNickName().startsWith("weixin_user_"));
        // The saved user id and the in-memory user must agree, so the login was persisted as well
        // as loaded.
        assertEquals(UserPrefs.getString(UserPrefs.KEY_USER_ID, null), XApplication.currentUser.getUserId());
    }

    @Test
    public void qqAndWeiboButtonsSignInWithTheirOwnPlatforms() {
        LoginEntranceActivity entrance = startEntrance();
        entrance.findViewById(R.id.sign_in_qq).performClick();
        waitForMain(entrance);
        // The first user id is kept so the second platform can be shown to produce a different
        // account.
        String qqUser = XApplication.currentUser.getUserId();
        assertTrue(XApplication.currentUser.getNickName().startsWith("qq_user_"));

        // A fresh entrance is built for the second platform, because the first one finished after
        // opening Main.
        entrance = startEntrance();
        entrance.findViewById(R.id.sign_in_weibo).performClick();
        waitForMain(entrance);
        assertTrue(XApplication.currentUser.getNickName().startsWith("sina_user_"));
        assertNotEquals(qqUser, XApplication.currentUser.getUserId());
    }

    @Test
    public void agreementTipShowsTheProtocolAsset() {
        LoginEntranceActivity entrance = startEntrance();
        entrance.findViewById(R.id.sign_in_agree_tip).performClick();
        // ButterKnife ignores further clicks until the main looper has run once more
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog title is the R.string.setting_item1 text, and its body is the agreement
        // asset.
        assertEquals(entrance.getString(R.string.setting_item1), dialog.getTitleView().getText().toString());
        assertTrue(dialog.getContentView().getText().toString().contains("danmeng User Agreement"));
    }

    @Test
    public void protocolAndContactScreensShowTheirAssets() {
        ProtocolActivity protocol = Robolectric.buildActivity(ProtocolActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProtocolActivity.class)).setup().get();
        // The protocol screen loads its asset as HTML data into a WebView, and the shadow keeps
        // the last loadData call so the markup can be checked.
        WebView web = (WebView) protocol.findViewById(R.id.text_protocol);
        assertTrue(shadowOf(web).getLastLoadData().data.contains("<b>danmeng User Agreement</b>"));

        RelativeUsActivity contact = Robolectric.buildActivity(RelativeUsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RelativeUsActivity.class)).setup().get();
        String text = ((TextView) contact.findViewById(R.id.text_protocol)).getText().toString();
        // The contact screen shows the asset as plain text; the leading heading with CRLF shows
        // the file's line breaks reach the view unchanged.
        assertTrue(text, text.startsWith("Contact us\r\n"));
        assertTrue(text, text.contains("Customer service email: support@example.com"));
    }

    @Test
    public void aLongAgreementOrOneReadInPartsIsReadWhole() throws Exception {
        StringBuilder text = new StringBuilder();
        // Each line is four three-byte characters plus 24 ASCII bytes, so 36 bytes, and 20000
        // lines make 720000 bytes. readStream must therefore keep reading until the end of the
        // stream, and decode the bytes so that multi-byte characters survive.
        for (int i = 0; i < 20000; i++) {
            text.append("用户协议 danmeng User Agreement\n");
        }
        byte[] bytes = text.toString().getBytes("UTF-8");
        assertEquals(text.toString(), AssetConfigManager.getInstance().readStream(new ByteArrayInputStream(bytes)));
        // the same text in two parts, read as one stream: its first read ends with the first part
        InputStream parts = new SequenceInputStream(new ByteArrayInputStream(bytes, 0, 1000),
                new ByteArrayInputStream(bytes, 1000, 2000));
        // The parts are bytes 0 to 999 and 1000 to 2999, so 3000 bytes in all. 3000 is 83 lines of
        // 36 bytes plus 12 bytes, and those 12 bytes are exactly the four characters, so the
        // expected string decodes with no broken character. readStream must not stop at the short
        // first read of 1000 bytes.
        assertEquals(new String(bytes, 0, 3000, "UTF-8"), AssetConfigManager.getInstance().readStream(parts));
    }

    /** The entrance as the splash opens it for a user who is not logged in. */
    private static LoginEntranceActivity startEntrance() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginEntranceActivity.class);
        // setup runs create, start and resume, so the buttons are bound and clickable once this
        // returns.
        return Robolectric.buildActivity(LoginEntranceActivity.class, intent).setup().get();
    }

    private static void waitForMain(final Activity entrance) {
        final Intent[] next = new Intent[1];
        TestSupport.waitFor("Main after sign-in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so it is stored in next[0]
                // for the check after the wait. An array is used because the anonymous class can
                // only capture final locals.
                next[0] = shadowOf(entrance).getNextStartedActivity();
                return next[0] != null;
            }
        });
        // If the wait ends, next[0] is non-null, so this fails only when the wrong screen was
        // started.
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    }
}
