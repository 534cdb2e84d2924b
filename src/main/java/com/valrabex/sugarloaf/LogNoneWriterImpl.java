/*
 * Discards every message, for when log output should go nowhere.
 */
package com.valrabex.sugarloaf;

public class LogNoneWriterImpl implements LogWriter
{
	public void write(int level, String message, Throwable exception)
	{
	}
}
