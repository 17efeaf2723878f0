/*
 * Calls the Moodle REST web services for a single VPL activity, which is identified by idVpl,
 * using a server url and token that are either passed in or read from preferences and the
 * project's persistent property. Each read call builds a GET URL from the token, function name and
 * id, then parses the body as JSON. A JSON object that contains "exception" becomes a
 * MoodleWebServiceException, and I/O or parse failures become a VplConnectionException. save first
 * calls info to get the required files and the file limit, then posts every project file as form
 * fields, with the required files first.
 */
package dratevio.vpl.wsclient;

import dratevio.vpl.Activator;
import dratevio.vpl.exception.MaxFilesException;
import dratevio.vpl.exception.MoodleWebServiceException;
import dratevio.vpl.exception.RequestedFileNotFoundException;
import dratevio.vpl.exception.VplConnectionException;
import dratevio.vpl.exception.VplException;
import dratevio.vpl.properties.PropertyConstants;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.stream.JsonParsingException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.preference.IPreferenceStore;

public class RestJsonMoodleClient {

	private int idVpl;
	private String url;
	private String token;

	public RestJsonMoodleClient(int idVpl, String url, String token) {
		this.idVpl = idVpl;
		this.url = url;
		this.token = token;

	}

	/**
	 * If the VPL ID property is absent or not an integer, parseInt throws, the trace is printed
	 * and idVpl falls back to 0.
	 */
	public RestJsonMoodleClient(IProject dratevioProject) {

		IPreferenceStore store = Activator.getDefault().getPreferenceStore();

		this.url = store.getString("URLPreference");
		this.token = store.getString("keyPreference");

		try {
			String vplidStr = dratevioProject.getPersistentProperty(PropertyConstants.VPLID_PROPERTY);
			this.idVpl = Integer.parseInt(vplidStr);
		} catch (NumberFormatException | CoreException e) {
			e.printStackTrace();
			idVpl = 0;
		}

	}

	public JsonObject info() throws VplException {
		return callService("mod_vpl_info");
	}

	public JsonObject open() throws VplException {
		return callService("mod_vpl_open");
	}

	public JsonObject result() throws VplException {
		return callService("mod_vpl_get_result");
	}

	public JsonObject evaluate() throws VplException {
		return callService("mod_vpl_evaluate");
	}

	/**
	 * Calls the service and wraps each element of the named array as a DratevioFile, keeping the
	 * server's order.
	 */
	private DratevioFile[] importFromVpl(String service, String field) throws VplException {
		JsonObject vpl = callService(service);
		JsonArray jsonfiles = vpl.getJsonArray(field);

		DratevioFile[] resultfiles = new DratevioFile[jsonfiles.size()];
		for (int i = 0; i < jsonfiles.size(); i++) {
			resultfiles[i] = new DratevioFile(jsonfiles.getJsonObject(i));
		}
		return resultfiles;
	}

	public DratevioFile[] importFiles() throws VplException {

		// The "files" array comes from mod_vpl_open, while importFilesOriginal reads "reqfiles"
		// from mod_vpl_info.
		return importFromVpl("mod_vpl_open", "files");
	}

	public DratevioFile[] importFilesOriginal() throws VplException {
		return importFromVpl("mod_vpl_info", "reqfiles");
	}

	private String buildWebserviceUrl(String serviceName) {
		// For example, the service mod_vpl_info with id 42 gives the configured url followed by
		// ?wstoken=<token>&wsfunction=mod_vpl_info&id=42&moodlewsrestformat=json.
		return url + "?wstoken=" + token + "&wsfunction=" + serviceName + "&id=" + idVpl + "&moodlewsrestformat=json";
	}

	private JsonObject callService(String serviceName) throws VplException {
		String serverurl = buildWebserviceUrl(serviceName);
		// The token is masked so that it does not end up in the logs
		System.out.println(serverurl.replace("wstoken=" + token, "wstoken=***"));

		JsonObject response;
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(serverurl).openConnection();
			response = getResponse(con.getInputStream());
		} catch (IOException | JsonParsingException e) {
			throw new VplConnectionException(e);
		}
		// A null response, from a body starting with "null", is returned as null instead of being
		// checked.
		if (response != null && response.containsKey("exception"))
			throw new MoodleWebServiceException(response);

