/*
 * Runs the shared flow of the Dratevio workbench commands. execute finds the active shell and the
 * selected project, and it stops if no project is selected or the project lacks the Dratevio
 * nature. It then creates a RestJsonMoodleClient for the project and calls the subclass's
 * doDratevioCall. The fields shell, project and moodleClient are rewritten on each execute and
 * read by the helpers, so the helpers only work when called from doDratevioCall. A push saves the
 * project directory through the client. A pull empties the project directory, writes the files the
 * client returns and refreshes the workspace.
 */
package dratevio.vpl.handlers;

import dratevio.vpl.exception.VplException;
import dratevio.vpl.nature.DratevioNature;
import dratevio.vpl.perspective.DratevioPerspective;
import dratevio.vpl.wsclient.DratevioFile;
import dratevio.vpl.wsclient.FileUtils;
import dratevio.vpl.wsclient.RestJsonMoodleClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Base for every Dratevio command. execute checks that a project is selected and that it has the
 * Dratevio nature, then builds a client for it and hands off to doDratevioCall.
 */
public abstract class DratevioHandler extends AbstractHandler {

	protected RestJsonMoodleClient moodleClient;
	protected Shell shell;
	protected IProject project;

	/**
	 * Subclasses do their work and handle their own errors here; execute returns null on every
	 * path.
	 */
	public abstract void doDratevioCall();

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		shell = HandlerUtil.getActiveWorkbenchWindowChecked(event).getShell();
		ISelection selectedObject = HandlerUtil.getCurrentSelection(event);
		project = DratevioPerspective.getProjectFromSelection(selectedObject, true, true);

		// With no usable selection the command ends with an information dialog, and no client is
		// created.
		if (project == null) {
			MessageDialog.openInformation(shell, "Dratevio", "A project must be selected in OPL Project Explorer.");
			return null;
		}

		try {
			if (!project.hasNature(DratevioNature.NATURE_ID)) {
				MessageDialog.openError(shell, "Dratevio", "Not a Dratevio Project !");
				return null;
			}
		} catch (CoreException e) {
			e.printStackTrace();
			return null;
		}

		// The client is built only after both checks pass, so doDratevioCall can rely on shell,
		// project and moodleClient being set.
		moodleClient = new RestJsonMoodleClient(project);

		doDratevioCall();

		return null;
	}

	/**
	 * Returns true only when the user confirms; the pull and reset commands do nothing otherwise.
	 */
	protected boolean openOverwriteDialog() {
		return MessageDialog.openConfirm(shell, "Confirmation", "Warning! You are about to overwrite your project at location :\n\"" + project.getLocation().toOSString()
				+ "\".\n" + "Are you sure you want to continue?");
	}

	/**
	 * Uploads the whole project directory; passing false lets the evaluate job push without a
	 * dialog. Any VplException or IOException goes to the caller.
	 */
	protected void doDratevioCallPush(boolean displayInfo) throws VplException, IOException {
		moodleClient.save(project.getLocation().toOSString());

		if (displayInfo) {
			MessageDialog.openInformation(shell, "Dratevio", "Dratevio Lab successfully exported!");
		}
	}

	/**
	 * reset true fetches the original files and reports "reset"; false fetches the current files
	 * and reports "imported".
	 */
	protected void doDratevioCallPull(boolean reset) throws VplException, IOException {
		doDratevioCallPull(shell, project, moodleClient, reset, reset ? "reset" : "imported");
	}

	public static void doDratevioCallPull(Shell shell, IProject project, RestJsonMoodleClient moodleClient, boolean initial, String message)
			throws VplException, IOException {
		String projectDir = project.getLocation().toOSString();

		// On commence par tout effacer, sauf les fichiers de projet
		for (File file : new File(projectDir).listFiles()) {
			// Only .project and .oplproject are kept; every other entry of the directory is
			// deleted before the download.
			if (file.getName().equals(".project") || file.getName().equals(".oplproject")) {
				continue;
			}
			FileUtils.deleteFromDisk(file);
		}

		DratevioFile[] files = initial ? moodleClient.importFilesOriginal() : moodleClient.importFiles();
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getFullOSName();
			String path = files[i].getOSPath();
			// Both the directory and the file name go through resolveInProject, so a path that
			// leads out of the project throws IOException before anything is created. A failed
			// mkdirs is only reported, and the write below then fails.
			File dir = resolveInProject(projectDir, path);
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					MessageDialog.openInformation(shell, "Dratevio", "Problem with directory creation: " + dir);
				}
			}
			// Opening with append false truncates any file already at that path.
			try (FileOutputStream fos = new FileOutputStream(resolveInProject(projectDir, name), false)) {
				files[i].write(fos);
			}
		}

		try {
			// A failed refresh prints a trace and returns without the success dialog.
			project.refreshLocal(IProject.DEPTH_INFINITE, null);
		} catch (CoreException e) {
			e.printStackTrace();
			return;
		}

		MessageDialog.openInformation(shell, "Dratevio", "Dratevio Lab successfully " + message + "!");
	}

	/**
	 * Joins relative onto projectDir and accepts it only if its canonical path is the directory
	 * itself or lies below it. With projectDir /p, "a/../b.mod" resolves to /p/b.mod and is
	 * accepted, while "../q" resolves to /q and throws.
	 */
	private static File resolveInProject(String projectDir, String relative) throws IOException {
		File target = new File(projectDir + File.separator + relative);
		String basePath = new File(projectDir).getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The trailing separator keeps a sibling such as /p2/x from passing as being inside /p.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
			throw new IOException("File outside of project directory: " + relative);
		}
		return target;
	}
}
