/*
 * JUnit tests of linked graph views. testGR checks that a blocking commit writes a change to the
 * graph's preferred file and so changes its timestamp. testSimpleUpdate checks that a change
 * committed through one view reaches another view's read-only copy only after that view calls
 * update. Both tests delete the added triple and commit again in finally blocks, so the shared
 * example data goes back to its earlier content.
 */
package org.obtefen.server.users;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.io.IOException;
import java.net.URI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.topbraid.core.TB;
import org.topbraid.test.TestDataUtils;

public class TestGraphCollection {

	@BeforeClass
	public static void init() throws Exception {
		TB.getPersonality();
		// The tested graphs come from the Examples library data.
		TestDataUtils.requiresDataFromLibrary("Examples");
	}

	@Test
	/** Committing a change to a view writes it to the file.
	 */
	public void testGR() throws CoreException, IOException {
		final URI siocAccess = URI.create("http://rdfs.org/sioc/access");
		IFile ifile = TB.getFileRegistry().getPreferredFile(siocAccess);
		Assert.assertTrue("Synchronized", ifile.isSynchronized(IResource.DEPTH_INFINITE));
		long modTime = ifile.getLocalTimeStamp();
		LinkedCollectionOfGraphs link = new LinkedCollectionOfGraphs();
		Assert.assertTrue("Synchronized", ifile.isSynchronized(IResource.DEPTH_INFINITE));
		ViewOfLinkedCollectionOfGraphs view = link.create(siocAccess);
		link.init();
		// A throwaway triple that uses rdfs:domain as subject, predicate and object.
		Triple t = Triple.create(RDFS.domain.asNode(), RDFS.domain.asNode(), RDFS.domain.asNode());
		try {
			view.readWrite().add(t);
			Assert.assertTrue("Synchronized", ifile.isSynchronized(IResource.DEPTH_INFINITE));
			// Waits up to 3000 ms and requires the commit to have finished within that time.
			Assert.assertTrue(view.blockingCommit(3000));
			Assert.assertTrue("Synchronized", ifile.isSynchronized(IResource.DEPTH_INFINITE));
			Assert.assertNotEquals(modTime, ifile.getLocalTimeStamp());
		} finally {
			view.readWrite().delete(t);
			view.blockingCommit(3000);
			Assert.assertTrue("Synchronized", ifile.isSynchronized(IResource.DEPTH_INFINITE));
		}
	}


	@Test
	public void testSimpleUpdate() {
		final URI FOOD = URI.create("http://www.w3.org/TR/2003/PR-owl-guide-20031209/food");
		final URI countries = URI.create("http://topbraid.org/countries");
		
		LinkedCollectionOfGraphs link = new LinkedCollectionOfGraphs();
		ViewOfLinkedCollectionOfGraphs v1 = link.create(FOOD);
		ViewOfLinkedCollectionOfGraphs v2 = link.create(countries);
		// v1 reads countries while v2 owns it read-write; this must be set up before link.init().
		v1.initReadOnly(countries);
		link.init();
		Triple t = Triple.create(RDFS.domain.asNode(),RDFS.domain.asNode(),RDFS.domain.asNode());
		Graph v1countries = v1.readOnly(countries);
		try {
		try {
			Assert.assertFalse("triple was present too soon, before add, before commit but not after update" ,v1countries.contains(t));
			v2.readWrite().add(t);
			Assert.assertFalse("triple was present too soon, after add, before commit but not after update" ,v1countries.contains(t));
			v2.commit();
			// Even after v2 commits, v1's copy is unchanged until v1 itself updates.
			Assert.assertFalse("triple was present too soon, after commit but not after update" ,v1countries.contains(t));
			v1.update();
			Assert.assertTrue("triple was not present after commit and update" , v1countries.contains(t));
		} finally {
			v2.readWrite().delete(t);
			v2.commit();
		}
		// The delete is committed by v2, yet v1 still sees the triple because it has not updated
		// since.
		Assert.assertTrue(v1countries .contains(t));
		v1.update();
		Assert.assertFalse(v1countries.contains(t));
		} 
		finally {
			Assert.assertTrue(v2.blockingCommit(3000));  // blocking needed for tear down
		}
	}
	
	
}
