/*
 * Asks before overwriting, then replaces the project with the current server files; service errors
 * show their own dialog, and I/O errors an error dialog.
 */
package dratevio.vpl.handlers;

import dratevio.vpl.exception.VplException;

import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;

public class PullProjectHandler extends DratevioHandler {

	@Override
	public void doDratevioCall() {
		if (openOverwriteDialog()) {
			try {
				doDratevioCallPull(false);
			} catch (VplException e) {
				e.displayAsDialog(shell, "import");
			} catch (IOException e) {
				e.printStackTrace();
				MessageDialog.openError(shell, "Dratevio", "Error during project import:\n" + e.getMessage());
			}
		}
	}
}
