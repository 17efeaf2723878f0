/*
 * Exercises the plugin's workbench parts inside a running workbench and checks what a user would
 * see. Each test builds projects through TestSupport with an id or with null. The null projects
 * are controls that get no markers, no decoration and no warning. The tests then open editors or
 * views and compare markers, editor annotations, view rows, decorated image bytes, the recorded
 * dialog messages and the perspective layout. The server is started before each test, and every
 * editor is closed after it.
 */
package dratevio.vpl;

import static dratevio.vpl.TestSupport.dialogs;
import static dratevio.vpl.TestSupport.page;
import static dratevio.vpl.TestSupport.project;
import static dratevio.vpl.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import dratevio.vpl.marker.MarkerFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.SimpleMarkerAnnotation;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Comment markers, the comments view, the decorator, the file-count warning, the perspective. */
public class WorkbenchPartsTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
	}

	@After
	public void tearDown() throws Exception {
		// Editors are closed without saving, so a test's text edits never reach disk; closing also
		// drops the comment markers, as the first test asserts.
		page().closeAllEditors(false);
		TestSupport.cleanUp();
	}

	private static ITextEditor open(IFile file) throws Exception {
		// The default text editor is requested by id, so the cast to ITextEditor holds whatever
		// editor is bound to ".mod" files.
		return (ITextEditor) IDE.openEditor(page(), file, "org.eclipse.ui.DefaultTextEditor");
	}

	/** The file's comment markers as "line:message", by line. */
	private static List<String> markers(IFile file) {
		return MarkerFactory.findMarkers(file).stream().sorted((a, b) -> Integer.compare(a.getAttribute(IMarker.LINE_NUMBER, 0), b.getAttribute(IMarker.LINE_NUMBER, 0)))
				.map(m -> m.getAttribute(IMarker.LINE_NUMBER, 0) + ":" + m.getAttribute(IMarker.MESSAGE, "")).collect(Collectors.toList());
	}

	/** The markers that the editor's comment annotations stand for. */
	private static Set<IMarker> annotated(ITextEditor editor) {
		Set<IMarker> found = new HashSet<>();
		Iterator<Annotation> it = editor.getDocumentProvider().getAnnotationModel(editor.getEditorInput()).getAnnotationIterator();
		while (it.hasNext()) {
			Annotation a = it.next();
			// Only annotations of the plugin's comment type are kept; the cast relies on those
			// being SimpleMarkerAnnotation.
			if (a.getType().equals(MarkerFactory.ANNOTATION))
				found.add(((SimpleMarkerAnnotation) a).getMarker());
		}
		return found;
	}

	@Test
	public void commentsBecomeMarkersThatFollowTheText() throws Exception {
		IFile file = project("lab", "101", "model.mod", "int x = 1; /// check x\n\n///   second  \n").getFile("model.mod");
		IFile plain = project("plain", null, "model.mod", "/// none\n").getFile("model.mod");
		ITextEditor editor = open(file);
		open(plain);
		assertEquals(Arrays.asList("1:check x", "3:second"), markers(file));
		// Set equality shows that every marker has an annotation and that no annotation points at
		// a stale marker.
		assertEquals(new HashSet<>(MarkerFactory.findMarkers(file)), annotated(editor));
		assertTrue(markers(plain).isEmpty());
		IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
		document.replace(0, 0, "/// first\n");
		document.replace(document.getLineOffset(3), document.getLineLength(3), "");
		// Both remaining comments followed the edit, and the deleted comment's marker is gone.
		assertEquals(Arrays.asList("1:first", "2:check x"), markers(file));
		assertEquals(new HashSet<>(MarkerFactory.findMarkers(file)), annotated(editor));
		page().closeEditor(editor, false);
		assertTrue(markers(file).isEmpty());
	}

	@Test
	public void commentsViewListsTheMarkersByLine() throws Exception {
		IProject p = project("lab", "101", "a.mod", "\n\n/// third line\n", "b.mod", "/// first line\n");
		open(p.getFile("a.mod"));
		open(p.getFile("b.mod"));
		page().showView("dratevio.comment.customMarker");
		// The view's tree is picked out by its two columns with "Location" first, because the
		// shell can hold other trees.
		Tree tree = TestSupport.find(page().getWorkbenchWindow().getShell(), Tree.class).stream()
				.filter(t -> t.getColumnCount() == 2 && t.getColumn(0).getText().equals("Location")).findFirst().get();
		// The rows are polled because they may not be filled yet when showView returns.
		TestSupport.waitUntil(() -> tree.getItemCount() == 2);
		List<String> rows = new ArrayList<>();
		for (TreeItem item : tree.getItems())
			rows.add(item.getText(0) + " " + item.getText(1));
		assertEquals(Arrays.asList("b.mod:1 first line", "a.mod:3 third line"), rows);
	}

	@Test
	public void decoratorShowsTheIconWithTheWorstSeverity() throws Exception {
		ILabelDecorator decorator = PlatformUI.getWorkbench().getDecoratorManager().getLabelDecorator("dratevio.vpl.decorators.ProjectDecorator");
		Image base = PlatformUI.getWorkbench().getSharedImages().getImage(IDE.SharedImages.IMG_OBJ_PROJECT);
		IProject lab = project("lab", "101");
		assertSame(base, decorator.decorateImage(base, project("plain", null)));
		// The same project in the same state gives the same Image instance, not a new image on
		// each call.
		assertSame(decorator.decorateImage(base, lab), decorator.decorateImage(base, lab));
		// Raw pixel data is compared. Three pairwise different arrays show that no problem, a
		// warning and an error each give a different icon.
		byte[] plainIcon = decorator.decorateImage(base, lab).getImageData().data;
		IMarker problem = lab.createMarker(IMarker.PROBLEM);
		problem.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
		byte[] warningIcon = decorator.decorateImage(base, lab).getImageData().data;
		problem.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
		byte[] errorIcon = decorator.decorateImage(base, lab).getImageData().data;
		assertFalse(Arrays.equals(plainIcon, warningIcon));
		assertFalse(Arrays.equals(plainIcon, errorIcon));
		assertFalse(Arrays.equals(warningIcon, errorIcon));
	}

	@Test
	public void addingFilesPastMaxfilesWarns() throws Exception {
		IProject p = project("warmup", "102");
		write(p, "warmup.mod", "/// hello\n".getBytes());
		assertTrue(dialogs.isEmpty());
		write(p, "extra.mod", "\n".getBytes());
		IProject other = project("zz-other", null);
		// The workspace run batches both creations into one resource change, so the warning check
		// sees several added files, across two projects, at once.
		ResourcesPlugin.getWorkspace().run(monitor -> {
			p.getFile("second.mod").create(new ByteArrayInputStream(new byte[0]), true, null);
			other.getFile("a.mod").create(new ByteArrayInputStream(new byte[0]), true, null);
		}, null);
		// Exactly two messages are expected, with counts 4 and 5 against a limit of 3, and none
		// comes from zz-other, whose project has a null id.
		assertEquals(Arrays.asList("You are creating more files in your project than allowed by the VPL ! (4/3)",
				"You are creating more files in your project than allowed by the VPL ! (5/3)"), dialogs);
	}

	@Test
	public void perspectiveOpensWithItsViewsAndShortcuts() throws Exception {
		PlatformUI.getWorkbench().showPerspective("com.dratevioPers", page().getWorkbenchWindow());
		assertNotNull(page().findViewReference("ilog.odms.ide.ui.navigator.OplProjectExplorer"));
		assertNotNull(page().findViewReference("dratevio.vpl.view.TestView"));
		assertNotNull(page().findViewReference("dratevio.comment.customMarker"));
		assertTrue(Arrays.asList(page().getNewWizardShortcuts()).contains("dratevio.vpl.wizard.DratevioProjectWizard"));
		assertTrue(Arrays.asList(page().getShowViewShortcuts()).containsAll(Arrays.asList("dratevio.vpl.view.TestView", "dratevio.comment.customMarker")));
	}
}
