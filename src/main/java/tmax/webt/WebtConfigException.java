/*
 * Unchecked exception holding either a custom message or a code that indexes a fixed message
 * table, plus an optional root cause that toString appends.
 */
package tmax.webt;

public class WebtConfigException extends RuntimeException
{
	private int				errorCode ;
	/**
	 * Kept here rather than passed to the superclass, so only toString shows it.
	 */
	private Throwable		rootCause ;
	private String			errorCustomMsg ;
	
	// error msg index
	public static final int DISCON_READ = 1 ;
	/**
	 * Codes index errorMsg directly, and slot 0 is an empty placeholder.
	 */
	public static final int DISCON_WRITE = 2 ;
	public static final int FAIL_CMD_CREATE = 3 ;
	public static final int FAIL_READ_IN = 4 ;
	
	// error msgs
	public static final String errorMsg[] = {
		"",
		"can't receive reply : read socket error",
		"can't send command : write socket error",
		"can't create command ",
		"can't read System.in ",	
	} ;

	/**
	 * If you want print custom error msg.
	 *
	 * @param errMsg error string
	 */
	public WebtConfigException(String errMsg) {
		errorCustomMsg = errMsg ;
		rootCause = null ;
		// The value -1 means no table code applies.
		errorCode = -1 ;
	}
	
	public WebtConfigException(int errorCode, String errMsg)
	{
		errorCustomMsg = errMsg ;
		rootCause = null ;
		this.errorCode = errorCode ;
	}
	
	public WebtConfigException(int errorCode, Throwable rootCause)
	{
		this.rootCause = rootCause ;
		this.errorCode = errorCode ;
		this.errorCustomMsg = null ;
	}

	public WebtConfigException(String errMsg, Throwable rootCause)
	{
		this.rootCause = rootCause ;
		errorCode = -1 ;
		errorCustomMsg = errMsg ;
	}

	public String getMessage()
	{
		// A custom message wins over the code; otherwise the code picks the table entry, so
		// FAIL_READ_IN (4) gives the System.in text.
		if (errorCustomMsg != null)
			return errorCustomMsg;
		else
			return errorMsg[errorCode] ;
	}

	public String toString()
	{
		String exception;
		// Includes the class name and the getMessage result.
		exception = super.toString() ;
		if (rootCause != null)
			exception = exception + "\ncaused by\n" + rootCause;
		return exception;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

}
