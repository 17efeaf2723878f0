/*
 * Runs the plug-in's Push, Pull, Reset and Evaluate commands through the workbench and checks the
 * dialogs they open, the files on disk and what the local VPL server then holds. TestSupport
 * restarts that server and clears the state before each test. Each test builds projects with
 * TestSupport.project and queues answers with answer before calling run. Queued answers are
 * consumed in order by the next dialogs that open, and any dialog left without one is closed.
 * serverFiles reads the server back through the plug-in's own client. The field helpers read
 * widget texts out of the private fields of the views.
 */
package dratevio.vpl;

import static dratevio.vpl.TestSupport.answer;
import static dratevio.vpl.TestSupport.dialogs;
import static dratevio.vpl.TestSupport.field;
import static dratevio.vpl.TestSupport.press;
import static dratevio.vpl.TestSupport.project;
import static dratevio.vpl.TestSupport.read;
import static dratevio.vpl.TestSupport.run;
import static dratevio.vpl.TestSupport.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dratevio.vpl.handlers.DratevioHandler;
import dratevio.vpl.handlers.PullProjectHandler;
import dratevio.vpl.properties.PropertyConstants;
import dratevio.vpl.view.ResultView;
import dratevio.vpl.view.TestView;
import dratevio.vpl.wsclient.DratevioFile;
import dratevio.vpl.wsclient.RestJsonMoodleClient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Push, Pull, Reset, Evaluate and the Dratevio view, against the VPL stand-in. */
public class CommandsTest {
	/**
	 * The push test expects these bytes to be sent under a .b64 name, so FileUtils must judge them
	 * binary; pull and reset must then write them back byte for byte.
	 */
	private static final byte[] LOGO = { (byte) 0x89, 'P', 'N', 'G', 0, 0, 7, '\n', (byte) 0xff };
	/**
	 * Holds non-ASCII letters, so the equality checks after push and pull also show that the text
	 * keeps its characters through encoding.
	 */
	private static final String MODEL = "/// sac à dos\nmaximize sum(i in items) value[i];\n";

	@Before
	public void setUp() throws Exception {
		// startServer first runs cleanUp, then points the URL and token preferences at a fresh
		// server and empties the recorded dialogs and queued answers, so no test sees another's
		// leftovers.
		TestSupport.startServer();
	}

	@After
	public void tearDown() throws Exception {
		// Deleting every project lets each test reuse names such as "plain" or "knapsack".
		TestSupport.cleanUp();
	}

	/**
	 * Asks the server about VPL 101 through the plug-in's client. "open" returns the last pushed
	 * files under "files"; any other value calls info and returns the lab's required files under
	 * "reqfiles". Callers index into the array, so its order is part of what they check.
	 */
	private static JsonObject[] serverFiles(String service) throws Exception {
		RestJsonMoodleClient client = new RestJsonMoodleClient(101, TestSupport.url, TestSupport.TOKEN);
		JsonObject answer = service.equals("open") ? client.open() : client.info();
		return answer.getJsonArray(service.equals("open") ? "files" : "reqfiles").getValuesAs(JsonObject.class)
				.toArray(new JsonObject[0]);
	}

	/**
	 * A project linked to VPL 101 with a note that is not required, the model and the data file;
	 * the logo is added with write because project takes file contents as strings.
	 */
	private static IProject knapsack() throws Exception {
		IProject p = project("knapsack", "101", "notes/todo.txt", "check the data\n", "knapsack.mod", MODEL,
				"data/items.dat", "capacity = 3;\n");
		write(p, "img/logo.png", LOGO);
		return p;
	}

	/**
	 * Reads straight from disk, because read decodes the file as UTF-8 text, which
	 * Files.readString refuses for malformed bytes.
	 */
	private static byte[] bytes(IProject p, String path) throws IOException {
		return Files.readAllBytes(p.getLocation().append(path).toFile().toPath());
	}

	/**
	 * The three required files come first, in the order the lab lists them, with the binary one
	 * renamed to .b64 and carried as Base64 plus a newline. The remaining files may arrive in
	 * either order. A length of 5 shows that .project is not sent.
	 */
	@Test
	public void pushSendsRequiredFilesFirstAndBinariesAsBase64() throws Exception {
		IProject p = knapsack();
		run("push", p);
		assertEquals(List.of("Dratevio Lab successfully exported!"), dialogs);
		JsonObject[] files = serverFiles("open");
		assertEquals("knapsack.mod", files[0].getString("name"));
		assertEquals(MODEL, files[0].getString("data"));
		assertEquals("data/items.dat", files[1].getString("name"));
		assertEquals("img/logo.png.b64", files[2].getString("name"));
		assertEquals(Base64.getEncoder().encodeToString(LOGO) + "\n", files[2].getString("data"));
		List<String> others = Arrays.asList(files[3].getString("name"), files[4].getString("name"));
		assertTrue(others.contains("notes/todo.txt"));
		assertTrue(others.contains(".settings/org.eclipse.core.resources.prefs"));
		assertEquals(5, files.length);
	}

