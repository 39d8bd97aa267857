/*
 * Fills the activity's info fields from the captured item and the arriving track info, then shows
 * dialog 2 and sets trackInfoShown. The title and link always come from the item; artist, album
 * and genre come from the info, or are cleared to empty strings when it is null.
 */
package com.evronor.thuglife;

/** Shows the track info dialog once track information for an item arrives. */
final class Radio204991$16 implements TrackInfoCallback {
    final Radio204991 this$0;
    final AudioItem val$a;

    Radio204991$16(Radio204991 radio, AudioItem item) {
        this$0 = radio;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        Radio204991.access$5200(this$0);
        this$0.infoTitle = val$a.title;
        if (info != null) {
            this$0.infoArtist = info.artist;
            this$0.infoAlbum = info.album;
            this$0.infoGenre = info.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoLink = val$a.link;
        // Runs after all info fields are set, and before trackInfoShown and the dialog.
        Radio204991.access$5000(this$0);
        this$0.trackInfoShown = true;
        Radio204991.access$5400(this$0);
        this$0.showDialog(2);
    }
}
