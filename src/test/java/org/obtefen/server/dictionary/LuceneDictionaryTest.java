package org.obtefen.server.dictionary;

import java.io.File;
import java.net.URI;

import org.junit.Assert;
import org.junit.Test;
import org.obtefen.server.AbstractServerTest;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.vocabulary.RDFS;

/**
 * The Lucene dictionary of a graph without a workspace file, whose index lies in the working folder.
 */
public class LuceneDictionaryTest extends AbstractServerTest {

	private static final String NO_FILE = "http://nofile.test.obtefen.org/";

	private static LuceneDictionary dictionary(String name) throws Exception {
		Model model = ModelFactory.createDefaultModel();
		model.add(model.createResource(NO_FILE + name + "#zed"), RDFS.label, "Zed");
		// With a null file the graph has no workspace file, so the index lies in the working
		// folder.
		return new LuceneDictionary(model, null, new URI(NO_FILE + name));
	}

	/** Removes the index folder that the dictionary of the name left in the working folder. */
	private static void delete(String name) {
		// The folder name is host, name and ".TBIndices" joined, e.g.
		// "nofile.test.obtefen.orgbuilt.TBIndices".
		File index = new File("nofile.test.obtefen.org" + name + ".TBIndices");
		File[] files = index.listFiles();
		// files is null when the folder was never made. The files go first because a folder that
		// is not empty cannot be deleted.
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
		index.delete();
	}

	@Test
	public void findLabelForWithoutAnIndexReadsTheModel() throws Exception {
		LuceneDictionary dict = dictionary("unbuilt");
		try {
			Assert.assertEquals("Zed", dict.findLabelFor(dict.model.getResource(NO_FILE + "unbuilt#zed"), null).getLabel());
		} finally {
			delete("unbuilt");
		}
	}

	@Test
	public void createIndexBuildsTheIndexOfAGraphWithoutAFile() throws Exception {
		try {
			Assert.assertTrue(dictionary("built").createIndex(true));
		} finally {
			delete("built");
		}
	}
}
