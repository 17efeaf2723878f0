package dratevio.vpl;

import dratevio.vpl.marker.DocumentUpdater;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Plug-in lifecycle: start registers a part listener on the active window and a workspace change
 * listener, and stop removes both again.
 */
public class Activator extends AbstractUIPlugin implements IStartup
{

	// The plug-in ID
	public static final String			PLUGIN_ID	= "DratevioOPL_VPL";

	// The shared instance
	private static Activator			plugin;

	private IWorkbenchWindow			window;
	private DocumentUpdater				partListener;
	private MaxFilesListener			maxFilesListener;

	public void start (BundleContext context) throws Exception
	{
		super.start (context);
		plugin = this;

		// The window is kept so stop removes the part listener from the same part service it was
		// added to.
		// Early startup runs start off the UI thread, where no window is active.
		Display.getDefault ().syncExec (
				() -> window = PlatformUI.getWorkbench ().getActiveWorkbenchWindow ());
		partListener = new DocumentUpdater ();
		window.getPartService ().addPartListener (partListener);

		// Warnings about file counts use the shell of the window that was active at start as their
		// parent.
		maxFilesListener = new MaxFilesListener (window.getShell ());
		ResourcesPlugin.getWorkspace ().addResourceChangeListener (maxFilesListener,
				IResourceChangeEvent.POST_CHANGE);
	}

	public void stop (BundleContext context) throws Exception
	{
		// Cleared first, so getDefault returns null as soon as stopping begins.
		plugin = null;

		window.getPartService ().removePartListener (partListener);

		ResourcesPlugin.getWorkspace ().removeResourceChangeListener (maxFilesListener);

		super.stop (context);
	}

	/**
	 * Declared in org.eclipse.ui.startup: loading this class at startup is what activates the
	 * bundle, so there is nothing more to do.
	 */
	@Override
	public void earlyStartup ()
	{
	}

	public static Activator getDefault ()
	{
		return plugin;
	}

	public static ImageDescriptor getImageDescriptor (String path)
	{
		return AbstractUIPlugin.imageDescriptorFromPlugin (PLUGIN_ID, path);
	}

	public static void log (String message)
	{
		log (IStatus.INFO, message);
	}

	/**
	 * Opening the dialog off the UI thread throws, so the catch retries it through syncExec, which
	 * blocks the caller until the dialog is closed.
	 */
	public static void log (int status, final String message)
	{
		try
		{
			// if run from a UI thread
			MessageDialog.openInformation (
					PlatformUI.getWorkbench ().getActiveWorkbenchWindow ().getShell (), "Log",
					message);
		}
		catch (RuntimeException e)
		{
			// if run from another thread
			Display.getDefault ().syncExec (new Runnable ()
			{
				@Override
				public void run ()
				{
					MessageDialog.openInformation (
							PlatformUI.getWorkbench ().getActiveWorkbenchWindow ().getShell (),
							"Log", message);
				}
			});
		}
	}

}
