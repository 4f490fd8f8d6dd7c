/* Stand-in for the maker's org.topbraid.changelive.ManyStatementsChange (library not available):
 * deletes statements from the session's base and imported models that hold them, and adds
 * statements to its selected base model. */
package org.topbraid.changelive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.topbraid.core.change.AddedTripleChangeRecord;
import org.topbraid.core.change.DeletedTripleChangeRecord;
import org.topbraid.core.change.TripleChangeRecord;
import org.topbraid.core.session.AbstractSession;
import org.topbraid.core.session.ISession;
import org.topbraid.core.util.ModelUtil;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Statement;

public class ManyStatementsChange implements ICheckedChange {

	private final Collection<Statement> added;

	private final Collection<Statement> deleted;

	public ManyStatementsChange(Collection<Statement> added) {
		this(added, null);
	}

	/**
	 * @param added the statements to add, or null
	 * @param deleted the statements to delete, or null
	 */
	public ManyStatementsChange(Collection<Statement> added, Collection<Statement> deleted) {
		this.added = added == null ? Collections.emptySet() : added;
		this.deleted = deleted == null ? Collections.emptySet() : deleted;
	}

	public String check(ISession session) {
		for (Statement s : deleted) {
			for (Model m : modelsContaining(session, s)) {
				String refusal = refusal(session, new DeletedTripleChangeRecord(m.getGraph(), s.asTriple()));
				if (refusal != null) {
					return refusal;
				}
			}
		}
		for (Statement s : added) {
			String refusal = refusal(session, new AddedTripleChangeRecord(session.getSelectedBaseModel().getGraph(), s.asTriple()));
			if (refusal != null) {
				return refusal;
			}
		}
		return null;
	}

	public void execute(ISession session) {
		for (Statement s : deleted) {
			for (Model m : modelsContaining(session, s)) {
				m.remove(s);
			}
		}
		for (Statement s : added) {
			session.getSelectedBaseModel().add(s);
		}
	}

	private static List<Model> modelsContaining(ISession session, Statement s) {
		List<Model> models = new ArrayList<Model>();
		for (Model m : ModelUtil.getRegularModels(session.getModel())) {
			if (m != null && m.contains(s)) {
				models.add(m);
			}
		}
		return models;
	}

	private static String refusal(ISession session, TripleChangeRecord record) {
		if (((AbstractSession) session).isPermitted(record)) {
			return null;
		}
		return record.getMessage() != null ? record.getMessage() : "Change not permitted.";
	}
}
