/*
 * Warning row for the VPL ID dialog: an icon and a message label added as two cells of the
 * parent's grid, whose visibility set toggles together. set reports a warning unless the whole
 * string is one or more ASCII digits, so "42" passes while "", "4a" or "-3" fail.
 */
package dratevio.vpl.nature.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Warning shown to the user in the event they enter an incorrect VPL ID
 */
public class VPLIDWarning {
	private Label icon;
	private Label lbl;

	public VPLIDWarning(Composite container, boolean visible) {
		icon = new Label(container, SWT.NONE);

		icon.setImage(PlatformUI.getWorkbench().getSharedImages()
				.getImage(ISharedImages.IMG_DEC_FIELD_WARNING));
		icon.setVisible(visible);
		icon.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false));


		lbl = new Label(container, SWT.FILL);
		lbl.setText("Please enter an integer for the VPL ID.");
		lbl.setVisible(visible);
	}

	public boolean set(String VplID) {
		boolean warning = !VplID.matches("[0-9]+");
		icon.setVisible(warning);
		lbl.setVisible(warning);
		return warning;
	}
}
