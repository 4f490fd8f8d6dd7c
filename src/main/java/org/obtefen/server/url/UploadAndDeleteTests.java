/*
 * Runs the upload and delete tests once for each row returned by data(), with each row naming a
 * zip, the ontology expected after upload and the project name. Every row expects HTTP 200, and
 * each run is named after its zip.
 */
package org.obtefen.server.url;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.httpclient.HttpStatus;
import org.junit.runner.RunWith;
import org.topbraid.javax.NamedParameterized;

@RunWith(NamedParameterized.class)
public class UploadAndDeleteTests extends UploadAndDeleteTestHelper {

	@NamedParameterized.Parameters
	public static Collection<Object[]> data() {
		List<Object[]> rslt = new ArrayList<Object[]>();
		rslt.add(new Object[]{"easy.topbraid.zip", "http://easy.topbraid.org/ddd", "easy.topbraid.org"});
		rslt.add(new Object[]{"empty.zip", "http://www.w3.org/2000/01/rdf-schema", "empty"});
		// "indows" matches "Windows" whether the W is upper or lower case, so the TDB row is added
		// only on other systems.
		if (!System.getProperty("os.name").contains("indows")) {
			// Only run on non-Windows systems
			rslt.add(new Object[]{"tests1.tdb.topbraid.zip", "http://tests1.tdb.topbraid.org/testdata", "tests1.tdb.topbraid.org"});			
		}
		return rslt;
	}
	
	@NamedParameterized.TestName
	public static String name(String zipName, String ontToCheck, String project) {
		return zipName;
	}
	
	
	public UploadAndDeleteTests(String zipName, String ontToCheck, String project) {
		super(zipName, ontToCheck, project, HttpStatus.SC_OK);
	}
	

}
