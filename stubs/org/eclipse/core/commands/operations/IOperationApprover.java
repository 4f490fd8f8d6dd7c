/* Stand-in for Eclipse's org.eclipse.core.commands.operations.IOperationApprover (no Eclipse jar is used): a parameter type only. */
package org.eclipse.core.commands.operations;

public interface IOperationApprover {
}
