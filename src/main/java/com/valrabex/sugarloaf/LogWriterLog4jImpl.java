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

	private Priority getPriority(int level)
	{
        switch(level)
        {
        case 1:
			return Level.DEBUG;
        case 2:
			return Level.TRACE;
        case 3:
            return Level.INFO;
        case 4:
			return Level.WARN;
        case 5:
			return Level.ERROR;
        default:
			return Level.ERROR;
        }

	}
}
