/*
 * Fills the radio's info fields for an item once track info arrives, then removes dialog 3 and
 * shows dialog 2. Title and description come from the captured item; artist, album and year come
 * from trackInfo, or become empty strings when it is null. showingTrackInfo is set before dialog 2
 * is shown.
 */
package com.evronor.thuglife;

final class Radio204994$16 implements TrackInfoCallback {
    final Radio204994 radio;

    final AudioItem item; 
    Radio204994$16(Radio204994 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio204994.access$5200(radio);
        radio.infoTitle = item.title;
        if (trackInfo != null)
        {
            radio.infoArtist = trackInfo.artist;
            radio.infoAlbum = trackInfo.album;
            radio.infoYear = trackInfo.year;
        }
        else
        {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoYear = "";
        }
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        Radio204994.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio204994.access$5400(radio);
        radio.showDialog(2);
    }
}
