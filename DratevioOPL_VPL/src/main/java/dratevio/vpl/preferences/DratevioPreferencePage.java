package dratevio.vpl.preferences;

import dratevio.vpl.Activator;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class represents a preference page that is contributed to the Preferences dialog.
 * By subclassing FieldEditorPreferencePage, we can use the field support built into JFace
 * that allows us to create a page that is small and knows how to save, restore and apply
 * itself.
 * <p>
 * This page contains fields for choosing a URL for the WebService and entering an
 * authentication token
 */

public class DratevioPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	
	private RadioGroupFieldEditor urlChoiceField;
	private StringFieldEditor customUrlField;
	private StringFieldEditor tokenField;
	
	/**
	 * Creates a DratevioPreferencePage
	 */
	public DratevioPreferencePage() {
		super(FLAT);
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
	}
	
			
	@Override
	public void createFieldEditors() {
		Composite parent = this.getFieldEditorParent();

		Group urlGroup = new Group(parent, SWT.FILL);
		urlGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		urlGroup.setText("VPL Webservice URL:");
		
		// Stores only the choice under "URLChoicePreference". The URL actually used is written to
		// "URLPreference" in doStore below.
		this.urlChoiceField = new RadioGroupFieldEditor("URLChoicePreference", "", 1,
				new String[][] { { "&Dratevio", PreferenceConstants.P_URL_VALUES.DRATEVIO.toString() },
								 { "Custo&m:", PreferenceConstants.P_URL_VALUES.CUSTOM.toString() } }, urlGroup) {
			@Override
			protected void fireValueChanged(String property, Object oldValue, Object newValue) {
				super.fireValueChanged(property, oldValue, newValue);
				if (PreferenceConstants.P_URL_VALUES.CUSTOM.toString().equals(newValue)) { // custom url is selected
					customUrlField.setEnabled(true, urlGroup);
					customUrlField.setFocus();
					// Selecting Custom fires no change on the text field, so the existing custom
					// text is rechecked here.
					checkUrl(customUrlField.getTextControl(urlGroup).getText()); // update the state and warnings if needed
				} else { // dratevio url is selected
					customUrlField.setEnabled(false, urlGroup);
					// Going back to Dratevio clears any URL error so the page can be saved again.
					updateStatus(null); // remove warnings
				}
			}
			
			@Override
			protected void doStore() {
				super.doStore();
				// Update the selected url choice
				Control[] radioButtons = getRadioBoxControl(urlGroup).getChildren();
				for (int i = 0; i < radioButtons.length; i++) {
					Button b = (Button) radioButtons[i];
					if (!b.getSelection()) {
						continue;
					}
					
					String url;
					if (PreferenceConstants.P_URL_VALUES.DRATEVIO.toString().equals(b.getData())) {
						url = "https://dratevio.org/webservice/rest/server.php";
					} else { // Custom
						// getStringValue reads the text widget, so the URL is taken as typed even
						// though customUrlField is stored after this field.
						url = customUrlField.getStringValue();
					}
					getPreferenceStore().setValue("URLPreference", url);
					break;
				}
			}
		};

		GridLayout radioButtonsLayout = new GridLayout();
		radioButtonsLayout.marginTop = 3;
		
		this.urlChoiceField.getRadioBoxControl(urlGroup).setLayout(radioButtonsLayout);
		// Show the dratevio url on hover; this is done by accessing the radio buttons group and changing its first (dratevio) button tooltip
		this.urlChoiceField.getRadioBoxControl(urlGroup).getChildren()[0].setToolTipText("https://dratevio.org/webservice/rest/server.php");
		
		addField(this.urlChoiceField);
		
		this.customUrlField = new StringFieldEditor("CustomURLPreference", "", urlGroup) {
			@Override
			protected void fireValueChanged(String property, Object oldValue, Object newValue) {
				super.fireValueChanged(property, oldValue, newValue);
				checkUrl((String) newValue);
			}
		};
		// Starts enabled only when the stored choice is Custom.
		this.customUrlField.setEnabled(getPreferenceStore().getString("URLChoicePreference").equals(
				PreferenceConstants.P_URL_VALUES.CUSTOM.toString()), urlGroup);
		addField(this.customUrlField);

		this.tokenField = new StringFieldEditor("keyPreference", "User Security &Key (Token):", parent);
		addField(this.tokenField);
	}
	
	
	private void checkUrl(String url) {
		boolean isValidUrl = url.startsWith("http://") || url.startsWith("https://");
		updateStatus(isValidUrl ? null : "Invalid URL : should be either http or https.");
	}
	
	
	private void updateStatus(String message) {
		this.setMessage(message, IMessageProvider.ERROR);
		// Any message marks the page invalid, which blocks applying the preferences until it is
		// cleared.
		this.setValid(message == null);
	}
	
	@Override
	public void init(IWorkbench workbench) {}
}
