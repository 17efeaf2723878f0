package dratevio.vpl;

import dratevio.vpl.exception.VplException;
import dratevio.vpl.nature.DratevioNature;
import dratevio.vpl.properties.PropertyConstants;
import dratevio.vpl.wsclient.FileUtils;
import dratevio.vpl.wsclient.RestJsonMoodleClient;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * After each workspace change, warns when a file added to a Dratevio VPL project brings its file
 * count above the server's maxfiles limit.
 */
public class MaxFilesListener implements IResourceChangeListener
{

	private Shell		shell;
	private boolean		foundAddition;
	private IProject	project;

	public MaxFilesListener (Shell parent)
	{
		shell = parent;
	}

	public void resourceChanged (IResourceChangeEvent event)
	{
		// One instance handles every event, so the state is reset at the start of each event.
		foundAddition = false;
		project = null;
		try
		{
			IResourceDelta deltaTree = event.getDelta ();
			deltaTree.accept (new IResourceDeltaVisitor ()
			{
				public boolean visit (IResourceDelta delta) throws CoreException
				{
					// Once an addition is found, later siblings must not replace its project.
					if (foundAddition)
						return false;
					project = delta.getResource ().getProject ();
					// The workspace root has no project, so the walk continues into its children
					// until an addition is found.
					if (project == null) // other resource is modified
					{
						return !foundAddition;
					}

					// Only open projects with the Dratevio nature and a VPL id are counted;
					// returning false skips the subtree of any other project.
					if (!project.isOpen () || !project.hasNature (DratevioNature.NATURE_ID)
							|| project.getPersistentProperty (
									PropertyConstants.VPLID_PROPERTY) == null)
					{
						return false;
					}

					if (delta.getKind () == IResourceDelta.ADDED)
					{
						// One addition is enough, so the walk does not descend below the added
						// resource.
						foundAddition = true;
						return false;
					}
					return !foundAddition;
				}
			});
		}
		catch (CoreException e)
		{
			e.printStackTrace ();
		}

		if (foundAddition)
		{
			String projectDir = project.getLocation ().toOSString ();
			final int nbFiles = FileUtils.listFiles (projectDir).size ();
			try
			{
				// Each event with an addition makes one server request. A count equal to maxfiles
				// is allowed; only a larger count warns.
				final int maxFiles = new RestJsonMoodleClient (project).info ().getInt ("maxfiles");
				if (nbFiles > maxFiles)
				{
					// Resource listeners can run off the UI thread, so the dialog is opened
					// through syncExec.
					Display.getDefault ().syncExec (new Runnable ()
					{
						public void run ()
						{
							MessageDialog.openWarning (shell, "Dratevio",
									"You are creating more files in your project than allowed by the VPL ! ("
											+ nbFiles + "/" + maxFiles + ")");
						}
					});
				}
			}
			catch (VplException e)
			{
				e.printStackTrace ();
			}
		}
	}

}
