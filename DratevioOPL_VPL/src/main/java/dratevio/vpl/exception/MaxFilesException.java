/*
 * Reports a project whose file count exceeds the allowed maximum, keeping both numbers for callers
 * and for its message.
 */
package dratevio.vpl.exception;

public class MaxFilesException extends VplException
{

	private static final long	serialVersionUID	= 3281909529322982634L;
	private int					maxFiles;
	private int					attemptedFiles;

	public MaxFilesException (int max, int attempted)
	{
		maxFiles = max;
		attemptedFiles = attempted;
	}

	public int getMaxFiles ()
	{
		return maxFiles;
	}

	public int getAttemptedFiles ()
	{
		return attemptedFiles;
	}

	@Override
	public String toString ()
	{
		// With a limit of 5 and 7 files attempted, the message ends "(7/5)".
		return "Error: Your project exceeds the number of requested files (" + attemptedFiles + "/"
				+ maxFiles + ")";
	}

}
