/*
 * Runnable that opens the track-info dialog for an AudioItem showing only its title and
 * description, with the artist, album, year and shoutcast fields cleared.
 */
package com.evronor.thuglife;

final class Radio204992$17 implements Runnable
{
    final /* synthetic */ Radio204992 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Radio204992$17(final Radio204992 paramRadio204992, final AudioItem paramAudioItem) {
        this.this$0 = paramRadio204992;
        this.val$item = paramAudioItem;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio204992.access$5200(this.this$0);
        // Unlike the TrackInfoCallback path, access$5400 runs here before the fields are set and
        // before access$5000, rather than after them.
        Radio204992.access$5400(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio204992.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
