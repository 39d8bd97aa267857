/*
 * Removes dialog 3 and shows dialog 2 for an AudioItem using only its title and description, with
 * artist, album, year and shoutcast left empty.
 */
package com.evronor.thuglife;

  final class Radio204993$17
  implements Runnable
{
  final Radio204993 radio;
  final AudioItem item;

  Radio204993$17(Radio204993 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.resetTrackInfo();
    // Unlike the callback in Radio204993$16, the dialog refresh here runs before the new fields
    // are assigned.
    this.radio.refreshTrackInfoDialog();
    this.radio.trackTitle = this.item.title;
    this.radio.trackArtist = "";
    this.radio.trackAlbum = "";
    this.radio.trackYear = "";
    this.radio.trackShoutcast = "";
    this.radio.trackDescription = this.item.description;
    this.radio.updateTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
