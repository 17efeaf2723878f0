/*
 * Drives the plug-in's settings screens as a user would and checks the stored outcome. It covers
 * the preference page that holds the server URL choice and token, the new-project wizard and its
 * checks against the local VPL server, the command that enables or disables the Dratevio nature,
 * and the VPL ID property page. Dialogs open without blocking, and the tests change their widgets
 * directly, find them with TestSupport.find and press buttons through click. Message dialogs
 * raised along the way are answered from the queue that TestSupport polls. TestSupport restarts
 * the server and deletes every project around each test.
 */
package dratevio.vpl;

import static dratevio.vpl.TestSupport.answer;
import static dratevio.vpl.TestSupport.click;
import static dratevio.vpl.TestSupport.find;
import static dratevio.vpl.TestSupport.press;
import static dratevio.vpl.TestSupport.project;
import static dratevio.vpl.TestSupport.read;
import static dratevio.vpl.TestSupport.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import dratevio.vpl.properties.PropertyConstants;
import dratevio.vpl.view.TestView;
import dratevio.vpl.wizard.DratevioSettingsPage;
import dratevio.vpl.wsclient.RestJsonMoodleClient;

import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import javax.json.JsonObject;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Preferences, the new project wizard, enabling Dratevio, the VPL ID property page. */
public class SettingsTest {
	/**
	 * Serves as both the page to open and the only page shown in the dialog.
	 */
	private static final String PREFERENCE_PAGE = "dratevio.vpl.preferences.DratevioPreferencePage";

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.cleanUp();
	}

	@Test
	public void preferencePageStoresTheUrlChoiceAndToken() {
		// The null shell and data are passed to the JFace utility, which opens a dialog holding
		// only this page.
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, PREFERENCE_PAGE, new String[] { PREFERENCE_PAGE }, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		PreferencePage page = (PreferencePage) dialog.getSelectedPage();
		List<Button> radios = find(page.getControl(), Button.class);
		List<Text> texts = find(page.getControl(), Text.class);
		// The second radio is the custom URL choice, which the stored value "CUSTOM" confirms
		// after performOk.
		choose(radios, 1);
		type(texts.get(0), "ftp://127.0.0.1/server.php");
		// Only http and https are accepted, and the page stays invalid until the URL is fixed.
		assertEquals("Invalid URL : should be either http or https.", page.getMessage());
		assertFalse(page.isValid());
		type(texts.get(0), TestSupport.url);
		type(texts.get(1), "bob-token");
		assertTrue(page.isValid());
		assertTrue(page.performOk());
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		assertEquals("CUSTOM", store.getString("URLChoicePreference"));
		assertEquals(TestSupport.url, store.getString("URLPreference"));
		assertEquals("bob-token", store.getString("keyPreference"));
		choose(radios, 0);
		assertTrue(page.performOk());
		// Choosing the first radio stores the fixed default URL over the custom one.
		assertEquals("https://dratevio.org/webservice/rest/server.php", store.getString("URLPreference"));
		dialog.close();
	}

	/** Field editors check their text when a key is released. */
	private static void type(Text text, String typed) {
		text.setText(typed);
		// Setting the text alone does not make the editor recheck its value, hence the KeyUp
		// event.
		text.notifyListeners(SWT.KeyUp, new Event());
	}

	private static void choose(List<Button> radios, int index) {
		// setSelection fires no event, so every radio is set by hand to keep only one selected
		// before the chosen one is clicked.
		for (int i = 0; i < radios.size(); i++)
			radios.get(i).setSelection(i == index);
		click(radios.get(index));
	}

	private WizardDialog openWizard() throws Exception {
		INewWizard wizard = (INewWizard) PlatformUI.getWorkbench().getNewWizardRegistry()
				.findWizard("dratevio.vpl.wizard.DratevioProjectWizard").createWizard();
		wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		// Without blocking, open returns at once and the test keeps driving the wizard on the UI
		// thread.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	/** Fills the settings page, presses Next and returns the page then shown. */
	private static Object next(WizardDialog dialog, String vplId, String token) {
		// On the settings page the first text is the VPL ID and the second the token.
		List<Text> texts = find(dialog.getCurrentPage().getControl(), Text.class);
		texts.get(0).setText(vplId);
		texts.get(1).setText(token);
		click(button(dialog.getShell(), "Next >"));
		// If the settings are refused, the wizard stays on the settings page, which is what the
		// callers check for.
		return dialog.getCurrentPage();
	}

	private static Button button(Shell shell, String label) {
		// The labels are compared with "&" removed because SWT marks mnemonics with it in button
		// texts.
		return find(shell, Button.class).stream().filter(b -> b.getText().replace("&", "").equals(label)).findFirst().get();
	}

	@Test
	public void wizardCreatesTheLinkedProjectWithTheLabsFiles() throws Exception {
		WizardDialog dialog = openWizard();
		WizardNewProjectCreationPage namePage = (WizardNewProjectCreationPage) next(dialog, "101", TestSupport.TOKEN);
		// The suggested project name is the lab's name without its accents, while the view later
		// shows the accented name.
		assertEquals("Probleme du sac a dos", namePage.getProjectName());
		// The queued OK answers the success dialog that Finish raises.
		answer(press("OK"));
		click(button(dialog.getShell(), "Finish"));
		assertEquals("Dratevio Lab successfully created!", TestSupport.dialogs.get(0));
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject("Probleme du sac a dos");
		// The project gets both the Dratevio nature and the OPL nature, and is linked to VPL 101.
		assertTrue(p.hasNature(TestSupport.NATURE));
		assertTrue(p.hasNature("ilog.odms.ide.core.opl.project.nature"));
		assertEquals("101", p.getPersistentProperty(PropertyConstants.VPLID_PROPERTY));
		JsonObject info = new RestJsonMoodleClient(101, TestSupport.url, TestSupport.TOKEN).info();
		JsonObject[] files = info.getJsonArray("reqfiles").getValuesAs(JsonObject.class).toArray(new JsonObject[0]);
		// The created files must match the required files that info reports for the lab, the
		// binary one decoded from Base64.
		assertEquals(files[0].getString("data"), read(p, "knapsack.mod"));
		assertEquals(files[1].getString("data"), read(p, "data/items.dat"));
		assertArrayEquals(Base64.getDecoder().decode(files[2].getString("data")),
				Files.readAllBytes(p.getLocation().append("img/logo.png").toFile().toPath()));
		// Finishing also switches to the Dratevio perspective and opens the view on the new
		// project.
		assertEquals("com.dratevioPers", TestSupport.page().getPerspective().getId());
		TestView view = (TestView) TestSupport.page().findView("dratevio.vpl.view.TestView");
		assertEquals("Problème du sac à dos", TestSupport.<Label> field(view, "projectNameLabel").getText());
	}

	@Test
	public void wizardChecksTheSettingsAndTheLab() throws Exception {
		// With "Warm-up" and "Warm-up_3" already taken, the wizard proposes "Warm-up_4" below, not
		// "Warm-up_2".
		project("Warm-up", null);
		project("Warm-up_3", null);
		WizardDialog dialog = openWizard();
		DratevioSettingsPage settings = (DratevioSettingsPage) dialog.getCurrentPage();
		List<Text> texts = find(settings.getControl(), Text.class);
		// The token field starts with the token from the preferences.
		assertEquals(TestSupport.TOKEN, texts.get(1).getText());
		assertEquals("VPL ID must be specified", settings.getErrorMessage());
		// The letter O in place of a zero makes the ID not an integer.
		texts.get(0).setText("1O1");
		assertEquals("VPL ID must be an integer", settings.getErrorMessage());
		texts.get(0).setText("101");
		texts.get(1).setText("");
		assertEquals("Token must be specified", settings.getErrorMessage());
		assertFalse(settings.isPageComplete());
		// Each refused Next leaves the settings page current, with the server's reason as the
		// error message.
		assertEquals(settings, next(dialog, "101", "nobody-token"));
		assertEquals("Invalid token!", settings.getErrorMessage());
		assertEquals(settings, next(dialog, "999", TestSupport.TOKEN));
		assertEquals("Invalid VPL ID !", settings.getErrorMessage());
		assertEquals(settings, next(dialog, "103", TestSupport.TOKEN));
		assertEquals("No credentials for this VPL, call the platform administrator", settings.getErrorMessage());
		WizardNewProjectCreationPage namePage = (WizardNewProjectCreationPage) next(dialog, "102", TestSupport.TOKEN);
		assertEquals("Warm-up_4", namePage.getProjectName());
		Control references = namePage.getNextPage().getControl();
		click(button(dialog.getShell(), "< Back"));
		// Going back and pressing Next again keeps the same following page, whose control is
		// reused and not rebuilt.
		assertEquals(namePage, next(dialog, "102", TestSupport.TOKEN));
		assertSame(references, namePage.getNextPage().getControl());
		// The rejected token tried earlier has not replaced the stored one.
		assertEquals(TestSupport.TOKEN, Activator.getDefault().getPreferenceStore().getString("keyPreference"));
		dialog.close();
	}

	@Test
	public void toggleCommandAsksTheVplIdThenRemovesTheNature() throws Exception {
		IProject p = project("plain", null, "model.mod", "int x = 1;\n");
		// An array lets the answer lambda report the OK button's state back to the test.
		boolean[] okEnabled = new boolean[2];
		// The first queued answer cancels the VPL ID dialog on the first toggle, so the nature is
		// not added and no ID is stored.
		answer(press("Cancel"));
		answer(shell -> {
			Text id = find(shell, Text.class).get(0);
			Button ok = find(shell, Button.class).stream().filter(b -> b.getText().equals("OK")).findFirst().get();
			// OK stays disabled for an ID that is not all digits and becomes enabled for "101".
			id.setText("12a");
			okEnabled[0] = ok.isEnabled();
			id.setText("101");
			okEnabled[1] = ok.isEnabled();
			click(ok);
		});
		run("toggleNature", p);
		assertFalse(p.hasNature(TestSupport.NATURE));
		assertNull(p.getPersistentProperty(PropertyConstants.VPLID_PROPERTY));
		run("toggleNature", p);
		assertFalse(okEnabled[0]);
		assertTrue(okEnabled[1]);
		assertTrue(p.hasNature(TestSupport.NATURE));
		assertEquals("101", p.getPersistentProperty(PropertyConstants.VPLID_PROPERTY));
		// Removing the nature asks nothing, so only the two VPL ID dialogs were recorded.
		run("toggleNature", p);
		assertFalse(p.hasNature(TestSupport.NATURE));
		assertEquals(2, TestSupport.dialogs.size());
	}

	@Test
	public void propertyPageStoresTheVplIdThatCommandsUse() throws Exception {
		IProject p = project("linked", "101");
		PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(null, p, "dratevio.vpl.properties.DratevioPropertyPage", null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		PreferencePage page = (PreferencePage) dialog.getSelectedPage();
		Text id = find(page.getControl(), Text.class).get(0);
		assertEquals("101", id.getText());
		// A letter O makes the ID invalid, so the page cannot be accepted until it holds digits
		// only.
		id.setText("1o2");
		assertFalse(page.isValid());
		id.setText("102");
		assertTrue(page.isValid());
		assertTrue(page.performOk());
		dialog.close();
		assertEquals("102", p.getPersistentProperty(PropertyConstants.VPLID_PROPERTY));
		// One OK for the overwrite warning at index 0 and one for the success message at index 1.
		answer(press("OK"));
		answer(press("OK"));
		run("pull", p);
		assertEquals("Dratevio Lab successfully imported!", TestSupport.dialogs.get(1));
		// The pull used the new ID 102, so the warm-up lab's file now exists.
		assertTrue(p.getFile("warmup.mod").exists());
	}
}
