/*
 * A wizard page that collects a VPL ID and a token in two text fields, plus an "Initial Project"
 * checkbox. Every edit of either field runs dialogChanged, which validates both values and passes
 * the outcome to updateStatus; that method sets the error message and the page-complete flag, and
 * canFlipToNextPage follows that flag. The token field is filled from the "keyPreference"
 * preference, and setStoreValue writes it back, which relies on createControl having already set
 * store.
 */
package dratevio.vpl.wizard;

import dratevio.vpl.Activator;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DratevioSettingsPage extends WizardPage {
	private Text vplId;
	private Text token;
	private Button initialCheckbox;

	private IPreferenceStore store;

	/**
	 * Constructor for DratevioSettingsPage.
	 */
	public DratevioSettingsPage() {
		// This name is what DratevioProjectWizard.getNextPage compares against to recognise the
		// page.
		super("DratevioSettingsPage");
		setTitle("Settings");
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.verticalSpacing = 10;
		layout.horizontalSpacing=5;
		container.setLayout(layout);

		Label vplIdLabel = new Label(container, SWT.NULL);
		vplIdLabel.setText("&VPL ID : ");

		vplId = new Text(container, SWT.BORDER | SWT.SINGLE);
		GridData vplIdGridData = new GridData();
		vplIdGridData.horizontalAlignment = GridData.FILL;
		vplIdGridData.grabExcessHorizontalSpace = true;
		vplId.setLayoutData(vplIdGridData);
		vplId.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});
		vplId.setFocus();

		Label tokenLabel = new Label(container, SWT.NULL);
		tokenLabel.setText("&token : ");

		token = new Text(container, SWT.BORDER | SWT.SINGLE);
		GridData tokenGridData = new GridData();
		tokenGridData.horizontalAlignment = GridData.FILL;
		tokenGridData.grabExcessHorizontalSpace = true;
		token.setLayoutData(tokenGridData);
		token.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});

		/*
		 * INITIALISATION DU CHAMPS DE SAISIE POUR LE TOKEN
		 */

		store = Activator.getDefault().getPreferenceStore();
		String securityKey = store.getString("keyPreference");

		// When a key is stored, it is shown and the field is disabled so it cannot be edited here;
		// an empty preference leaves the field editable and blank.
		if (!securityKey.isEmpty()) {
			// This setText fires the modify listener added above, so dialogChanged already runs
			// here and reports the missing VPL ID.
			token.setText(securityKey);
			token.setEnabled(false);
		}

		/* INITIALISER LA CHECKBOX */
	    initialCheckbox = new Button(container, SWT.CHECK);
	    initialCheckbox.setText(" Initial Project");
	    // The checkbox starts selected.
	    initialCheckbox.setSelection(true);
	    GridData gridDataCB = new GridData();
	    gridDataCB.horizontalSpan = 2;
	    initialCheckbox.setLayoutData(gridDataCB);
 
		// Required to avoid an error in the system
		setControl(container);
		// Whatever the listener reported, the page starts incomplete, so Next stays disabled until
		// a later edit passes every check in dialogChanged.
		setPageComplete(false);

	}

	/**
	 * Ensures that both text fields are set.
	 */

	private void dialogChanged() {
		String vplId = getVplId();
		String token = getToken();

		// The checks run in order and only the first failure is reported; for example, ID "12a"
		// with an empty token shows only "VPL ID must be an integer".
		if (vplId.length() == 0) {
			updateStatus("VPL ID must be specified");
			return;
		}

		// Only ASCII digits pass; the empty case was already rejected above.
		if (!vplId.matches("[0-9]*")) {
			updateStatus("VPL ID must be an integer");
			return;
		}

		if (token.length() == 0) {
			updateStatus("Token must be specified");
			return;
		}

		updateStatus(null);
	}

	/**
	 * A null message means valid: it clears the error and marks the page complete, while any text
	 * marks it incomplete. The method is package-visible and is also used to report server errors
	 * on this page.
	 */
	void updateStatus(String message) {
		setErrorMessage(message);
		setPageComplete(message == null);
	}

	/**
	 * The getters read the widgets directly, so they work only after createControl has built them.
	 */
	public String getVplId() {
		return vplId.getText();
	}

	public String getToken() {
		return token.getText();
	}

	public boolean getInitialCheckBox() {
		return initialCheckbox.getSelection();
	}

	@Override
	public boolean canFlipToNextPage() {
		return isPageComplete();
	}

	/**
	 * Uses the store obtained in createControl, so it must not be called before the page's control
	 * exists.
	 */
	public void setStoreValue(String token) {
		store.setValue("keyPreference", token);
	}

}
