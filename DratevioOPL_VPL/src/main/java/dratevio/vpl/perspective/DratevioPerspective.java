/*
 * Perspective factory that lays out the Dratevio workbench page around the editor area and
 * registers its wizard, perspective and view shortcuts. createInitialLayout places four view
 * folders, each sized by a ratio of the part it splits, then calls defineActions. The static
 * getProjectFromSelection is also used by the nature handler. It resolves an IProject from a
 * selection or, optionally, from the active editor, and returns null when none is found.
 */
package dratevio.vpl.perspective;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.PlatformUI;

/**
 * Defines the Dratevio perspective.
 */
public class DratevioPerspective implements IPerspectiveFactory {
	/**
	 * Prefix shared by the OPL IDE view, wizard and perspective IDs referenced below.
	 */
	private static final String OPL_UI_PREFIX = "ilog.odms.ide.ui";

	@Override
	public void createInitialLayout(IPageLayout factory) {
		// Top left: Project explorer > Debug
		IFolderLayout topLeft = factory.createFolder("topLeft",
				IPageLayout.LEFT, 0.2f, factory.getEditorArea());
		// The split ratio goes to the new left part, so this folder takes 20% of the editor area's
		// former width; views appear as tabs in the order added.
		topLeft.addView(OPL_UI_PREFIX + ".navigator.OplProjectExplorer");
		topLeft.addView("org.eclipse.debug.ui.DebugView");

		// Bottom left: Problems > Variables > Breakpoints
		IFolderLayout bottomLeft = factory.createFolder("bottomLeft",
				IPageLayout.BOTTOM, 0.6f, "topLeft");
		// This folder splits the top-left one with a ratio of 0.6, so the explorer folder keeps
		// the top 60% and this one the bottom 40%.
		bottomLeft.addView(OPL_UI_PREFIX + ".views.ProblemBrowserView");
		bottomLeft.addView("org.eclipse.debug.ui.VariableView");
		bottomLeft.addView("org.eclipse.debug.ui.BreakpointView");
		
		// Bottom: Problems tab
		IFolderLayout bottom = factory.createFolder("bottom",
				IPageLayout.BOTTOM, 0.7f, factory.getEditorArea());
		// The editor area keeps the top 70% of its height and this folder takes the bottom 30%.
		bottom.addView("org.eclipse.ui.views.ProblemView");
		bottom.addView(OPL_UI_PREFIX + ".views.ScriptLogView");
		bottom.addView(OPL_UI_PREFIX + ".views.SolutionsView");
		bottom.addView(OPL_UI_PREFIX + ".views.ConflictsView");
		bottom.addView(OPL_UI_PREFIX + ".views.RelaxationsView");
		bottom.addView(OPL_UI_PREFIX + ".views.EngineLogView");
		bottom.addView(OPL_UI_PREFIX + ".views.StatisticsView");
		bottom.addView(OPL_UI_PREFIX + ".views.ProfilerView");
		bottom.addView("dratevio.comment.customMarker");
		
		// Top right: Outline
		IFolderLayout topRight = factory.createFolder("topRight",
				IPageLayout.RIGHT, 0.77f, factory.getEditorArea());
		// The editor keeps the left 77% of its width, leaving this folder the right 23%.
		topRight.addView(IPageLayout.ID_OUTLINE);
		topRight.addView("dratevio.vpl.view.TestView");

		defineActions(factory);
	}

	private void defineActions(IPageLayout layout) {
		// Add "new wizards".
		layout.addNewWizardShortcut("dratevio.vpl.wizard.DratevioProjectWizard");
		layout.addNewWizardShortcut(OPL_UI_PREFIX + ".wizards.NewOplProjectWizard");
		layout.addNewWizardShortcut(OPL_UI_PREFIX + ".wizards.NewRunConfigWizard");
		layout.addNewWizardShortcut(OPL_UI_PREFIX + ".wizards.NewModelWizard");
		layout.addNewWizardShortcut(OPL_UI_PREFIX + ".wizards.NewDataWizard");
		layout.addNewWizardShortcut(OPL_UI_PREFIX + ".wizards.NewSettingsWizard");
		layout.addNewWizardShortcut("org.eclipse.ui.wizards.new.folder");//$NON-NLS-1$
		layout.addNewWizardShortcut("org.eclipse.ui.wizards.new.file");//$NON-NLS-1$
		layout.addNewWizardShortcut("org.eclipse.ui.editors.wizards.UntitledTextFileWizard");//$NON-NLS-1$

		// Add perspective shortcuts.
		layout.addPerspectiveShortcut("com.dratevioPers");
		layout.addPerspectiveShortcut(OPL_UI_PREFIX + ".perspective");

		// Add "show views".
		layout.addShowViewShortcut("dratevio.vpl.view.TestView");
		layout.addShowViewShortcut("dratevio.comment.customMarker");
	}

	public static IProject getProjectFromSelection(ISelection selection, boolean allowSubElements, boolean allowEditor) {
		if (selection == null) {
			return null;
		}

		// We support a structured selection of project, opl model, ...
		Object currentSelection = selection;
		// A structured selection is reduced to its first element, so extra selected items are
		// ignored and an empty selection gives null.
		if (currentSelection instanceof IStructuredSelection) {
			currentSelection = ((IStructuredSelection) currentSelection).getFirstElement();
			if (currentSelection == null) {
				return null;
			}
		} else if (allowEditor) { // Or we support getting the project of the current editor
			// Reached only for non-structured selections, such as text selections, when
			// allowEditor is set; the project then comes from the resource behind the editor
			// input.
			IEditorPart activeEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
			// With no active editor, control falls through and the selection object itself is
			// tested below.
			if (activeEditor != null) { // There is an editor
				IResource resource = activeEditor.getEditorInput().getAdapter(IResource.class);
				if (resource != null) {
					return resource.getProject();
				} else {
					return null;
				}
			}
		}

		if (allowSubElements) { // Get project from sub-package, file or OPL model
			if (currentSelection instanceof IAdaptable) {
				// Adaptables are mapped through their IResource to its project, so a selected file
				// or folder yields its enclosing project.
				return ((IAdaptable) currentSelection).getAdapter(IResource.class).getProject();
			} else if (currentSelection instanceof IResource) {
				return ((IResource) currentSelection).getProject();
			}
		}

		// Get project from eclipse project
		if (currentSelection instanceof IAdaptable) {
			// Without allowSubElements only an element adapting to IProject resolves, so a
			// selected file normally gives null here.
			return ((IAdaptable) currentSelection).getAdapter(IProject.class);
		} else if (currentSelection instanceof IProject) {
			return (IProject) currentSelection;
		} else {
			return null;
		}
	}
}
