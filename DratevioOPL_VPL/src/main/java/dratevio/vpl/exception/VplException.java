package dratevio.vpl.exception;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Base class of the plug-in's errors. Subclasses must supply toString, which is the text the user
 * sees in the dialog.
 */
public abstract class VplException extends Exception
{

	private static final long	serialVersionUID	= 5261174618640426905L;

	public VplException ()
	{
	}

	public VplException (Exception e)
	{
		super (e);
	}

	@Override
	public abstract String toString ();

	/**
	 * Displays the {@link VplException} in a {@link MessageDialog} box, which can be overridden to
	 * present more specific messages to users.
	 *
	 * @param shell the current Shell, for the MessageDialog.
	 * @param context an extra context parameter, to give precise context on what the user was
	 *            doing during the Exception. (ex: "push")
	 */
	public void displayAsDialog (Shell shell, String context)
	{
		// The default dialog ignores the context; subclasses may include it in their message.
		MessageDialog.openError (shell, "Dratevio", toString ());
	}

}
