/*
 * Track-info callback that removes dialog 3 and fills the radio's track-info fields, taking the
 * title and description from the item and the artist, album and year from the result. It uses
 * empty strings when the result is null and always blanks the Shoutcast field. It then marks track
 * info as showing and shows dialog 2.
 */
package com.evronor.thuglife;

final class Radio204989$16 implements TrackInfoCallback
{
  final Radio204989 radio;
  final AudioItem item;

  Radio204989$16(Radio204989 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.radio.removeDialog(3);
    Radio204989.access$5200(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.radio.trackInfoArtist = info.artist;
      this.radio.trackInfoAlbum = info.album;
      this.radio.trackInfoYear = info.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio204989.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    Radio204989.access$5400(this.radio);
    this.radio.showDialog(2);
  }
}
