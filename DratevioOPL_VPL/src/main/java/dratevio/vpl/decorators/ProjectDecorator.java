package dratevio.vpl.decorators;

import dratevio.vpl.Activator;
import dratevio.vpl.nature.DratevioNature;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class ProjectDecorator extends LabelProvider implements ILabelDecorator
{
	// One image per icon and overlay, shared by every call and disposed with the decorator.
	private final ResourceManager	resources	= new LocalResourceManager (
			JFaceResources.getResources (PlatformUI.getWorkbench ().getDisplay ()));

	@Override
	public Image decorateImage (Image baseImage, Object object)
	{

		// This cast requires the decorator to be registered for projects only; any other element
		// throws ClassCastException.
		IProject	project	= (IProject) object;
		try
		{
			// Closed projects and projects without the Dratevio nature keep their base image.
			if (project.isAccessible ()
					&& project.isNatureEnabled (DratevioNature.NATURE_ID))
			{
				ImageDescriptor imageDesc = Activator.getImageDescriptor ("icons/laitcaseine.png");
				ImageDescriptor overlay = null;
				// This is the worst marker severity at any depth. Info or no markers leaves the
				// overlay null, so the plain Dratevio icon is shown.
				int severity = project.findMaxProblemSeverity (null, true,
						IResource.DEPTH_INFINITE);
				if (severity == IMarker.SEVERITY_ERROR)
				{
					overlay = PlatformUI.getWorkbench ().getSharedImages ()
							.getImageDescriptor (ISharedImages.IMG_DEC_FIELD_ERROR);
				}
				else if (severity == IMarker.SEVERITY_WARNING)
				{
					overlay = PlatformUI.getWorkbench ().getSharedImages ()
							.getImageDescriptor (ISharedImages.IMG_DEC_FIELD_WARNING);
				}
				return resources.create (new DecorationOverlayIcon (imageDesc, overlay,
						IDecoration.BOTTOM_LEFT));
			}

		}
		catch (CoreException e)
		{
			e.printStackTrace ();
		}
		return baseImage;
	}

	@Override
	public String decorateText (String text, Object element)
	{
		// Returning null leaves the label text undecorated.
		return null;
	}

	@Override
	public void dispose ()
	{
		resources.dispose ();
		super.dispose ();
	}
}
