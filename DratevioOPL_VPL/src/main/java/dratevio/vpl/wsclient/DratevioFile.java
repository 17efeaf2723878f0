package dratevio.vpl.wsclient;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.json.JsonObject;

/**
 * One file of a VPL file list, {"name": "dir/f.mod", "data": "..."}. A name ending with ".b64"
 * holds Base64 data, written as the decoded bytes under the name without ".b64".
 */
public class DratevioFile {
	private static final String BINARY_SUFFIX = ".b64";

	private String name;
	private String data;
	private boolean binary;

	public DratevioFile(JsonObject file) {
		name = JsonUtils.trimDoubleQuotes(file.getString("name"));
		data = file.getString("data", "");
		binary = name.endsWith(BINARY_SUFFIX);
		if (binary)
			name = name.substring(0, name.length() - BINARY_SUFFIX.length());
	}

	/**
	 * The name relative to the project, with the OS separator: "dir/f.mod" gives "dir\f.mod" on
	 * Windows.
	 */
	public String getFullOSName() {
		return name.replace("/", File.separator);
	}

	/**
	 * The folder part of the name, "" for a file at the top of the project.
	 */
	public String getOSPath() {
		int slash = name.lastIndexOf('/');
		return slash < 0 ? "" : name.substring(0, slash).replace("/", File.separator);
	}

	public void write(OutputStream out) throws IOException {
		// The MIME decoder skips the line breaks that uploads add after the Base64 text.
		out.write(binary ? Base64.getMimeDecoder().decode(data) : data.getBytes(StandardCharsets.UTF_8));
	}
}