	/**
	 * Each run adds its dialogs to the list in order: no selection, a project without the Dratevio
	 * nature, then a project of VPL 101 missing two required files. After those come the two runs
	 * of the crowded VPL 102 project, one before and one after the token is replaced.
	 */
	@Test
	public void pushReportsEachMistake() throws Exception {
		run("push", null);
		run("push", project("plain", null, "a.mod", "x\n"));
		run("push", project("partial", "101", "knapsack.mod", MODEL));
		IProject crowded = project("crowded", "102", "warmup.mod", "w\n", "a.mod", "a\n");
		run("push", crowded);
		// Commands read the token from the preference store each time they run, so this change
		// alone makes the server reject the next push.
		Activator.getDefault().getPreferenceStore().setValue("keyPreference", "nobody-token");
		run("push", crowded);
		assertEquals(Arrays.asList("A project must be selected in OPL Project Explorer.", "Not a Dratevio Project !",
				"Error : following requested file(s) were not found in project :\ndata/items.dat\nimg/logo.png\n",
				"You are creating more files in your project than allowed by the VPL ! (4/3)",
				"Error: Your project exceeds the number of requested files (4/3)",
				"Error during project export:\nInvalid token, please fix the token field in the DrateVio Preferences page."),
				dialogs);
	}

	@Test
	public void pullReplacesTheFilesByTheSavedOnesAfterConfirmation() throws Exception {
		IProject p = knapsack();
		run("push", p);
		// Both the edit and the deletion must be undone by a confirmed pull.
		write(p, "knapsack.mod", "local edit\n".getBytes());
		p.getFile("notes/todo.txt").delete(true, null);
		// The first pull's overwrite warning is cancelled, so the model keeps the local edit.
		answer(press("Cancel"));
		run("pull", p);
		assertEquals("local edit\n", read(p, "knapsack.mod"));
		answer(press("OK"));
		run("pull", p);
		// Index 0 is the push message, indexes 1 and 2 are the two warnings, and index 3 is the
		// result of the confirmed pull.
		assertTrue(dialogs.get(1).startsWith("Warning! You are about to overwrite your project at location :"));
		assertEquals("Dratevio Lab successfully imported!", dialogs.get(3));
		assertEquals(MODEL, read(p, "knapsack.mod"));
		assertEquals("check the data\n", read(p, "notes/todo.txt"));
		assertArrayEquals(LOGO, bytes(p, "img/logo.png"));
		// The pull replaces the lab's files but leaves the project description in place.
		assertTrue(p.getFile(".project").exists());
	}

	@Test
	public void pullRefusesANameLeadingOutsideTheProject() throws Exception {
		IProject p = project("target", "101");
		DratevioFile evil = new DratevioFile(Json.createObjectBuilder().add("name", "../evil.txt").add("data", "x").build());
		// Overriding importFiles feeds the pull a file name that climbs out of the project,
		// without going through the server.
		RestJsonMoodleClient client = new RestJsonMoodleClient(101, TestSupport.url, TestSupport.TOKEN) {
			@Override
			public DratevioFile[] importFiles() {
				return new DratevioFile[] { evil };
			}
		};
		try {
			// Calls the static pull step directly, so no selection or confirmation dialog is
			// involved; it must throw before anything is written.
			DratevioHandler.doDratevioCallPull(null, p, client, false, "imported");
			fail();
		} catch (IOException e) {
			assertEquals("File outside of project directory: ..", e.getMessage());
		}
		// The file would have landed next to the project directory if the name had been followed.
		assertFalse(new File(p.getLocation().toFile().getParentFile(), "evil.txt").exists());
	}

	@Test
	public void pullTellsWhenAFileCannotBeWritten() throws Exception {
		IProject p = knapsack();
		// A 304-character name exceeds the 255-character file name limit of common file systems,
		// so writing it fails.
		DratevioFile tooLong = new DratevioFile(Json.createObjectBuilder().add("name", "a".repeat(300) + ".mod").add("data", "x").build());
		answer(press("OK"));
		// The instance initializer of this anonymous subclass sets the handler's fields that the
		// command would otherwise fill from the selection and preferences, then calls
		// doDratevioCall directly.
		new PullProjectHandler() {
			{
				shell = TestSupport.page().getWorkbenchWindow().getShell();
				project = p;
				moodleClient = new RestJsonMoodleClient(101, TestSupport.url, TestSupport.TOKEN) {
					@Override
					public DratevioFile[] importFiles() {
						return new DratevioFile[] { tooLong };
					}
				};
			}
		}.doDratevioCall();
		// Exactly two dialogs are expected: the overwrite warning answered OK, then the error,
		// with no success message after it.
		assertEquals(2, dialogs.size());
		assertTrue(dialogs.get(1).startsWith("Error during project import:\n"));
	}

