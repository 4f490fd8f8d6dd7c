/*
 * Tests Lucene dictionary creation and the importing lists kept by LuceneDictionaryFactory, using
 * three test ontologies loaded once before the tests. One test checks that the geotravel
 * dictionary exists, keeps its index in INDEX_FOLDER beside the ontology's preferred workspace
 * file, and holds over 300 entries. The other checks that indexed ontologies are recorded as
 * importers of the namespaces they import.
 */
package org.obtefen.server.dictionary;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.topbraid.core.TB;
import org.topbraid.test.TestDataUtils;
import org.obtefen.server.AbstractTBLTestCase;

public class TestLuceneDicionary extends AbstractTBLTestCase {

	private static final String SAMPLE = "http://tests.topbraid.org/dictionaries/sample";
	private static final String NAME_CONFLICTS = "http://tests.topbraid.org/dictionaries/nameConflicts";

	@BeforeClass
	public static void beforeTests() throws Exception {
		TestDataUtils
				.needsTestOntology("http://tests.topbraid.org/libraries/Examples/geotravel.owl");
		TestDataUtils
				.needsTestOntology("http://tests.topbraid.org/dictionaries/nameConflicts.n3");
		TestDataUtils
				.needsTestOntology("http://tests.topbraid.org/dictionaries/sample.n3");

	}

	@Override
	public String getBaseURI() {
		// The geotravel ontology, whose dictionary both tests use.
		return "http://tests.topbraid.org/libraries/Examples/geotravel.owl";
	}

	@Test
	public void testCreateExistsSize() throws Throwable {
		LuceneDictionary dictionary = LuceneDictionaryFactory.get(new URI(
				getBaseURI()), null, true);
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IFile preferredFile = TB.getFileRegistry().getPreferredFile(baseURI);
		Assert.assertTrue(dictionary.existsAndCreated());
		// Expected path: workspace location, then the preferred file's parent folder, then
		// INDEX_FOLDER; for example, a file under /Examples gives
		// <workspace>/Examples/<INDEX_FOLDER>.
		Assert.assertEquals(root.getLocation()
				.append(preferredFile.getParent().getFullPath().append(LuceneDictionary.INDEX_FOLDER))
				.toFile().getAbsolutePath(), dictionary.getIndexPath());
		Assert.assertTrue("Dictionary not big enough", dictionary.size() > 300);
	}

	@Test
	public void testImportingList() throws DictionaryException, URISyntaxException{
		URI geoTravel = new URI(getBaseURI());
		LuceneDictionary dictionary = LuceneDictionaryFactory.get(geoTravel, null, true);
		dictionary.createIndex(false);
		// Importing lists are built only after the index exists; each of the three namespaces
		// geotravel imports must then list geotravel as an importer.
		LuceneDictionaryFactory.initImportingList(true);
		Set<URI> importsFromGeo=new HashSet<URI>();
		importsFromGeo.add(new URI("http://www.w3.org/2003/01/geo/wgs84_pos"));
		importsFromGeo.add(new URI("http://purl.org/dc/elements/1.1/"));
		importsFromGeo.add(new URI("http://www.topbraidcomposer.org/owl/2006/07/tbcgeo.owl"));
		for(URI uri:importsFromGeo){
			Set<URI> importingList=LuceneDictionaryFactory.getImportingList(uri);
			Assert.assertTrue(uri+" missing as an importing URI for geoTravel",importingList.contains(new URI(getBaseURI())));
		}
		URI nameConf = new URI(NAME_CONFLICTS);
		LuceneDictionary dictionary2 = LuceneDictionaryFactory.get(nameConf, null, true);
		dictionary2.createIndex(false);
		// The assertion expects nameConflicts to import sample, so sample's importing list must
		// contain nameConflicts.
		Set<URI> importingList2=LuceneDictionaryFactory.getImportingList(new URI(SAMPLE));
		Assert.assertTrue(SAMPLE+" missing as an importing URI for geoTravel",importingList2.contains(nameConf));
	}
}
