package dratevio.vpl.wsclient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class FileUtils {
	/**
	 * Number of bytes in the input to test fore being binary or text
	 */
	static final int FIRST_FEW_BYTES = 8000;

	/**
	 * Recursively collects regular files only. Directories are walked but never added.
	 */
	public static List<File> listFiles(String rootDirectory) {
		List<File> files = new ArrayList<File>();
		listFiles(rootDirectory, files);
		return files;
	}

	private static void listFiles(String path, List<File> collectedFiles) {
		File root = new File(path);
		File[] files = root.listFiles();
		// null means path is not a readable directory, so nothing is added.
		if (files == null)
			return;
		for (File file : files) {
			if (file.isDirectory())
				listFiles(file.getAbsolutePath(), collectedFiles);
			else
				collectedFiles.add(file);
		}

	}

	/**
	 * Determines if the byte array is binary.
	 * 
	 * @param raw The array of bytes to sample from the head of.
	 * 
	 * @return {@code true} if the data is binary.
	 */
	public static boolean isBinary(byte[] raw) {
		return isBinary(raw, raw.length);
	}

	/**
	 * Determines if the file is binary.
	 * 
	 * @param f The file.
	 * @return {@code true} if the file is binary.
	 * @throws IOException
	 */
	public static boolean isBinary(File f) throws IOException {
		InputStream raw = new FileInputStream(f);
		boolean result = isBinary(raw);
		raw.close();
		return result;
	}

	/**
	 * Determines if the input stream is binary, reading at most its first
	 * FIRST_FEW_BYTES bytes.
	 * 
	 * @param raw The stream to sample from the head of
	 * 
	 * @return {@code true} if the stream is binary.
	 * @throws IOException for input streams.
	 */
	public static boolean isBinary(InputStream raw) throws IOException {

		// read may return fewer bytes than asked, so the loop continues until the buffer is full
		// or the stream ends. cnt is the number of bytes actually read.
		byte[] buffer = new byte[FIRST_FEW_BYTES];
		int cnt, n;
		for (cnt = 0; cnt < buffer.length; cnt += n) {
			n = raw.read(buffer, cnt, buffer.length - cnt);
			if (n == -1) {
				break;
			}
		}
		return isBinary(buffer, cnt);
	}

	/**
	 * Determines if the first bytes of the array are binary, i.e. contain a zero
	 * byte.
	 * 
	 * @param raw    The array of bytes to sample from the head of
	 * @param length The number of bytes to check for being binary or not
	 * 
	 * @return {@code true} if the data is binary.
	 */
	private static boolean isBinary(byte[] raw, int length) {
		int ptr;

		// Only the first FIRST_FEW_BYTES bytes are examined, whatever the array length.
		if (length > FIRST_FEW_BYTES) {
			length = FIRST_FEW_BYTES;
		}

		for (ptr = 0; ptr < length; ptr++) {
			// A single zero byte marks the data as binary. Empty input counts as text.
			if (raw[ptr] == 0)
				return true;
		}
		return false;
	}

	/**
	 * Returns false if the file does not exist or if any child fails to delete. Failures from
	 * Files.delete surface as IOException.
	 */
	public static boolean deleteFromDisk(File file) throws IOException, SecurityException {

		if (!file.exists())
			return false;

		// A link is deleted as itself, never through its target.
		File[] contents = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
		if (contents != null) {
			for (File f : contents) {
				// Symbolic links are deleted but not followed, so nothing outside the tree is
				// deleted through them.
				if (!Files.isSymbolicLink(f.toPath())) {
					if (!deleteFromDisk(f)) {
						return false;
					}
				} else {
					Files.delete(f.toPath());
				}
			}
		}
		Files.delete(file.toPath());
		return true;
	}
}
