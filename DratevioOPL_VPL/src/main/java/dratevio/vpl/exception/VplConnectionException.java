/*
 * Turns a low-level connection or parsing failure into a user message: the cause's type picks a
 * readable name, its message supplies the details, and toString adds a hint about the webservice
 * URL setting.
 */
package dratevio.vpl.exception;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import javax.json.stream.JsonParsingException;

public class VplConnectionException extends VplException
{

	private static final long	serialVersionUID	= 5242287405234794974L;
	private String				errorName;
	private String				errorDetails;

	public VplConnectionException (Exception e)
	{
		// Passing the cause up keeps it, with its stack trace, as this exception's cause.
		super (e);
		if (e instanceof UnknownHostException)
		{
			errorName = "Unknown host";
		}
		else if (e instanceof FileNotFoundException)
		{
			errorName = "Webservice not found at location";
		}
		else if (e instanceof MalformedURLException)
		{
			errorName = "Invalid webservice URL";
		}
		else if (e instanceof JsonParsingException)
		{
			errorName = "Unable to parse the response - URL may not be a valid webservice";
		}
		else
		{
			// Any other type shows its fully qualified class name, e.g. "VPL connection issue
			// (java.net.SocketTimeoutException)".
			errorName = "VPL connection issue (" + e.getClass ().getName () + ")";
		}
		errorDetails = e.getMessage ();

	}

	@Override
	public String toString ()
	{
		return errorName + ":\n" + errorDetails
				+ "\nPlease check the webservice URL in Dratevio Preference page.";
	}

}
