package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia phone's backlight control (com.nokia.mid.ui.DeviceControl), which only
 * the phone itself provides, so the code runs in the emulator. It does nothing.
 */
public class DeviceControl {

	/**
	 * Ignores both; on Nokia phones this sets light num to level 0–100.
	 */
	public static void setLights(int num, int level) { }
}
