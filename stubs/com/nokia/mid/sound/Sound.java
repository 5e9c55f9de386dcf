// Stand-in for the Nokia UI API's Sound, which no registry serves: the phone's speaker is a
// device, so tones and tunes are taken and played silently here.
package com.nokia.mid.sound;

public class Sound
{
	public Sound(int frequency, long duration)
	{
	}

	public void setGain(int gain)
	{
	}

	public void init(byte[] data, int type)
	{
	}

	public void init(int frequency, long duration)
	{
	}

	public void play(int loop)
	{
	}
}
