/* Stand-in for Eclipse's org.eclipse.core.commands.operations.AbstractOperation (no Eclipse jar is used): a labelled operation with undo contexts. */
package org.eclipse.core.commands.operations;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractOperation implements IUndoableOperation {

	private final String label;
	private final List<IUndoContext> contexts = new ArrayList<IUndoContext>();

	public AbstractOperation(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void addContext(IUndoContext context) {
		if (!contexts.contains(context)) {
			contexts.add(context);
		}
	}

	public void dispose() {
	}
}
