/*
 * Sends each message to a log4j logger at the priority that matches its level, and also echoes it,
 * with its level name and any stack trace, to standard error.
 */
package com.valrabex.sugarloaf;

import org.apache.log4j.Level;
import org.apache.log4j.Priority;

public class LogWriterLog4jImpl implements LogWriter
{
	org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(LogWriterLog4jImpl.class);
	
	public void write(int level, String message, Throwable exception)
	{
		logger.log(getPriority(level), "#SGLP# "+message, exception);
		
		String logmsg = "#SGLP# "+Logger.getLevelName(level)+" : "+message;        	
        System.err.println(logmsg);
        if(exception != null)
        {
            System.err.println(exception.toString());
            exception.printStackTrace(System.err);
        }
	}

	/**
	 * Translates the level constants into log4j levels; any unknown level value is logged as
	 * ERROR.
	 */
	private Priority getPriority(int level)
	{
        switch(level)
        {
        case Logger.LEVEL_DEBUG:
			return Level.DEBUG;
        case Logger.LEVEL_TRACE:
			return Level.TRACE;
        case Logger.LEVEL_INFO:
            return Level.INFO;
        case Logger.LEVEL_WARN:
			return Level.WARN;
        case Logger.LEVEL_ERROR:
			return Level.ERROR;
        default:
			return Level.ERROR;
        }

	}
}
