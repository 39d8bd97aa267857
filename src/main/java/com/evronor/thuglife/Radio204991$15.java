/*
 * Passes the resolved track for the captured item on to the activity; on error codes -3 or -1 it
 * stores the returned HTML in the activity's lastBadHtml, and ignores other codes.
 */
package com.evronor.thuglife;

/** Hands resolved metadata of an audio item back to the activity. */
final class Radio204991$15 implements LoadCallbacks.ResolveListener {
    final Radio204991 this$0;
    final AudioItem val$a;

    Radio204991$15(Radio204991 radio, AudioItem item) {
        this$0 = radio;
        val$a = item;
    }

    @Override
    public final void onResolved(TrackMetadata track) {
        Radio204991.access$3100(this$0, val$a, track);
    }

    @Override
    public final void onError(String html, int error) {
        if (error == -3 || error == -1) {
            this$0.lastBadHtml = html;
        }
    }
}
