/*
 * Resolve listener for one audio item: passes resolved metadata with the item to the radio, and
 * keeps the error HTML in lastBadHtml only for method codes -3 and -1.
 */
package com.evronor.thuglife;

final class Radio204989$15 implements TrackMetadataResolver.ResolveListener
{
  final Radio204989 radio;
  final AudioItem item;

  Radio204989$15(Radio204989 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResolved(TrackMetadata metadata)
  {
    Radio204989.access$3100(this.radio, this.item, metadata);
  }

  @Override
  public final void onError(String html, int method)
  {
    if ((method == -3) || (method == -1))
      this.radio.lastBadHtml = html;
  }
}
