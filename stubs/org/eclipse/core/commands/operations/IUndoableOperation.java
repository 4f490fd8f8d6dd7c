/* Stand-in for Eclipse's org.eclipse.core.commands.operations.IUndoableOperation (no Eclipse jar is used). */
package org.eclipse.core.commands.operations;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Declares no undo, redo, label or context methods, unlike Eclipse's interface.
 */
public interface IUndoableOperation {

	boolean canExecute();

	IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException;

	void dispose();
}
