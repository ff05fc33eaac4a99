/*
 * Plays audio from a file path or URL through one MediaPlayer held in a static field. The
 * constructor releases any existing player and builds a new one whose buffering and prepared
 * callbacks go to this object. loadSource resets that player, gives it the path and prepares it
 * synchronously, and onPrepared starts whichever player reports ready. stop releases the player
 * and clears the field, after which the null-checked methods do nothing until another AudioPlayer
 * is built.
 */
package com.obnovan.danmeng.activity;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/**
 * Wraps one MediaPlayer held in a static field, so each new AudioPlayer releases and replaces the
 * player that every instance uses.
 */
public class AudioPlayer implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    public static MediaPlayer player;

    public AudioPlayer() {
        try {
            if (player != null) {
                // Releasing first frees the previous player's native resources before the field is
                // overwritten.
                player.release();
            }
            player = new MediaPlayer();
            player.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
            player.setOnBufferingUpdateListener(this);
            player.setOnPreparedListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 开始播放
     */
    public void start() {
        player.start();
    }

    /**
     * 加载资源
     *
     * @param path
     */
    public void loadSource(String path) {

        if (player != null) {
            try {
                // reset returns the player to its idle state, which setDataSource requires when a
                // source was already loaded.
                player.reset();
                player.setDataSource(path);
                player.prepare();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 暂停播放
     */
    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    /**
     * 停止播放
     */
    public void stop() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * 播放器播放状态
     */
    public boolean isPlaying() {
        if (player != null) {
            return player.isPlaying();
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        Log.e("mediaPlayer", "onPrepared");
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.e("mediaPlayer", "onCompletion");
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

}
