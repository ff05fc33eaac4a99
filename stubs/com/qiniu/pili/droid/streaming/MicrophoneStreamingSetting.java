// Stands in for Qiniu's PLDroidMediaStreaming SDK (com.qiniu.pili.droid.streaming), written from the
// app's calls: the microphone settings given to MediaStreamingManager.prepare.
package com.qiniu.pili.droid.streaming;

public class MicrophoneStreamingSetting {

    private boolean bluetoothScoEnabled;

    /** whether a Bluetooth headset's microphone (SCO) may be used */
    public void setBluetoothSCOEnabled(boolean enabled) {
        // The flag is only stored and read nowhere, so audio capture is unchanged; in the SDK,
        // enabling it lets capture use a Bluetooth headset's microphone.
        this.bluetoothScoEnabled = enabled;
    }
}
