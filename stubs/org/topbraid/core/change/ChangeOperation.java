/* Stand-in for the maker's org.topbraid.core.change.ChangeOperation (library not available):
 * an undoable operation that applies one change to the models of a session. */
package org.topbraid.core.change;

import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.topbraid.core.session.ISession;

public class ChangeOperation extends AbstractOperation {

	private final IChange change;

	private final ISession session;

	public ChangeOperation(IChange change, ISession session) {
		super(String.valueOf(change));
		this.change = change;
		this.session = session;
	}

	public ISession getSession() {
		return session;
	}

	@Override
	public boolean canExecute() {
		return session != null;
	}

	public IStatus execute(IProgressMonitor monitor, IAdaptable info) {
		change.execute(session);
		return Status.OK_STATUS;
	}

	@Override
	public String toString() {
		return getLabel();
	}
}
