/*
 * Adds a project property page with one text field for the VPL ID, stored as a persistent project
 * property. createContents resolves the project first, then addSection reads the stored ID into
 * the field and attaches a VPLIDWarning. Each edit passes the text to the warning, and a true
 * result from set marks the page invalid. performOk writes the field text back to the project,
 * while performDefaults only empties the field.
 */
package dratevio.vpl.properties;

import dratevio.vpl.nature.gui.VPLIDWarning;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Project Properties view class<br>
 * Add a property page to Project properties dialog.<br>
 */
public class DratevioPropertyPage extends PropertyPage {
    private static final String VPLID_TITLE = "&VPL ID:";
    private static final String DEFAULT_VPLID = "";
    private Text vplId;
    private VPLIDWarning warningMsg;
    private IProject project;

    @Override
    protected Control createContents(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        // Must run before addSection, which reads the stored ID from this project.
        project = getElement().getAdapter(IProject.class);
        addSection(composite);
        return composite;
    }

    private void addSection(Composite parent) {
        parent.setLayout(new GridLayout(2, false));
        parent.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
        Label vplidLabel = new Label(parent, SWT.NONE);
        vplidLabel.setText(VPLID_TITLE);
        vplId = new Text(parent, SWT.BORDER);
        vplId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        String vplIdStr;
        try {
            vplIdStr = project.getPersistentProperty(PropertyConstants.VPLID_PROPERTY);
        } catch (CoreException e1) {
            // On a read failure the field shows this placeholder, which performOk would store if
            // the user leaves it unedited.
            vplIdStr = "####";
        }
        // A null property means no ID was ever stored, so the field starts empty.
        vplId.setText((vplIdStr != null) ? vplIdStr : DEFAULT_VPLID);
        warningMsg = new VPLIDWarning(parent, false);
        // The listener is added after the initial setText, so the loaded value is not checked
        // until the first edit.
        vplId.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                // set returns true when the text earns a warning, so the result is negated to get
                // validity.
                boolean valid = !warningMsg.set(vplId.getText());
                setValid(valid);
            }
        });
    }

    @Override
    protected void performDefaults() {
        // Emptying the field fires the modify listener, so the empty value is re-checked against
        // the warning.
        super.performDefaults();
        // Initialize the input fields with the default value.
        vplId.setText(DEFAULT_VPLID);
    }

    @Override
    public boolean performOk() {
        try {
            // Store the value in the project property
            project.setPersistentProperty(PropertyConstants.VPLID_PROPERTY, vplId.getText());
        } catch (CoreException e) {
            // Returning false tells the dialog the OK was not accepted, so the page stays open.
            return false;
        }
        return true;
    }
}
