/*
 * Command handler that toggles the Dratevio nature on the project behind the current selection. It
 * reads the active window and selection from the event. It resolves a project only from a selected
 * project or an element adapting to one, since sub-elements and the active editor are both
 * refused. It then hands the project to the nature's toggle and reports a failure in an error
 * dialog.
 */
package dratevio.vpl.nature;

import dratevio.vpl.perspective.DratevioPerspective;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Adds or removes the Dratevio nature of the selected project. 
 */

public class AddRemoveDratevioNatureHandler extends AbstractHandler {


    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
        ISelection selection = HandlerUtil.getCurrentSelection(event);
        // Check selection
        IProject project = DratevioPerspective.getProjectFromSelection(selection, false, false);
        if (project != null) {
            // Toggle nature
            try {
                DratevioNature.toggleNature(project, null, window);
            } catch (CoreException e) {
                MessageDialog.openError(window.getShell(), "Dratevio", "Failed to toggle nature");
            }
        }
        // Handlers have no result to return, so null is returned whether or not a project was
        // found.
        return null;
    }
    
}
