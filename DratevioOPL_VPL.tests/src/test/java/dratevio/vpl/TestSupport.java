package dratevio.vpl;

import static org.junit.Assert.fail;

import dratevio.vpl.nature.DratevioNature;
import dratevio.vpl.nature.gui.VPLIDDialog;
import dratevio.vpl.properties.PropertyConstants;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.ISetSelectionTarget;

import vpl.standin.VplServer;

/**
 * Test helpers: a fresh VPL stand-in on a free port for each test, projects, commands run on the
 * Project Explorer's selection, and the plug-in's dialogs answered from the test side.
 */
public final class TestSupport {
	public static final String TOKEN = "alice-token";
	public static final String NATURE = "DratevioOPL_VPL.dratevioNature";
	/** The texts of the plug-in's dialogs, in the order they opened. */
	public static final List<String> dialogs = new ArrayList<>();
	private static final Deque<Consumer<Shell>> answers = new ArrayDeque<>();
	private static final Set<Shell> seen = new HashSet<>();
	private static boolean polling;
	private static VplServer server;
	public static String url;

	/** Starts a new stand-in and points the preferences (URL, token) and the HTTP proxy at it. */
	public static void startServer() throws Exception {
		cleanUp();
		server = new VplServer(VplServer.class.getResourceAsStream("/data/labs.json"));
		int port = server.start(0);
		url = "http://127.0.0.1:" + port + "/webservice/rest/server.php";
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		Activator.getDefault().getPreferenceStore().setValue("URLPreference", url);
		Activator.getDefault().getPreferenceStore().setValue("keyPreference", TOKEN);
		dialogs.clear();
		answers.clear();
		if (!polling) {
			polling = true;
			poll();
		}
	}

	/** Stops the stand-in and deletes every project. */
	public static void cleanUp() throws Exception {
		if (server != null)
			server.stop();
		server = null;
		for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects())
			p.delete(true, true, null);
	}

	/** A project holding the files (path, text pairs), linked to the lab when vplId is not null. */
	public static IProject project(String name, String vplId, String... files) throws Exception {
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		ResourcesPlugin.getWorkspace().run(monitor -> {
			p.create(null);
			p.open(null);
		}, null);
		if (vplId != null) {
			DratevioNature.addNature(p, NATURE);
			p.setPersistentProperty(PropertyConstants.VPLID_PROPERTY, vplId);
		}
		for (int i = 0; i < files.length; i += 2)
			write(p, files[i], files[i + 1].getBytes(StandardCharsets.UTF_8));
		return p;
	}

	public static void write(IProject p, String path, byte[] data) throws Exception {
		Path file = p.getLocation().toFile().toPath().resolve(path);
		Files.createDirectories(file.getParent());
		Files.write(file, data);
		p.refreshLocal(IResource.DEPTH_INFINITE, null);
	}

	public static String read(IProject p, String path) throws Exception {
		return Files.readString(p.getLocation().toFile().toPath().resolve(path));
	}

	/** The next dialog of the plug-in gets this answer; one without an answer is closed. */
	public static void answer(Consumer<Shell> answer) {
		answers.add(answer);
	}

	public static Consumer<Shell> press(String label) {
		return shell -> click(find(shell, Button.class).stream()
				.filter(b -> b.getText().replace("&", "").equals(label)).findFirst().get());
	}

	/** Types the text in the dialog's first text field, then presses the button. */
	public static Consumer<Shell> type(String text, String label) {
		return shell -> {
			find(shell, Text.class).get(0).setText(text);
			press(label).accept(shell);
		};
	}

	public static void click(Control control) {
		control.notifyListeners(SWT.Selection, new Event());
	}

	private static void poll() {
		Display display = PlatformUI.getWorkbench().getDisplay();
		display.timerExec(100, () -> {
			for (Shell shell : display.getShells())
				if (shell.isVisible() && (shell.getData() instanceof MessageDialog
						|| shell.getData() instanceof VPLIDDialog) && seen.add(shell)) {
					dialogs.add(String.join("\n", find(shell, Label.class).stream().map(Label::getText)
							.filter(t -> !t.isEmpty()).toArray(String[]::new)));
					Consumer<Shell> answer = answers.poll();
					if (answer != null)
						answer.accept(shell);
					else
						shell.close();
				}
			poll();
		});
	}

	public static <T> List<T> find(Control control, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(control))
			found.add(type.cast(control));
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				found.addAll(find(child, type));
		return found;
	}

	/** Selects the element (nothing when null) in Project Explorer. */
	public static void select(Object selected) throws Exception {
		IWorkbenchPage page = page();
		IViewPart explorer = page.showView(IPageLayout.ID_PROJECT_EXPLORER);
		page.activate(explorer);
		StructuredSelection selection = selected == null ? StructuredSelection.EMPTY : new StructuredSelection(selected);
		waitUntil(() -> {
			((ISetSelectionTarget) explorer).selectReveal(selection);
			return selection.equals(explorer.getSite().getSelectionProvider().getSelection());
		});
	}

	/** Runs the Dratevio command on the element selected in Project Explorer, until its jobs end. */
	public static void run(String command, Object selected) throws Exception {
		select(selected);
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("dratevio.vpl.commands." + command, null);
		waitUntil(() -> Arrays.stream(Job.getJobManager().find(null)).noneMatch(j -> j.getName().startsWith("Evaluation")));
	}

	public static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			if (!display.readAndDispatch())
				Thread.sleep(10);
		}
	}

	/** A private field of the plug-in's object, to read what a view shows. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}
}
