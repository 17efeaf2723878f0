/*
 * Checks, without starting a server, the rules that the jobs rely on. It covers the user-facing
 * texts built from Moodle errors and connection failures, and how ResultView counts tests, errors
 * and failures and colours its header. It also covers how far FileUtils.isBinary looks for a zero
 * byte.
 */
package dratevio.vpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dratevio.vpl.exception.MoodleWebServiceException;
import dratevio.vpl.exception.VplConnectionException;
import dratevio.vpl.view.ResultView;
import dratevio.vpl.wsclient.FileUtils;

import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.json.Json;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/** The rules that the jobs rest on: error texts, result counting, binary detection. */
public class RulesTest {
	/**
	 * Builds the error object a Moodle web service returns. The message is given inside quotes,
	 * and the expected texts show that they are stripped.
	 */
	private static String moodleError(String errorcode) {
		return new MoodleWebServiceException(Json.createObjectBuilder().add("exception", "moodle_exception")
				.add("errorcode", errorcode).add("message", "\"Something failed\"").build()).toString();
	}

	@Test
	public void moodleErrorsGiveAdviceForTheKnownCodes() {
		// Known codes replace the server's message with advice; an unknown code keeps the message
		// and adds the exception and code in brackets.
		assertEquals("Invalid token, please fix the token field in the DrateVio Preferences page.", moodleError("invalidtoken"));
		assertTrue(moodleError("nopermissions").startsWith("You do not have the permissions to access this VPL.\n"));
		assertEquals("Invalid VPL ID, please set a new one in Project>Properties>Dratevio.", moodleError("invalidcoursemodule"));
		assertEquals("Something failed\n[moodle_exception - servererror]", moodleError("servererror"));
		// A null error object gives empty parts rather than an exception.
		assertEquals("\n[ - ]", new MoodleWebServiceException(null).toString());
	}

	@Test
	public void connectionErrorsAreNamedByTheirCause() {
		// Each cause type picks the heading, the cause's message follows on its own line, and the
		// same advice is appended in every case.
		String advice = "\nPlease check the webservice URL in Dratevio Preference page.";
		assertEquals("Unknown host:\nvpl.example" + advice, new VplConnectionException(new UnknownHostException("vpl.example")).toString());
		assertEquals("Webservice not found at location:\nhttp://h/x" + advice, new VplConnectionException(new FileNotFoundException("http://h/x")).toString());
		assertEquals("Invalid webservice URL:\nno protocol" + advice, new VplConnectionException(new MalformedURLException("no protocol")).toString());
		// An exception type with no heading of its own shows its class name in parentheses.
		assertEquals("VPL connection issue (java.net.ConnectException):\nrefused" + advice, new VplConnectionException(new ConnectException("refused")).toString());
	}

	@Test
	public void resultViewCountsTestsFailuresAndCompilationErrors() throws Exception {
		Shell shell = new Shell();
		ResultView view = new ResultView(shell, SWT.NONE);
		// Every line starting "-Test" counts as a test and every "Incorrect" line as a failure;
		// the single compiler message counts as one error.
		view.setResult("-Test a\nIncorrect: a\n-Test b\n", "model.mod:2: syntax error");
		assertEquals(Arrays.asList("2 Tests", "Errors : 1", "Failures : 1"), labels(view));
		assertEquals(TestSupport.field(view, "redHeaderColor"), TestSupport.<Label> field(view, "colorRectangle").getBackground());
		// With an empty compiler output and no failures, both counts are zero and the header turns
		// green.
		view.setResult("-Test a\n-Test b\n-Test c\n", "");
		assertEquals(Arrays.asList("3 Tests", "Errors : 0", "Failures : 0"), labels(view));
		assertEquals(TestSupport.field(view, "greenHeaderColor"), TestSupport.<Label> field(view, "colorRectangle").getBackground());
		shell.dispose();
	}

	private static Object labels(ResultView view) throws Exception {
		return Arrays.asList(TestSupport.<Label> field(view, "testsLabel").getText(), TestSupport.<Label> field(view, "errorsLabel").getText(),
				TestSupport.<Label> field(view, "failuresLabel").getText());
	}

	@Test
	public void binaryMeansAZeroByteInTheFirst8000() {
		// A zero byte at index 1 is enough to mark the data as binary.
		assertTrue(FileUtils.isBinary(new byte[] { 'P', 0, 'G' }));
		assertFalse(FileUtils.isBinary("plain text\n".getBytes()));
		assertFalse(FileUtils.isBinary(new byte[0]));
		byte[] late = new byte[8001];
		Arrays.fill(late, (byte) 'a');
		// The zero sits at index 8000, just past the 8000 bytes scanned (0 to 7999), so the data
		// still counts as text.
		late[8000] = 0;
		assertFalse(FileUtils.isBinary(late));
	}
}
