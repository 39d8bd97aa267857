/*
 * Shows the info dialog for an item that has no track data: dialog 3 is removed, title and
 * description come from the item, every other info field is cleared, and dialog 2 is shown.
 */
package com.evronor.thuglife;

final class Radio204994$17 implements Runnable {
    final Radio204994 radio;

    final AudioItem item; 
    Radio204994$17(Radio204994 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio204994.access$5200(radio);
        Radio204994.access$5400(radio);
        radio.infoTitle = item.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoYear = "";
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        Radio204994.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
