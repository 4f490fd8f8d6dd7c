/*
 * Implements the Eclipse operation history without storing anything. execute runs an operation at
 * once and disposes it. add, approver and listener registration, closeOperation and dispose do
 * nothing. canUndo and canRedo return false, and the other undo, redo, limit and history calls
 * throw UnsupportedOperationException. Callers should check canUndo or canRedo rather than call
 * undo or redo.
 */
package org.obtefen.server.change;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.ICompositeOperation;
import org.eclipse.core.commands.operations.IOperationApprover;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;

/**
 * Operation history that keeps no history: operations are executed directly,
 * and methods that would need a history are unsupported.
 */
public class DummyOperationHistory implements IOperationHistory
{
    /**
     * The operation is dropped, so later history queries have nothing to return.
     */
    public void add(IUndoableOperation operation)
    {
    }

    /**
     * Approvers are not stored, so execute consults none.
     */
    public void addOperationApprover(IOperationApprover approver)
    {
    }

    /**
     * Listeners are not stored and are never notified.
     */
    public void addOperationHistoryListener(IOperationHistoryListener listener)
    {
    }

    public boolean canRedo(IUndoContext context)
    {
        return false;
    }

    public boolean canUndo(IUndoContext context)
    {
        return false;
    }

    /**
     * A no-op; openOperation throws, so a composite operation is never open here.
     */
    public void closeOperation
    (boolean operationOK,
     boolean addToHistory,
     int mode)
    {
    }

    public void dispose
    (IUndoContext context,
     boolean flushUndo,
     boolean flushRedo,
     boolean flushContext)
    {
    }

    /**
     * A null operation fails the Eclipse Assert with a runtime exception. Cancellation becomes
     * CANCEL_STATUS. An ExecutionException from the operation propagates and skips dispose.
     */
    public IStatus execute
    (IUndoableOperation operation,
     IProgressMonitor monitor,
     IAdaptable info)
        throws ExecutionException
    {
        Assert.isNotNull(operation);

        // Check the status of the operation.
        if (!operation.canExecute())
        {
            // The operation was not run and is not disposed on this path.
            return OPERATION_INVALID_STATUS;
        }

        // execute the operation.
        IStatus status;
        try
        {
            status = operation.execute(monitor, info);
        }
        catch (OperationCanceledException e)
        {
            status = Status.CANCEL_STATUS;
        }

        // no listeners are notified

        operation.dispose();

        // Returns the operation's own status, or CANCEL_STATUS if it was cancelled.
        return status;
    }

    public int getLimit(IUndoContext context)
    {
        throw new UnsupportedOperationException("TBLOperationHistory keeps no history");
    }

    public IUndoableOperation[] getRedoHistory(IUndoContext context)
    {
        throw new UnsupportedOperationException("TBLOperationHistory keeps no history");
    }

    public IUndoableOperation getRedoOperation(IUndoContext context)
    {
        throw new UnsupportedOperationException("TBLOperationHistory keeps no history");
    }

    public IUndoableOperation[] getUndoHistory(IUndoContext context)
    {
        throw new UnsupportedOperationException("TBLOperationHistory keeps no history");
    }

    public IUndoableOperation getUndoOperation(IUndoContext context)
    {
        throw new UnsupportedOperationException("TBLOperationHistory keeps no history");
    }

    /**
     * Throws instead of opening a composite, so closeOperation always has nothing to close.
     */
    public void openOperation(ICompositeOperation operation, int mode)
    {
        throw new UnsupportedOperationException("TBLOperationHistory keeps no history");
    }

    public void operationChanged(IUndoableOperation operation)
    {
        throw new UnsupportedOperationException("TBLOperationHistory keeps no history");
    }

    public IStatus redo(IUndoContext context, IProgressMonitor monitor, IAdaptable info)
        throws ExecutionException
    {
        throw new UnsupportedOperationException("TBLOperationHistory keeps no history");
    }

    public IStatus redoOperation
    (IUndoableOperation operation,
     IProgressMonitor monitor,
     IAdaptable info)
        throws ExecutionException
    {
        throw new UnsupportedOperationException("TBLOperationHistory keeps no history");
    }

    /**
     * Matches add: nothing is stored, so nothing is removed.
     */
    public void removeOperationApprover(IOperationApprover approver)
    {
    }

    public void removeOperationHistoryListener(IOperationHistoryListener listener)
    {
    }

    /**
     * Throws because no stored operation exists to replace.
     */
    public void replaceOperation(IUndoableOperation operation, IUndoableOperation[] replacements)
    {
        throw new UnsupportedOperationException("TBLOperationHistory keeps no history");
    }

    /**
     * Throws with its own message; getLimit throws as well.
     */
    public void setLimit(IUndoContext context, int limit)
    {
        throw new UnsupportedOperationException("TBLOperationHistory sets no limits");
    }

    /**
     * Reachable only if a caller ignores the false from canUndo.
     */
    public IStatus undo(IUndoContext context, IProgressMonitor monitor, IAdaptable info)
        throws ExecutionException
    {
        throw new UnsupportedOperationException("TBLOperationHistory keeps no history");
    }

    public IStatus undoOperation
    (IUndoableOperation operation,
     IProgressMonitor monitor,
     IAdaptable info)
        throws ExecutionException
    {
        throw new UnsupportedOperationException("TBLOperationHistory keeps no history");
    }
}
