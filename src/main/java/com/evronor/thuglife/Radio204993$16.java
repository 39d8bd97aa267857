/*
 * On a track-info result, removes dialog 3, fills the activity's track fields from the AudioItem
 * and the TrackInfo, and then shows dialog 2.
 */
package com.evronor.thuglife;

  final class Radio204993$16
  implements TrackInfoCallback
{
  final Radio204993 radio;
  final AudioItem item;

  Radio204993$16(Radio204993 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    // The fields are assigned after resetTrackInfo, so the reset cannot overwrite them.
    this.radio.resetTrackInfo();
    this.radio.trackTitle = this.item.title;
    // A null trackInfo still shows dialog 2, with artist, album and year set to empty strings.
    if (trackInfo != null)
    {
      this.radio.trackArtist = trackInfo.artist;
      this.radio.trackAlbum = trackInfo.album;
      this.radio.trackYear = trackInfo.year;
    }
    else
    {
      this.radio.trackArtist = "";
      this.radio.trackAlbum = "";
      this.radio.trackYear = "";
    }
    this.radio.trackShoutcast = "";
    this.radio.trackDescription = this.item.description;
    this.radio.updateTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.refreshTrackInfoDialog();
    this.radio.showDialog(2);
  }
}
