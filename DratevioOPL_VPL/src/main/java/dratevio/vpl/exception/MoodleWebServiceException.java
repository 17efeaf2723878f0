/*
 * Wraps an error object returned by the Moodle web service, keeping its exception, errorcode and
 * message fields and turning three known error codes into user guidance; displayAsDialog adds
 * which service failed.
 */
package dratevio.vpl.exception;

import dratevio.vpl.wsclient.JsonUtils;

import javax.json.JsonObject;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class MoodleWebServiceException extends VplException
{

	private static final long	serialVersionUID	= 1254548021563997418L;
	private String				exception;
	private String				errorcode;
	private String				message;

	public MoodleWebServiceException (JsonObject jso)
	{
		// A null object leaves all three fields empty rather than null, so toString can call
		// equals on errorcode.
		if (jso == null)
		{
			initDefaults ();
		}
		else
		{
			// Missing keys fall back to empty strings before quotes are trimmed.
			exception = JsonUtils.trimDoubleQuotes (jso.getString ("exception", ""));
			errorcode = JsonUtils.trimDoubleQuotes (jso.getString ("errorcode", ""));
			message = JsonUtils.trimDoubleQuotes (jso.getString ("message", ""));
		}
	}

	private void initDefaults ()
	{
		exception = "";
		errorcode = "";
		message = "";
	}

	public String getException ()
	{
		return exception;
	}

	public String getErrorcode ()
	{
		return errorcode;
	}

	/**
	 * Returns the server's text instead of the null detail message the superclass holds.
	 */
	@Override
	public String getMessage ()
	{
		return message;
	}

	@Override
	public String toString ()
	{
		if (errorcode.equals ("invalidtoken"))
		{
			return "Invalid token, please fix the token field in the DrateVio Preferences page.";
		}
		else if (errorcode.equals ("nopermissions"))
		{
			return "You do not have the permissions to access this VPL.\n"
					+ "If you should have access to it, please check the VPL ID and your token, "
					+ "or call the platform administrator.";
		}
		else if (errorcode.equals ("invalidcoursemodule"))
		{
			return "Invalid VPL ID, please set a new one in Project>Properties>Dratevio.";
		}
		// Any other code, e.g. "x" with exception "E" and message "M", reads "M\n[E - x]".
		return message + "\n[" + exception + " - " + errorcode + "]";
	}

	@Override
	public void displayAsDialog (Shell parent, String service)
	{
		MessageDialog.openError (parent, "Dratevio",
				"Error during project " + service + ":\n" + toString ());
	}

}
