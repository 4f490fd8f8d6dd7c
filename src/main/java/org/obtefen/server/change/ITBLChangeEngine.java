package org.obtefen.server.change;

import org.eclipse.core.runtime.IProgressMonitor;
import org.topbraid.core.TBException;
import org.topbraid.core.change.ChangeOperation;
import org.topbraid.core.change.IChangeEngine;

/**
 * The change engine for TopBraid Live. 
 */
public interface ITBLChangeEngine extends IChangeEngine 
{
    /**
     * Commits the changes from this operation.
     * 
     * @param monitor
     *            Progress Monitor
     * @return Number of committed changes
     * @throws TBException
     *            if the commit fails
     */
    public int commitChanges(IProgressMonitor monitor) throws TBException;

    /**
     * Get the list of queued up changes. A ChangeOperation represents all
     * changes to triples of one change source that a tool does.
     * <p>
     * The returned Array of ChangeOperations is a copy of the the
     * internally used list. The ChangeOperations are not copied. Clients 
     * must not manipulate the ChangeOperations.
     * </p>
     * 
     * @return The array of pending ChangeOperations
     */
    public ChangeOperation[] getUncommittedChanges();

    /**
     * Roll-back all uncommitted changes, if there is such a change.
     * 
     * @return Number of rolled-back changes
     */
    public int rollBackChanges();
}
