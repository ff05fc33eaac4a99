// Stand-in for the PLDroid player's options (com.pili.pldroid.player.AVOptions): named integer and
// string settings given to the player before it opens a stream. The stand-in player reads
// "live-streaming" (1: a live stream, which has no duration and can't seek).
package com.pili.pldroid.player;

import java.util.HashMap;
import java.util.Map;

public class AVOptions {

    private final Map<String, Object> values = new HashMap<String, Object>();

    public void setInteger(String key, int value) {
        values.put(key, value);
    }

    public void setString(String key, String value) {
        values.put(key, value);
    }

    public int getInteger(String key, int defaultValue) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }
}
