/*
 * Works like the pull command but passes reset, so after confirmation the project gets the
 * original files and the message says "reset".
 */
package dratevio.vpl.handlers;

import dratevio.vpl.exception.VplException;

import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;

public class ResetProjectHandler extends DratevioHandler {

	@Override
	public void doDratevioCall() {
		if (openOverwriteDialog()) {
			try {
				doDratevioCallPull(true);
			} catch (VplException e) {
				e.displayAsDialog(shell, "import");
			} catch (IOException e) {
				e.printStackTrace();
				MessageDialog.openError(shell, "Dratevio", "Error during project import:\n" + e.getMessage());
			}
		}
	}
}
