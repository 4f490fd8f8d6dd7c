/* Stand-in for the maker's org.topbraid.changelive.SimpleReplaceObjectChange (library not available):
 * replaces the object of a statement. */
package org.topbraid.changelive;

import java.util.Collections;

import org.topbraid.core.session.ISession;

import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Statement;

public class SimpleReplaceObjectChange implements ICheckedChange {

	private final ManyStatementsChange change;

	public SimpleReplaceObjectChange(Statement old, RDFNode newObject) {
		Statement replacement = old.getModel().createStatement(old.getSubject(), old.getPredicate(), newObject);
		change = new ManyStatementsChange(Collections.singleton(replacement), Collections.singleton(old));
	}

	public String check(ISession session) {
		return change.check(session);
	}

	public void execute(ISession session) {
		change.execute(session);
	}
}
