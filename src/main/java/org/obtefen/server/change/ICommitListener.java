package org.obtefen.server.change;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.topbraid.core.change.TripleChangeRecord;
import org.topbraid.core.session.ISession;

/**
 * Interface for listeners to be notified before and after commit operations.
 */
public interface ICommitListener 
{
	/**
	 * Signals the start of a commit process. Can be used for example to lock tools.
	 * Will be called before the start of commit process. Clients should do a minimum
	 * here (e.g. lock tools).
	 * @param session  Session
	 * @param changes The queue of changes
	 * @param monitor  Progress monitor
	 */
	public void beforeCommit(ISession session, Collection<TripleChangeRecord> changes, 
			IProgressMonitor monitor);

	/**
	 * Signals the completion of a commit process.
	 * @param session  Session
	 * @param changes The queue of changes
	 * @param monitor  Progress monitor
	 */
	public void afterCommit(ISession session, Collection<TripleChangeRecord> changes, 
			IProgressMonitor monitor);
}
