/*
 * Checks that the workbench has started with the plug-in's bundle active and every one of its
 * contributions registered. These cover the command handlers, views, perspective, wizard,
 * preference page, decorator and project nature.
 */
package dratevio.vpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.junit.Test;
import org.osgi.framework.Bundle;

/** The workbench starts with the plug-in active and every contribution registered. */
public class StartTest {
	@Test
	public void pluginIsActiveWithItsContributions() {
		IWorkbench workbench = PlatformUI.getWorkbench();
		assertEquals(Bundle.ACTIVE, Activator.getDefault().getBundle().getState());
		// isHandled is true only when a handler is active for the command, so each of the five
		// commands must be usable at startup.
		for (String command : new String[] { "push", "pull", "reset", "evaluate", "toggleNature" })
			assertTrue(command, workbench.getService(ICommandService.class).getCommand("dratevio.vpl.commands." + command).isHandled());
		assertNotNull(workbench.getViewRegistry().find("dratevio.vpl.view.TestView"));
		assertNotNull(workbench.getViewRegistry().find("dratevio.comment.customMarker"));
		assertNotNull(workbench.getPerspectiveRegistry().findPerspectiveWithId("com.dratevioPers"));
		assertNotNull(workbench.getNewWizardRegistry().findWizard("dratevio.vpl.wizard.DratevioProjectWizard"));
		assertNotNull(workbench.getPreferenceManager().find("dratevio.vpl.preferences.DratevioPreferencePage"));
		assertTrue(workbench.getDecoratorManager().getEnabled("dratevio.vpl.decorators.ProjectDecorator"));
		assertNotNull(ResourcesPlugin.getWorkspace().getNatureDescriptor(TestSupport.NATURE));
	}
}
