/*
 * Callback that fills the owner's track-info fields for one AudioItem from a TrackInfo result,
 * then replaces dialog 3 with dialog 2.
 */
package com.evronor.thuglife;

final class Radio204992$16 implements TrackInfoCallback
{
    final /* synthetic */ Radio204992 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Radio204992$16(final Radio204992 paramRadio204992, final AudioItem paramAudioItem) {
        this.this$0 = paramRadio204992;
        this.val$item = paramAudioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Radio204992.access$5200(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still opens the dialog: artist, album and year are set to empty strings
        // rather than keeping values from an earlier item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, and the description comes from the item, not
        // from the result.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio204992.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio204992.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
}
