/*
 * Runs the inherited upload-and-delete tests on one fixed zip, with expected status 0.
 */
package org.obtefen.server.url;

public class DuplicateURISMTest extends UploadAndDeleteTestHelper {

	public DuplicateURISMTest() {
		super("dupeURISparqlMotion.topbraid.org.zip", "http://dupeURISparqlMotion.topbraid.org/runCreate", "dupeURISparqlMotion.topbraid.org", 0);
	}
}
