/*
 * Modal dialog that asks for the VPL ID to link a project with and keeps the confirmed value for
 * the caller. The dialog area builds a two-column grid holding a prompt row, a label and text
 * field, and a warning row. Every edit reruns the warning check and enables OK only for all-digit
 * input. okPressed stores the field text and cancelPressed resets it to empty, and getVPLID
 * returns that value after the dialog closes.
 */
package dratevio.vpl.nature.gui;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog to ask the user which VPL is associated with the current Project/Resource
 */
public class VPLIDDialog extends Dialog {
    private Text txtVPLId;
	private VPLIDWarning warningMsg;
	private String vplID;

	public VPLIDDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.getShell().setText("Dratevio - Enabling Dratevio");
		
		Label lblPrompt = new Label(container, SWT.NONE);
		lblPrompt.setText("Please enter the ID of the VPL you want to link this project with.");
		GridData gd = new GridData();
		// Spanning both columns puts the prompt alone on the first row of the two-column grid set
		// below.
		gd.horizontalSpan = 2;
		lblPrompt.setLayoutData(gd);
		
		GridLayout layout = new GridLayout(2, false);
		layout.marginTop = 5;
		layout.marginLeft = 10;
		layout.marginRight = 10;
		container.setLayout(layout);
		
		
		Label lblVplID = new Label(container, SWT.NONE);
		lblVplID.setText("VPL ID:");

		this.txtVPLId = new Text(container, SWT.BORDER);
		txtVPLId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The starting text is set before the modify listener is attached, so it fires no check
		// against an OK button that the later button bar has not yet created.
		this.vplID = "";
		txtVPLId.setText(this.vplID);
		
		txtVPLId.setEditable(true);
		txtVPLId.setEnabled(true);

		warningMsg = new VPLIDWarning(container, false);

		txtVPLId.addModifyListener(new ModifyListener() {
		    public void modifyText(ModifyEvent e) {
    			boolean warning = warningMsg.set(txtVPLId.getText());
    			// An invalid entry such as "12a" shows the warning and disables OK, while "12"
    			// hides it and enables OK.
    			getButton(IDialogConstants.OK_ID).setEnabled(!warning);
		    }
		});
		
		return container;
	}

	// overriding this methods allows you to set the
	// labels of the buttons
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		// OK starts disabled because the empty starting text would fail the digit check, so at
		// least one valid edit is needed before confirming.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
		
	}

	@Override
	protected Point getInitialSize() {
		return new Point(450, 180);
	}


	@Override
	protected void okPressed() {
	    vplID = this.txtVPLId.getText();
		super.okPressed();
	}

	@Override
	protected void cancelPressed() {
	    // Cancel leaves the ID empty, so getVPLID returns "" when nothing was confirmed.
	    this.vplID = "";
	    super.cancelPressed();
	}
	
	public String getVPLID() {
	    return vplID;
	}
}
