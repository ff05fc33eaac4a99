// Stand-in for the PLDroid player's video view (com.pili.pldroid.player.widget.PLVideoView): a
// FrameLayout holding the video surface (a black view, laid out by the display aspect ratio) and
// a PLMediaPlayer. setVideoPath opens the path with the options set before, and the stream plays
// once prepared unless pause() or stopPlayback() came since. Player reports go to the listeners
// set here, and the attached IMediaController is enabled once prepared and hidden on an error or
// the end.
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.IMediaController;
import com.pili.pldroid.player.PLMediaPlayer;

public class PLVideoView extends FrameLayout implements IMediaController.MediaPlayerControl {

    public static final int ASPECT_RATIO_FIT_PARENT = 1;
    public static final int ASPECT_RATIO_16_9 = 3;
    public static final int ASPECT_RATIO_4_3 = 4;

    private final View surface;
    private AVOptions options;
    private PLMediaPlayer player;
    private boolean prepared;
    private boolean buffering;
    private boolean playWhenPrepared;
    private long seekWhenPrepared;
    private int aspectRatio = ASPECT_RATIO_FIT_PARENT;
    private IMediaController mediaController;

    private PLMediaPlayer.OnPreparedListener onPreparedListener;
    private PLMediaPlayer.OnInfoListener onInfoListener;
    private PLMediaPlayer.OnErrorListener onErrorListener;
    private PLMediaPlayer.OnCompletionListener onCompletionListener;

    public PLVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PLVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The surface is a plain black view that never shows frames, unlike the PLDroid player's
        // view, which renders the decoded video onto its surface.
        surface = new View(context);
        surface.setBackgroundColor(Color.BLACK);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setAVOptions(AVOptions options) {
        this.options = options;
    }

    public void setOnPreparedListener(PLMediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnInfoListener(PLMediaPlayer.OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnErrorListener(PLMediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnCompletionListener(PLMediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    /** One of the ASPECT_RATIO_* values. With no video size known, ORIGIN, FIT and PAVED fill the view. */
    public void setDisplayAspectRatio(int ratio) {
        aspectRatio = ratio;
        requestLayout();
    }

    public void setMediaController(IMediaController controller) {
        if (mediaController != null) {
            mediaController.hide();
        }
        mediaController = controller;
        if (controller != null) {
            controller.setMediaPlayer(this);
            controller.setAnchorView(this);
            controller.setEnabled(prepared);
        }
    }

    public void setVideoPath(String path) {
        releasePlayer();
        playWhenPrepared = true;
        seekWhenPrepared = 0;
        player = new PLMediaPlayer(getContext(), options);
        player.setOnPreparedListener(new PLMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(PLMediaPlayer mp) {
                prepared = true;
                if (mediaController != null) {
                    mediaController.setEnabled(true);
                }
                if (seekWhenPrepared != 0) {
                    mp.seekTo(seekWhenPrepared);
                    seekWhenPrepared = 0;
                }
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(mp);
                }
                if (playWhenPrepared) {
                    mp.start();
                }
            }
        });
        player.setOnInfoListener(new PLMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(PLMediaPlayer mp, int what, int extra) {
                if (what == PLMediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    buffering = true;
                } else if (what == PLMediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    buffering = false;
                }
                return onInfoListener != null && onInfoListener.onInfo(mp, what, extra);
            }
        });
        player.setOnErrorListener(new PLMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(PLMediaPlayer mp, int errorCode) {
                prepared = false;
                if (mediaController != null) {
                    mediaController.hide();
                }
                return onErrorListener != null && onErrorListener.onError(mp, errorCode);
            }
        });
        player.setOnCompletionListener(new PLMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(PLMediaPlayer mp) {
                playWhenPrepared = false;
                if (mediaController != null) {
                    mediaController.hide();
                }
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(mp);
                }
            }
        });
        player.setDataSource(path);
        player.prepareAsync();
    }

    @Override
    public void start() {
        playWhenPrepared = true;
        if (player != null && prepared) {
            player.start();
        }
    }

    @Override
    public void pause() {
        playWhenPrepared = false;
        if (player != null && prepared) {
            player.pause();
        }
    }

    public void stopPlayback() {
        playWhenPrepared = false;
        if (player != null) {
            player.stop();
        }
        releasePlayer();
    }

    @Override
    public void seekTo(long position) {
        if (player != null && prepared) {
            player.seekTo(position);
        } else {
            seekWhenPrepared = position;
        }
    }

    @Override
    public boolean isPlaying() {
        PLMediaPlayer current = player;
        return current != null && current.isPlaying();
    }

    @Override
    public long getCurrentPosition() {
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }

    @Override
    public long getDuration() {
        return player != null && prepared ? player.getDuration() : 0;
    }

    /** All of what is opened counts as buffered, except while the player reports buffering. */
    @Override
    public int getBufferPercentage() {
        // The PLDroid view returns the buffering percentage the player reports; this stub gives
        // only 100 or 0.
        return player != null && prepared && !buffering ? 100 : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Only 16:9 and 4:3 reshape the surface here; the PLDroid view also uses the video's own
        // size for its other modes.
        if (aspectRatio == ASPECT_RATIO_16_9 || aspectRatio == ASPECT_RATIO_4_3) {
            float ratio = aspectRatio == ASPECT_RATIO_16_9 ? 16f / 9f : 4f / 3f;
            if (width / ratio <= height) {
                height = Math.round(width / ratio);
            } else {
                width = Math.round(height * ratio);
            }
        }
        surface.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        buffering = false;
    }
}
