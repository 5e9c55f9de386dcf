// Stand-in for the Nokia UI API's DeviceControl, which no registry serves: the phone's
// vibrator is a device, so starting it does nothing here.
package com.nokia.mid.ui;

public class DeviceControl
{
	public static void startVibra(int frequency, long duration)
	{
	}
}
