package dratevio.vpl.wizard;

import dratevio.vpl.Activator;
import dratevio.vpl.exception.MoodleWebServiceException;
import dratevio.vpl.exception.VplException;
import dratevio.vpl.handlers.DratevioHandler;
import dratevio.vpl.nature.DratevioNature;
import dratevio.vpl.properties.PropertyConstants;
import dratevio.vpl.view.TestView;
import dratevio.vpl.wsclient.RestJsonMoodleClient;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.text.Normalizer;

import javax.json.JsonObject;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;

/**
 * Wizard creating a new project linked to a VPL of the Dratevio platform.
 */

public class DratevioProjectWizard extends BasicNewProjectResourceWizard {

	/**
	 * Values held between getNextPage and performFinish. moodleClient is built when the settings
	 * page is left, and reused later for the pull and the intro.
	 */
	private DratevioSettingsPage settingsPage;
	private JsonObject jObj;
	private IWorkbenchWindow window;
	private RestJsonMoodleClient moodleClient;
	private String vplId;
	private String token;
	private IProject project;
	private Composite parent;

	/**
	 * The settings page is added before the pages of the parent class, so it is shown first.
	 */
	public void addPages() {
		settingsPage = new DratevioSettingsPage();
		addPage(settingsPage);

		super.addPages();
	}

	@Override
	public void createPageControls(Composite p) {

		// Only keeps the parent. Page controls are not built here, so getNextPage uses this parent
		// to build the page after the project page.
		this.parent = p;
	}

	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		// Computed up front. np is the project creation page that follows the settings page.
		IWizardPage np = super.getNextPage(page);

		// Leaving the settings page checks the VPL and proposes a project name. Returning page
		// instead of np keeps the user on the settings page with the message shown.
		if ("DratevioSettingsPage".equals(page.getName())) {

			/*
			 * INITIALISATION DES CHAMPS SAISIS PAR L'UTILISATEUR
			 */
			vplId = ((DratevioSettingsPage) page).getVplId();
			token = ((DratevioSettingsPage) page).getToken();

			/*
			 * ENREGISTREMENT EN SETTING DU TOKEN
			 */
			settingsPage.setStoreValue(token);

			/*
			 * On s'assure d'abord que l'utilisateur à accès à internet
			 */

			if (!netIsAvailable()) {
				settingsPage.updateStatus("Don't have connection of internet !");
				return page;
			}

			/*
			 * Initialisation du client avec le VPLID donné Par l'utilisateur
			 */

			IPreferenceStore store = Activator.getDefault().getPreferenceStore();
			String url = store.getString("URLPreference");

			// The settings page only completes with a non-empty, all-digit VPL ID.
			moodleClient = new RestJsonMoodleClient(Integer.parseInt(vplId), url, token);

			try {
				jObj = moodleClient.info();
			} catch (MoodleWebServiceException e) {
				// Known Moodle error codes get a specific message. Any other code shows the
				// exception message.
				String errorCode = e.getErrorcode();

				if (errorCode.equals("nopermissions")) {
					settingsPage.updateStatus(
							"No credentials for this VPL, call the platform administrator");
				} else if (errorCode.equals("invalidcoursemodule")) {
					settingsPage.updateStatus("Invalid VPL ID !");
				} else if (errorCode.equals("invalidtoken")) {
					settingsPage.updateStatus("Invalid token!");
				} else {
					settingsPage.updateStatus("Error : " + e.getMessage());
				}
				return page;
			} catch (VplException e) {
				settingsPage.updateStatus("Problem with the connection to the DrateVio platform");
				return page;
			}

			String dratevioProjectName = jObj.getString("name", "");

			// NFKD splits accented letters into a base letter plus combining marks, which the
			// filter then drops. Runs of spaces are collapsed. Example: "Tri : été  2" becomes
			// "Tri ete 2".
			String projName = Normalizer.normalize(dratevioProjectName, Normalizer.Form.NFKD).
										replaceAll("[^a-zA-Z0-9 _'-]", "").
										replaceAll(" +", " ").
										trim();
			
			// Recherche des projets existants portant déjà ce nom, pour choisir un suffixe de version libre.

			IProject[] existingProjects = ResourcesPlugin.getWorkspace().getRoot().getProjects(IContainer.INCLUDE_HIDDEN);

			// Versions: a plain name counts as 1, and "name_N" counts as N. Example: with "Foo"
			// and "Foo_3" present the proposal is "Foo_4". With only "Foo" it is "Foo_2". "FooBar"
			// and "Foo_x" are ignored.
			int maxExistingVersion = -1;
			for(IProject existingProject : existingProjects) {
				if(existingProject.getName().startsWith(projName)) { // Le préfixe correspond
					if(existingProject.getName().equals(projName)) { // Le nom est exactement le même, version 1
						maxExistingVersion = Math.max(maxExistingVersion, 1);
					} else {
						// Not equal but starting with projName, so version is never empty and
						// charAt(0) cannot fail.
						String version = existingProject.getName().substring(projName.length());
						if(version.charAt(0) == '_') { // Le préfixe correspond qui est suivi par un underscore
							try {
								maxExistingVersion = Math.max(maxExistingVersion, Integer.parseInt(version.substring(1)));
							} catch(NumberFormatException nfe) {
								// Rien à faire
							}
						}
					}
				}
				
			}
			// -1 means no match, so the cleaned name is proposed unchanged.
			if(maxExistingVersion != -1) {
				projName += "_" + (maxExistingVersion+1);
			}
				
			
			((WizardNewProjectCreationPage) np).setInitialProjectName(projName);

			// Builds the control of the page after the project page once, because
			// createPageControls does not.
			if (np.getNextPage() != null && np.getNextPage().getControl() == null)
				np.getNextPage().createControl(parent);

			return np;
		}

