/*
 * Receives the stream-info result for one AudioItem: a StreamInfo is shown through the activity,
 * and error codes -3 and -1 store the returned HTML in lastBadHtml, while other codes are ignored.
 */
package com.evronor.thuglife;

  final class Radio204993$15 implements StreamInfoResolver.Callback
{
  final Radio204993 radio;
  final AudioItem item;

  Radio204993$15(Radio204993 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    this.radio.showTrackInfo(this.item, streamInfo);
  }

  @Override
  public final void onResolveError(String html, int code)
  {
    if ((code == -3) || (code == -1))
      this.radio.lastBadHtml = html;
  }
}
