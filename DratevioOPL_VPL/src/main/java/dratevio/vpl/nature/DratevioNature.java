package dratevio.vpl.nature;

import dratevio.vpl.nature.gui.VPLIDDialog;
import dratevio.vpl.properties.PropertyConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * The Dratevio project nature, DratevioOPL_VPL.dratevioNature: it marks a project linked to a VPL.
 */
public class DratevioNature implements IProjectNature {

	public static final String NATURE_ID = "DratevioOPL_VPL.dratevioNature";

	private IProject project;

	/**
	 * Adds the nature with the given id to the project's description.
	 */
	public static void addNature(IProject project, String natureId) throws CoreException {
		setNatures(project, natureId, true, null);
	}

	/**
	 * Removes the Dratevio nature when the project has it. Otherwise asks the VPL ID, stores it
	 * and adds the nature; Cancel changes nothing.
	 */
	public static void toggleNature(IProject project, IProgressMonitor monitor, IWorkbenchWindow window)
			throws CoreException {
		if (project.hasNature(NATURE_ID)) {
			setNatures(project, NATURE_ID, false, monitor);
			return;
		}
		VPLIDDialog dialog = new VPLIDDialog(window.getShell());
		dialog.open();
		String vplId = dialog.getVPLID();
		if (vplId.isEmpty()) {
			return;
		}
		project.setPersistentProperty(PropertyConstants.VPLID_PROPERTY, vplId);
		setNatures(project, NATURE_ID, true, monitor);
	}

	private static void setNatures(IProject project, String natureId, boolean add, IProgressMonitor monitor)
			throws CoreException {
		IProjectDescription description = project.getDescription();
		List<String> natures = new ArrayList<>(Arrays.asList(description.getNatureIds()));
		natures.remove(natureId);
		if (add) {
			natures.add(natureId);
		}
		description.setNatureIds(natures.toArray(new String[0]));
		project.setDescription(description, monitor);
	}

	@Override
	public void configure() throws CoreException {
	}

	@Override
	public void deconfigure() throws CoreException {
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void setProject(IProject project) {
		this.project = project;
	}
}
