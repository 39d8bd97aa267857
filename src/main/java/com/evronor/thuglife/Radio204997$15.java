/*
 * Callback tied to one Radio204997 and one AudioItem; a stream result is passed back with that
 * item, and some error codes record the URL.
 */
package com.evronor.thuglife;

final class Radio204997$15 implements Callbacks.Callback
{

	final Radio204997 this$0;
	final AudioItem val$item;

	@Override
	public final void onError(String s, int i)
	{
		// Codes -3 and -1 store the URL in lastBadUrl; any other code leaves it untouched.
		if (i == -3 || i == -1)
		{
			this$0.lastBadUrl = s;
			return;
		} else
		{
			return;
		}
	}

	@Override
	public final void onResult(StreamInfo streaminfo)
	{
		Radio204997.access$3100(this$0, val$item, streaminfo);
	}

	Radio204997$15(Radio204997 radio, AudioItem item)
	{
		this$0 = radio;
		val$item = item;
	}
}
