/*
 * Fallback that shows dialog 2 using only the item's title and link, with artist, album, genre and
 * comment all empty. Unlike the track info callback, it calls access$5400 before setting the
 * fields rather than after.
 */
package com.evronor.thuglife;

/** Shows the track info dialog with only the item's own data. */
final class Radio204991$17 implements Runnable {
    final Radio204991 this$0;
    final AudioItem val$a;

    Radio204991$17(Radio204991 radio, AudioItem item) {
        this$0 = radio;
        val$a = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio204991.access$5200(this$0);
        Radio204991.access$5400(this$0);
        this$0.infoTitle = val$a.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoLink = val$a.link;
        Radio204991.access$5000(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }
}
