/* Stand-in for Eclipse's org.eclipse.core.commands.operations.IOperationHistory (no Eclipse jar is used): only what is called on it. */
package org.eclipse.core.commands.operations;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public interface IOperationHistory {

	IStatus OPERATION_INVALID_STATUS = new Status(IStatus.ERROR, "org.eclipse.core.commands", "Operation is not valid", null);

	IStatus execute(IUndoableOperation operation, IProgressMonitor monitor, IAdaptable info) throws ExecutionException;
}
