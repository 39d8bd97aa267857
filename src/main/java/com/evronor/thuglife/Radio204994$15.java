/*
 * Handles the outcome of resolving an audio item's track: on success the captured radio, item and
 * metadata go to Radio204994.access$3100, and on error the failing URL may be stored in
 * radio.lastFailedUrl.
 */
package com.evronor.thuglife;

final class Radio204994$15 implements TrackResolver.ResolveListener {
    final Radio204994 radio;

    final AudioItem item; 
    Radio204994$15(Radio204994 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(TrackMetadata metadata)
    {
        Radio204994.access$3100(radio, item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Remember the URL only for these two failure codes.
        if ((errorCode == -3) || (errorCode == -1)) {
            radio.lastFailedUrl = url;
        }
    }
}