		return np;
	}
	@Override
	public boolean performFinish() {

		/*
		 * On demande à la classe mère d'exécuter la fonction performFinish afin de créer le projet
		 */

		if (!super.performFinish()) {
			// The project must exist before natures, properties and files can be attached to it.
			return false;
		}
		window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

		/*
		 * Récupération du projet créé par l'utilisateur
		 */

		project = super.getNewProject();

		/*
		 * On ajoute la nature Dratevio au projet créé
		 */
		try {
			if (!project.hasNature(DratevioNature.NATURE_ID))
				DratevioNature.addNature(project, DratevioNature.NATURE_ID);

			// The VPL ID is kept on the project so RestJsonMoodleClient(IProject) can rebuild the
			// client later.
			project.setPersistentProperty(PropertyConstants.VPLID_PROPERTY, settingsPage.getVplId());

			String OPLProjectNatureID = "ilog.odms.ide.core.opl.project.nature";
			if (!project.hasNature(OPLProjectNatureID))
				DratevioNature.addNature(project, OPLProjectNatureID);

			/*
			 * Rappatriement des fichiers du projet présent dans la plate-forme Dratevio
			 */

			DratevioHandler.doDratevioCallPull(window.getShell(), project, moodleClient,
					settingsPage.getInitialCheckBox(), "created");
		} catch (CoreException | VplException | IOException e) {
			// The project created by the parent class is still there when this returns false.
			e.printStackTrace();
			return false;
		}

		/*
		 * La project a été créé, on veut maintenant afficher l'intro precisée dans
		 * Caisine platforme
		 */
		openPerspective("com.dratevioPers");
		// Runs after the perspective is opened, since it looks up the view in the active page.
		showIntro();

		return true;// Tout s'est bien passé !
	}

	/**
	 * Fonction permettant de savoir si Internet est connecté
	 * 
	 * @return true si Internet est connecté, false sinon.
	 */

	private boolean netIsAvailable() {
		// Connectivity is judged by a full GET of a public page. Any IOException, including a
		// timeout, counts as offline.
		try {
			final URL url = new URL("http://www.google.com");
			final URLConnection conn = url.openConnection();
			conn.connect();
			conn.getInputStream().close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Fonction permettant de montrer la vue contenant l'intro
	 */

	/*
	 * Recherche et affichage des informations de la vue TestView
	 */

	private void showIntro() {
		TestView view = null;
		try {
			// On failure the method returns, so view is never dereferenced as null.
			view = (TestView) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
					
					.getActivePage().showView("dratevio.vpl.view.TestView");
		} catch (PartInitException e) {
			e.printStackTrace();
			return;
		}

		view.showOngletDescr();
		view.clearResult();
		view.recoverAndDisplayIntro(moodleClient);

	}

	/**
	 * A missing perspective is reported in a dialog and does not fail the wizard.
	 */
	private void openPerspective(String perspectiveID) {
		try {
			PlatformUI.getWorkbench().showPerspective(perspectiveID, window);
		} catch (WorkbenchException e) {
			System.out.println("ERROR! Unable to open Perspective");
			MessageDialog.openError(window.getShell(), "Error Opening Perspective",
					"Could not open Perspective with ID: " + perspectiveID);
		}
	}
}
