/*
 * Stand-in for the maker's org.topbraid.core.testing.TestUtil (the maker's library is not available):
 * reads test data from the test-data folder, named by the system property obtefen.testdata (default
 * src/test/resources/testdata).
 */
package org.topbraid.core.testing;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class TestUtil {

	/**
	 * @param path relative to the test-data folder
	 */
	public static String loadTextFile(String path) throws IOException {
		File folder = new File(System.getProperty("obtefen.testdata", "src/test/resources/testdata"));
		return new String(Files.readAllBytes(new File(folder, path).toPath()), StandardCharsets.UTF_8);
	}
}
