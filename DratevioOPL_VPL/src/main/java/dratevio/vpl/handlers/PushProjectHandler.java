/*
 * Uploads the selected project and confirms with a dialog; service errors show their own dialog,
 * and I/O errors a trace and an error dialog.
 */
package dratevio.vpl.handlers;

import dratevio.vpl.exception.VplException;

import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;

public class PushProjectHandler extends DratevioHandler {

	@Override
	public void doDratevioCall() {
		try {
			doDratevioCallPush(true);
		} catch (VplException e) {
			e.displayAsDialog(shell, "export");
		} catch (IOException e) {
			e.printStackTrace();
			MessageDialog.openError(shell, "Dratevio", "Error during project export:\n" + e.getMessage());
		}
	}
}
