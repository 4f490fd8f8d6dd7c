/* Stand-in for the maker's org.topbraid.changelive.MultipleCheckedChange (library not available):
 * a labelled list of checked changes, executed in order as one change. */
package org.topbraid.changelive;

import java.util.List;

import org.topbraid.core.session.ISession;

public class MultipleCheckedChange implements ICheckedChange {

	private final String label;

	private final List<ICheckedChange> changes;

	public MultipleCheckedChange(String label, List<ICheckedChange> changes) {
		this.label = label;
		this.changes = changes;
	}

	/**
	 * @return the first refusal of the changes, or null
	 */
	public String check(ISession session) {
		for (ICheckedChange change : changes) {
			String refusal = change.check(session);
			if (refusal != null) {
				return refusal;
			}
		}
		return null;
	}

	public void execute(ISession session) {
		for (ICheckedChange change : changes) {
			change.execute(session);
		}
	}

	@Override
	public String toString() {
		return label;
	}
}
