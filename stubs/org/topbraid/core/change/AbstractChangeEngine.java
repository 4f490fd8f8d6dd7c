/* Stand-in for the maker's org.topbraid.core.change.AbstractChangeEngine (library not available):
 * runs changes as ChangeOperations through an operation history, keeps the session's inferences
 * up to date and commits buffered graphs into the shared graphs and their files. */
package org.topbraid.core.change;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.topbraid.core.TB;
import org.topbraid.core.graph.BufferingGraph;
import org.topbraid.core.inference.DefaultSuperClassInference;
import org.topbraid.core.rdf.RDFModel;
import org.topbraid.core.util.ModelUtil;

import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.OntModelSpec;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

public abstract class AbstractChangeEngine implements IChangeEngine, IUndoContext {

	protected IOperationHistory operationHistory;

	/**
	 * The operation being executed.
	 */
	protected ChangeOperation currentOperation;

	/**
	 * Executes the change on the current session as a ChangeOperation.
	 */
	public void execute(IChange change) {
		execute(new ChangeOperation(change, TB.getSession()), null, null);
	}

	/**
	 * Executes the operation, then runs postExecutionRunnable (if not null).
	 */
	public abstract void execute(ChangeOperation operation, IProgressMonitor monitor, Runnable postExecutionRunnable);

	/**
	 * Runs the operation through the operation history and then post-processes it.
	 * The post-execution runnable is left to the caller.
	 *
	 * @param result receives the status of the operation in its first element
	 * @throws InvocationTargetException if the operation fails
	 */
	protected void execute(ChangeOperation operation, IProgressMonitor monitor, Runnable postExecutionRunnable, IStatus[] result)
			throws InvocationTargetException {
		try {
			result[0] = operationHistory.execute(operation, monitor, null);
		}
		catch (ExecutionException ex) {
			throw new InvocationTargetException(ex);
		}
		postProcessOperation(operation, monitor);
	}

	/**
	 * Called after each executed operation.
	 */
	protected void postProcessOperation(ChangeOperation operation, IProgressMonitor monitor) {
	}

	/**
	 * Recomputes the inferences of the operation's session over its base, imported and
	 * system models, and brings its inference model up to date with them.
	 */
	protected void updateInferences(ChangeOperation operation, IProgressMonitor monitor) {
		RDFModel model = operation.getSession().getModel();
		OntModel asserted = ModelFactory.createOntologyModel(OntModelSpec.OWL_MEM);
		for (Model m : ModelUtil.getRegularModels(model)) {
			if (m != null) {
				asserted.addSubModel(m, false);
			}
		}
		asserted.addSubModel(model.getSystemModel(), false);
		Model inferred = ModelUtil.createDefaultModel();
		new DefaultSuperClassInference().init(asserted, inferred, null);

		Model inf = model.getInferenceModel();
		inf.remove(inf.difference(inferred));
		inf.add(inferred.difference(inf));
	}

	/**
	 * Commits the buffered changes of the graph into its shared graph, which
	 * BufferingGraph.commit() writes to its preferred file, if it has one.
	 */
	protected void commitBufferingGraph(BufferingGraph graph) {
		graph.commit();
	}
}
