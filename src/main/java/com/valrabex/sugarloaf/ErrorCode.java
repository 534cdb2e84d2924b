/*
 * Maps the numeric error codes to fixed message strings; each code constant is also the index of
 * its message in a static array filled once when the class loads.
 */
package com.valrabex.sugarloaf;

/**
 * this class is a list for error code.<BR>
 */
public class ErrorCode
{
	public static final int NOERROR									=	0;
	public static final int INVALID_URL								=	1;
	public static final int FAIL_TO_INIT_DATASOURCE					=	2;
	public static final int WRONG_PROTOCOL_VERSION					=	3;
	public static final int LOGGER_SOCKET_ERROR						=	4;
	public static final int PARAMETER_IS_NOT_HTTPSERVLETREQUSET		=	5;
	public static final int UNEXPECTED								=	6;
	public static final int WRONG_CONFIGURATION						=	7;
	public static final int WRONG_LOGPROTOCOL_VERSION				=	8;
	public static final int FAIL_TO_CREATE_ACCOUNTFINDER_INSTANCE	=	9;
	public static final int LOG_SEND_ERROR							=	10;

	private static final String ERROR_MESSAGES[];
	
	static{
		// The array has 11 slots, one for each code 0 through 10; a new code needs a larger array
		// and its own message line, or storing it throws ArrayIndexOutOfBoundsException during
		// class initialization.
		ERROR_MESSAGES = new String[11];
		ERROR_MESSAGES[NOERROR]									=	"[ERR-0] No error.";
		ERROR_MESSAGES[INVALID_URL]								=	"[ERR-1] Invalid url.";
		ERROR_MESSAGES[FAIL_TO_INIT_DATASOURCE]					=	"[ERR-2] Fail to initialize datasource.";
		ERROR_MESSAGES[WRONG_PROTOCOL_VERSION]					=	"[ERR-3] Wrong protocol version. (DBSAFER_LOG).";
		ERROR_MESSAGES[LOGGER_SOCKET_ERROR]						=	"[ERR-4] Communication errror with dbsafer logger.";
		ERROR_MESSAGES[PARAMETER_IS_NOT_HTTPSERVLETREQUSET]		=	"[ERR-5] Parameter of ServletRequest is not instance of HttpServletRequset.";
		ERROR_MESSAGES[UNEXPECTED]								=	"[ERR-6] Unexpected error.";
		ERROR_MESSAGES[WRONG_CONFIGURATION]						=	"[ERR-7] Wrong configuration.";
		ERROR_MESSAGES[WRONG_LOGPROTOCOL_VERSION]				=	"[ERR-8] Wrong version of logProtocol.";
		ERROR_MESSAGES[FAIL_TO_CREATE_ACCOUNTFINDER_INSTANCE]	=	"[ERR-9] Can not create AccountFinder instance.";
		ERROR_MESSAGES[LOG_SEND_ERROR]	=	"[ERR-9] Error occurred when log send.";
	}
	
	private ErrorCode()
	{
	}
	
	/**
	 * Looks the message up directly by index, so a code below 0 or above 10 throws
	 * ArrayIndexOutOfBoundsException instead of returning a default.
	 */
	public static String getErrorMessage(int errorCode)
	{
		return ERROR_MESSAGES[errorCode];
	}
}
