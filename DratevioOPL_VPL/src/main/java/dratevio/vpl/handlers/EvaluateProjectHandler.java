/*
 * Evaluates a project on the server in a background job. The command first opens the test view.
 * The job then pushes the project without a dialog, asks the server to evaluate it, waits and
 * fetches the result, and shows the score and output in the view. Service errors show their dialog
 * and clear the view, and I/O errors show an error dialog. Each dialog and view update goes
 * through Display.syncExec because the job does not run on the UI thread.
 */
package dratevio.vpl.handlers;

import dratevio.vpl.exception.VplException;
import dratevio.vpl.view.ResultFile;
import dratevio.vpl.view.TestView;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.json.JsonObject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class EvaluateProjectHandler extends DratevioHandler {

	/**
	 * Set before the job is scheduled, and then read by the job when it shows results.
	 */
	private TestView view;

	@Override
	public void doDratevioCall() {

		try {
			view = (TestView) PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow()
					.getActivePage().showView("dratevio.vpl.view.TestView");
			// The job is scheduled only when the view opened; a PartInitException ends the command
			// with a printed trace.
			job.schedule();
		} catch (PartInitException e) {
			e.printStackTrace();
		}
	}

	Job job = new Job("Evaluation is in progress...") {

		private JsonObject result;
		private ResultFile resultFile;
		// These are fields because the Runnables below write them, and a captured local variable
		// would have to be effectively final.
		private boolean retryEvaluate;

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			IStatus status = Status.OK_STATUS;
			monitor.beginTask("Evaluation", IProgressMonitor.UNKNOWN);
			try {
				doDratevioCallPush(false);
				evaluateAndGetResult();
				resultFile = new ResultFile(result);
				showTestView(false);
			} catch (VplException e) {
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						e.displayAsDialog(shell, "evaluation");
					}
				});
				// On a service error the view is cleared, since resultFile may be null or left
				// from an earlier run.
				showTestView(true);
			} catch (InterruptedException e) {
				// An interrupt during the wait marks the job cancelled and shows nothing.
				status = Status.CANCEL_STATUS;
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog.openError(shell, "Dratevio", "Error during project evaluation:\n" + e.getMessage());
					}
				});
			}
			monitor.done();
			return status;
		}

		private void showTestView(boolean clear) {
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					view.showOngletResult();
					if (!clear) {
						view.setGrade(resultFile.getScore());
						view.setResult(resultFile.getResult(), resultFile.getCompilationStatus());
					} else {
						view.clearResult();
					}
				}
			});
		}

		// Each round requests an evaluation, sleeps, then fetches the result. If the "evaluation"
		// string is missing or empty, the user can retry, which adds 7 seconds to the wait (5, 12,
		// 19 …). If the user cancels, the last result is kept as it is and passed on to
		// ResultFile.
		private void evaluateAndGetResult() throws InterruptedException, VplException {
			int waitTime = 5;
			do {
				retryEvaluate = false;
				moodleClient.evaluate();
				TimeUnit.SECONDS.sleep(waitTime);
				result = moodleClient.result();

				// No evaluation received: ask for manual retry (with greater delay).
				if (result.getString("evaluation", "").equals("")) {
					Display.getDefault().syncExec(new Runnable() {

						@Override
						public void run() {
							MessageDialog retryDialog =
									new MessageDialog(shell, "Service error", null,
											"Failed to retrieve evaluation result (server seems busy). Retry with greater delay?",
											MessageDialog.ERROR, new String[]{"Retry", "Cancel"}, 0);
							int userAnswer = retryDialog.open();
							// Index 0 is the "Retry" button; any other answer, including closing
							// the dialog, ends the loop.
							retryEvaluate = (userAnswer == 0);
						}
					});
				}

				if (retryEvaluate) {
					waitTime += 7;
				}

			} while (retryEvaluate);
		}
	};
}
