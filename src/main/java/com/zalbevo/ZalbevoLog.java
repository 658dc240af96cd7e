/*
 * Wraps android.util.Log with one on/off switch and aligned message formatting. Every level method
 * checks enabled first, and only then builds a message with buildMessage, which joins the padded
 * method name, optional timing and the text.
 */
package com.zalbevo;

import android.util.Log;

final class ZalbevoLog {
	private static boolean enabled = false;
	private static boolean timingEnabled = false;
	private static String indent = "                      \t\t\t\t   ";
	private static long startTime = System.currentTimeMillis();
	private static long lastLogTime = System.currentTimeMillis();

	/**
	 * Pads "name()" to a fixed column using the tail of indent. A name longer than indent makes
	 * substring throw, and the message then falls back to a "--------" separator. With timing on,
	 * the name gains "_msSinceLastLog_msSinceStart", and lastLogTime resets on every call.
	 */
	private static String buildMessage(String methodName, String msg)
	{
		String result = "";
		methodName = methodName + "()";
		try
		{
			if (timingEnabled) {
				methodName = methodName + "_" + (System.currentTimeMillis() - lastLogTime) + "_" + (System.currentTimeMillis() - startTime);
			}
			result = methodName + indent.substring(methodName.length(), indent.length() - 1) + msg;
		}
		catch (Exception e)
		{
			result = methodName + "--------" + msg;
		}
		lastLogTime = System.currentTimeMillis();
		return result;
	}

	public static void verbose(String className, String methodName, String msg)
	{
		if (enabled)
			Log.v(className + ".class", buildMessage(methodName, msg));
	}

	public static void info(String className, String methodName, String msg)
	{
		if (enabled)
			Log.i(className + ".class", buildMessage(methodName, msg));
	}

	public static void warn(String className, String methodName, String msg)
	{
		if (enabled)
			Log.w(className + ".class", buildMessage(methodName, msg));
	}

	public static void error(String className, String methodName, String msg)
	{
		if (enabled)
			Log.e(className + ".class", buildMessage(methodName, msg));
	}
}
