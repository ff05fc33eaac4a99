// Stand-in for the PLDroid player's controller interface (com.pili.pldroid.player.IMediaController):
// the playback controls a PLVideoView drives, and the player calls those controls make.
package com.pili.pldroid.player;

import android.view.View;

public interface IMediaController {

    /** What the controls may ask of the player; PLVideoView implements it. */
    interface MediaPlayerControl {

        void start();

        void pause();

        long getDuration();

        long getCurrentPosition();

        void seekTo(long position);

        boolean isPlaying();

        int getBufferPercentage();
    }

    void setMediaPlayer(MediaPlayerControl player);

    void show();

    void show(int timeout);

    void hide();

    boolean isShowing();

    void setEnabled(boolean enabled);

    void setAnchorView(View view);
}