		return response;
	}

	private static String fileToDratevioPath(File f, String projectLocation) {
		// For example, projectLocation "/ws/p" and file "/ws/p/src/m.mod" give "src/m.mod"; on
		// Windows the backslashes also become "/".
		return f.getAbsolutePath().replace(projectLocation + File.separator, "").replace(File.separator, "/");

	}

	public JsonObject save(String projectLocation) throws IOException, VplException {
		String serverurl = buildWebserviceUrl("mod_vpl_save");
		// The token is masked so that it does not end up in the logs
		System.out.println(serverurl.replace("wstoken=" + token, "wstoken=***"));

		List<File> listOfFiles = FileUtils.listFiles(projectLocation);

		// Runs parallel to listOfFiles and marks the files already sent as required ones, so the
		// second loop skips them.
		boolean[] writtenFile = new boolean[listOfFiles.size()];

		String urlParameters = "";

		// Index for files[cpt]; it increases once per file sent, so the indexes run 0, 1, 2 and so
		// on without gaps.
		int cpt = 0;

		JsonObject infoObject = info();

		JsonArray reqFiles = infoObject.getJsonArray("reqfiles");

		int maxFiles = infoObject.getInt("maxfiles");

		// The count covers every file under the project location, including those that are skipped
		// later.
		if (listOfFiles.size() <= maxFiles) {

			ArrayList<String> notFoundFiles = new ArrayList<>();

			for (int i = 0; i < reqFiles.size(); i++) {

				JsonObject rf = reqFiles.getJsonObject(i);
				String rfName = JsonUtils.trimDoubleQuotes(rf.getString("name"));

				System.out.println("Searching for requested file " + rfName + "...");

				// For example, the required "data/img.png.b64" is matched against the local
				// "data/img.png", and buildURL adds the suffix back if the file is binary.
				rfName = rfName.replace(".b64", ""); // Do not look for the translated version of binary file

				boolean found = false;

				for (int j = 0; j < listOfFiles.size(); j++) {
					File f = listOfFiles.get(j);
					String fProjectRelativeName = fileToDratevioPath(f, projectLocation);

					if (fProjectRelativeName.equals(rfName)) {
						System.out.println("Found at " + f.getAbsolutePath());

						urlParameters += buildURL(f, fProjectRelativeName, cpt++) + "&";

						found = true;
						writtenFile[j] = true;
						break;
					}
				}

				if (!found) {
					System.out.println("Not found !");
					notFoundFiles.add(rfName);
				}

			}
			// All missing names are gathered first, so the exception lists every one of them, not
			// just the first.
			if (!notFoundFiles.isEmpty())
				throw new RequestedFileNotFoundException(notFoundFiles);

			for (int j = 0; j < listOfFiles.size(); j++) {
				File f = listOfFiles.get(j);
				// We haven't already written this file
				if (!f.getName().equals(".project") && !f.getName().equals(".oplproject") && !writtenFile[j]) {
					String fProjectRelativeName = fileToDratevioPath(f, projectLocation);
					System.out.println("Found additional file " + fProjectRelativeName + " at " + f.getAbsolutePath());
					urlParameters += buildURL(f, fProjectRelativeName, cpt++) + "&";

				}
			}

			// Removes the separator that follows the last file; when no file is sent, the body
			// stays empty.
			if (urlParameters.endsWith("&"))
				urlParameters = urlParameters.substring(0, urlParameters.length() - 1);

			JsonObject response;

			try {
				HttpURLConnection con = (HttpURLConnection) new URL(serverurl).openConnection();
				con.setRequestMethod("POST");
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				con.setRequestProperty("Content-Language", "en-US");
				con.setDoOutput(true);
				con.setUseCaches(false);
				con.setDoInput(true);
				DataOutputStream wr = new DataOutputStream(con.getOutputStream());
				wr.writeBytes(urlParameters);
				wr.flush();
				wr.close();
				// The reply is parsed and checked exactly as in callService.
				response = getResponse(con.getInputStream());
			} catch (IOException | JsonParsingException e) {
				throw new VplConnectionException(e);
			}
			if (response != null && response.containsKey("exception"))
				throw new MoodleWebServiceException(response);

			return response;
		} else {
			throw new MaxFilesException(maxFiles, listOfFiles.size());
		}

	}
	
	/**
	 * Returns "files[cpt][name]=...&files[cpt][data]=..." in URL-encoded form. A file with a zero
	 * byte in its first 8000 bytes counts as binary and is sent under name + ".b64" as one Base64
	 * line. Other files are read as UTF-8. Each line, including the last, gets "\n", so CRLF
	 * endings arrive as LF.
	 */
	private static String buildURL(File f, String fProjectRelativeName, int cpt) throws IOException {
		
		BufferedReader br;
		String urlParameters = "files[" + cpt + "][name]=";

		if (FileUtils.isBinary(f)) {
			urlParameters += URLEncoder.encode(fProjectRelativeName + ".b64", "UTF-8");
			byte[] bytes = new byte[(int) f.length()];
			FileInputStream fis = new FileInputStream(f);
			fis.read(bytes);
			fis.close();
			br = new BufferedReader(
					new StringReader(new String(Base64.getEncoder().encode(bytes), StandardCharsets.UTF_8)));
		} else {
			urlParameters += URLEncoder.encode(fProjectRelativeName, "UTF-8");

			br = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));

		}

		urlParameters += "&files[" + cpt + "][data]=";

		String line;
		while ((line = br.readLine()) != null) {
			urlParameters += URLEncoder.encode(line + "\n", "UTF-8");
		}

		br.close();
		return urlParameters;
	}

	/**
	 * Lines are joined with '\r'. A body starting with "null" yields null; otherwise it must parse
	 * as a single JSON object, or a JsonParsingException is thrown.
	 */
	private static JsonObject getResponse(InputStream is) throws IOException, JsonParsingException {
		BufferedReader rd = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
		StringBuilder response = new StringBuilder();
		String line;
		while ((line = rd.readLine()) != null) {
			response.append(line);
			response.append('\r');
		}
		rd.close();

		if (response.toString().startsWith("null"))
			return null;

		JsonReader reader = Json.createReader(new StringReader(response.toString()));

		return reader.readObject();
	}
}