	@Test
	public void pullDeletesLinksButNotWhatTheyPointTo() throws Exception {
		IProject p = knapsack();
		run("push", p);
		Path shared = Files.createTempDirectory("shared");
		Files.write(shared.resolve("table.dat"), "x".getBytes());
		// The link inside the project points at a directory outside it, which the pull must not
		// empty.
		Files.createSymbolicLink(p.getLocation().append("shared").toFile().toPath(), shared);
		answer(press("OK"));
		run("pull", p);
		// Push message at 0, warning at 1, import result at 2.
		assertEquals("Dratevio Lab successfully imported!", dialogs.get(2));
		assertTrue(Files.exists(shared.resolve("table.dat")));
		// NOFOLLOW_LINKS checks the link itself, so this passes only once the link is gone and not
		// merely broken.
		assertFalse(Files.exists(p.getLocation().append("shared").toFile().toPath(), LinkOption.NOFOLLOW_LINKS));
	}

	@Test
	public void resetRestoresTheLabsOriginalFiles() throws Exception {
		IProject p = knapsack();
		run("push", p);
		answer(press("OK"));
		// Reset replaces the project with the lab's starting files from info, not with the last
		// push.
		run("reset", p);
		assertEquals("Dratevio Lab successfully reset!", dialogs.get(2));
		JsonObject[] original = serverFiles("info");
		assertEquals(original[0].getString("data"), read(p, "knapsack.mod"));
		assertArrayEquals(Base64.getDecoder().decode(original[2].getString("data")), bytes(p, "img/logo.png"));
		// The note was never a required file, so reset removes it.
		assertFalse(p.getFile("notes/todo.txt").exists());
	}

	private static ResultView result() throws Exception {
		// findView gives null when the view is not open; callers use this after an evaluate or
		// after showing the view.
		return field(TestSupport.page().findView("dratevio.vpl.view.TestView"), "resultView");
	}

	private static String text(Object owner, String name) throws Exception {
		Object widget = field(owner, name);
		// Handles only Label and StyledText; any other widget type makes the cast throw.
		return widget instanceof Label ? ((Label) widget).getText() : ((StyledText) widget).getText();
	}

	@Test
	public void evaluateShowsTheGradeAndEachTest() throws Exception {
		run("evaluate", knapsack());
		ResultView result = result();
		// With the server's evaluation of this lab, one of the two tests fails, so the grade is
		// 5.00 out of 10 and the header turns red.
		assertEquals("Proposed grade: 5.00 / 10", text(result, "gradeText"));
		assertTrue(text(result, "testsResults").contains("-Test objective\n-Test capacity constraint\nIncorrect"));
		assertEquals("2 Tests", text(result, "testsLabel"));
		assertEquals("Errors : 0", text(result, "errorsLabel"));
		assertEquals("Failures : 1", text(result, "failuresLabel"));
		assertEquals(field(result, "redHeaderColor"), TestSupport.<Label> field(result, "colorRectangle").getBackground());
	}

	@Test
	public void evaluateOffersRetryWithoutEvaluationAndClearsOnError() throws Exception {
		IProject warmup = project("warmup", "102", "warmup.mod", "/// hello\n");
		// Cancel answers the busy-server question, so no slower retry is made and the view shows
		// the error text.
		answer(press("Cancel"));
		run("evaluate", warmup);
		assertEquals("Failed to retrieve evaluation result (server seems busy). Retry with greater delay?", dialogs.get(0));
		assertEquals("Error - You get nothing in the file of test.", text(result(), "gradeText"));
		Activator.getDefault().getPreferenceStore().setValue("keyPreference", "nobody-token");
		// A rejected token brings an error dialog at index 1 and resets the grade text to its
		// initial state.
		run("evaluate", warmup);
		assertEquals("Error during project evaluation:\nInvalid token, please fix the token field in the DrateVio Preferences page.",
				dialogs.get(1));
		assertEquals("Not yet evaluated...", text(result(), "gradeText"));
	}

	@Test
	public void viewFollowsTheSelectedProject() throws Exception {
		IProject lab = project("lab", "101");
		IProject plain = project("plain", null);
		TestView view = (TestView) TestSupport.page().showView("dratevio.vpl.view.TestView");
		TestSupport.select(lab);
		// The label shows the lab's name from the server, accents included, not the project name
		// "lab".
		assertEquals("Problème du sac à dos", text(view, "projectNameLabel"));
		lab.setPersistentProperty(PropertyConstants.VPLID_PROPERTY, "102");
		// Clicking the reset-description link makes the view load the lab again under the VPL ID
		// just stored.
		TestSupport.click(TestSupport.<Link> field(view, "resetDescrButton"));
		assertEquals("Warm-up", text(view, "projectNameLabel"));
		TestSupport.select(plain);
		// A project without the nature empties the name and replaces the grade text.
		assertEquals("", text(view, "projectNameLabel"));
		assertEquals("Not a Dratevio project", text(result(), "gradeText"));
	}
}
