/*
 * Prints each message to standard error, prefixed with "#SGLP#" and its level name, then the stack
 * trace of any throwable.
 */
package com.valrabex.sugarloaf;

public class LogWriterConsoleImpl implements LogWriter
{
	public void write(int level, String message, Throwable exception)
	{
		String logmsg = "#SGLP# "+Logger.getLevelName(level)+" : "+message;        	
        System.err.println(logmsg);
        if(exception != null)
        {
            System.err.println(exception.toString());
            exception.printStackTrace(System.err);
        }
	}
}
