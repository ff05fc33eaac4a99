/*
 * Robolectric test of background music during a broadcast: the sound button opens a popup of
 * songs, picking one plays it through AudioPlayer's static player, and closing the live clears
 * that player. Each song's source is registered with the shadow media player before the pick,
 * because the shadow only prepares sources it has info for.
 */
package com.obnovan.danmeng.golive;

import android.widget.ListView;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.TestSupport;
import com.obnovan.danmeng.activity.AudioPlayer;
import com.obnovan.danmeng.activity.CameraStreamingActivity;
import com.obnovan.danmeng.activity.LiveOverActivity;
import com.obnovan.danmeng.bean.PopBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** J28: background music on the anchor's side. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    @Test
    public void thePickedSongPlaysUntilTheLiveEnds() {
        CameraStreamingActivity live = GoLive.broadcast(GoLive.goLive(GoLive.ANCHOR_PHONE, "唱歌")).get();
        live.findViewById(R.id.soundButton).performClick();
        ListView songs = GoLive.popupList();
        // The seeded list has four songs, and row 1 is the one picked below.
        assertEquals(4, songs.getAdapter().getCount());
        assertEquals("生日快乐", ((PopBean) songs.getAdapter().getItem(1)).getVoiceName());
        for (int i = 0; i < songs.getAdapter().getCount(); i++) {
            // the host's media player knows a song once told its length
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(((PopBean) songs.getAdapter().getItem(i)).getSongUrl()),
                    new ShadowMediaPlayer.MediaInfo(180000, 0));
        }
        final String picked = ((PopBean) songs.getAdapter().getItem(1)).getSongUrl();

        // Picking a row must also close the popup, which is checked below.
        songs.performItemClick(null, 1, 1);
        TestSupport.waitFor("the song", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AudioPlayer.player != null && AudioPlayer.player.isPlaying();
            }
        });
        // The player's data source must be the URL of the row that was picked.
        assertEquals(DataSource.toDataSource(picked), shadowOf(AudioPlayer.player).getDataSource());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        live.findViewById(R.id.play_btn_close).performClick();
        GoLive.waitForStart(LiveOverActivity.class);
        TestSupport.waitFor("the music to stop", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Closing the live must set AudioPlayer.player back to null.
                return AudioPlayer.player == null;
            }
        });
    }
}
