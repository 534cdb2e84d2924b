/*
 * Output target for log messages, each given a level and an optional throwable.
 */
package com.valrabex.sugarloaf;

public interface LogWriter
{
	public void write(int level, String message, Throwable error);
}
