/*
 * Runnable that shows track info with no lookup result: it removes dialog 3, takes the title and
 * description from the item, blanks the artist, album, year and Shoutcast fields, marks track info
 * as showing and shows dialog 2.
 */
package com.evronor.thuglife;

final class Radio204989$17 implements Runnable
{
  final Radio204989 radio;
  final AudioItem item;

  Radio204989$17(Radio204989 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio204989.access$5200(this.radio);
    Radio204989.access$5400(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio204989.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
