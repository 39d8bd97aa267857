/*
 * Listener that ties a resolve request to its owning Radio204992 and the AudioItem it was made
 * for, so that results reach the right item.
 */
package com.evronor.thuglife;

final class Radio204992$15 implements LoadCallbacks.ResolveListener
{
    final /* synthetic */ Radio204992 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Radio204992$15(final Radio204992 paramRadio204992, final AudioItem paramAudioItem) {
        this.this$0 = paramRadio204992;
        this.val$item = paramAudioItem;
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only error codes -3 and -1 record the string as lastBadUrl; any other code leaves
        // lastBadUrl as it was.
        if (n == -3 || n == -1) {
            this.this$0.lastBadUrl = s;
        }
    }
    
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        this.this$0.showTrackInfo(this.val$item, trackMetadata);
    }
}
