// Stands in for Qiniu's PLDroidMediaStreaming SDK (com.qiniu.pili.droid.streaming), written from the
// app's calls: what to push (the Pili stream) and how to encode and send it.
package com.qiniu.pili.droid.streaming;

import org.json.JSONObject;

public class StreamingProfile {

    public enum EncoderRCModes {
        QUALITY_PRIORITY
    }

    /** A Pili stream as the server describes it in JSON (hub, title, publish key, hosts). */
    public static class Stream {
        private final JSONObject json;

        public Stream(JSONObject json) {
            this.json = json;
        }

        /** hosts.publish.rtmp, or "" */
        public String getPublishRtmpHost() {
            JSONObject hosts = json.optJSONObject("hosts");
            JSONObject publish = hosts == null ? null : hosts.optJSONObject("publish");
            return publish == null ? "" : publish.optString("rtmp", "");
        }

        public String getHubName() {
            return json.optString("hub", "");
        }

        public String getTitle() {
            return json.optString("title", "");
        }

        String getPublishKey() {
            return json.optString("publishKey", "");
        }

        String getPublishSecurity() {
            return json.optString("publishSecurity", "");
        }

        boolean isDisabled() {
            return json.optBoolean("disabled", false);
        }

        /** rtmp://host/hub/title, with ?key= when the stream has a publish key; null when a part is missing */
        String getPublishUrl() {
            String host = getPublishRtmpHost();
            String hub = getHubName();
            String title = getTitle();
            if (host.isEmpty() || hub.isEmpty() || title.isEmpty()) {
                return null;
            }
            String url = "rtmp://" + host + "/" + hub + "/" + title;
            return getPublishKey().isEmpty() ? url : url + "?key=" + getPublishKey();
        }
    }

    public static class AudioProfile {
        final int sampleRate;
        final int bitrate;

        public AudioProfile(int sampleRate, int bitrate) {
            this.sampleRate = sampleRate;
            this.bitrate = bitrate;
        }
    }

    public static class VideoProfile {
        final int fps;
        final int bitrate;
        final int maxKeyFrameInterval;

        public VideoProfile(int fps, int bitrate, int maxKeyFrameInterval) {
            this.fps = fps;
            this.bitrate = bitrate;
            this.maxKeyFrameInterval = maxKeyFrameInterval;
        }
    }

    public static class AVProfile {
        final VideoProfile video;
        final AudioProfile audio;

        public AVProfile(VideoProfile video, AudioProfile audio) {
            this.video = video;
            this.audio = audio;
        }
    }

    /** how often (seconds) the push reports its status */
    public static class StreamStatusConfig {
        final int intervalSeconds;

        public StreamStatusConfig(int intervalSeconds) {
            this.intervalSeconds = intervalSeconds;
        }
    }

    /** sending-buffer thresholds (low, high as fractions, duration in seconds) and the send timeout in ms */
    public static class SendingBufferProfile {
        final float lowThreshold;
        final float highThreshold;
        final float durationLimit;
        final long sendTimeoutMs;

        public SendingBufferProfile(float lowThreshold, float highThreshold, float durationLimit, long sendTimeoutMs) {
            this.lowThreshold = lowThreshold;
            this.highThreshold = highThreshold;
            this.durationLimit = durationLimit;
            this.sendTimeoutMs = sendTimeoutMs;
        }
    }

    /**
     * Apart from the stream and the video frame rate, these settings are only stored and printed,
     * so nothing is encoded or buffered by them, unlike the SDK, whose encoder and sender follow
     * them.
     */
    private Stream stream;
    private int videoQuality;
    private int audioQuality;
    private int encodingSizeLevel;
    private EncoderRCModes encoderRCMode = EncoderRCModes.QUALITY_PRIORITY;
    private AVProfile avProfile;
    private StreamStatusConfig streamStatusConfig;
    private SendingBufferProfile sendingBufferProfile;

    public StreamingProfile setStream(Stream stream) {
        this.stream = stream;
        return this;
    }

    public StreamingProfile setVideoQuality(int videoQuality) {
        this.videoQuality = videoQuality;
        return this;
    }

    public StreamingProfile setAudioQuality(int audioQuality) {
        this.audioQuality = audioQuality;
        return this;
    }

    public StreamingProfile setEncodingSizeLevel(int level) {
        this.encodingSizeLevel = level;
        return this;
    }

    public StreamingProfile setEncoderRCMode(EncoderRCModes mode) {
        this.encoderRCMode = mode;
        return this;
    }

    public StreamingProfile setAVProfile(AVProfile avProfile) {
        this.avProfile = avProfile;
        return this;
    }

    public StreamingProfile setStreamStatusConfig(StreamStatusConfig config) {
        this.streamStatusConfig = config;
        return this;
    }

    public StreamingProfile setSendingBufferProfile(SendingBufferProfile profile) {
        this.sendingBufferProfile = profile;
        return this;
    }

    Stream getStream() {
        return stream;
    }

    /** the video frame rate of the AV profile, or the given default */
    int getVideoFps(int defaultFps) {
        return avProfile != null && avProfile.video != null && avProfile.video.fps > 0 ? avProfile.video.fps : defaultFps;
    }

    @Override
    public String toString() {
        return "StreamingProfile{videoQuality=" + videoQuality + ",audioQuality=" + audioQuality
                + ",encodingSizeLevel=" + encodingSizeLevel + ",rc=" + encoderRCMode
                + ",stream=" + (stream == null ? null : stream.getPublishUrl()) + "}";
    }
}
