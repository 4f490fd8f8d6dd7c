/*
 * In-memory graph whose shared transaction handler reports transaction support but does nothing on
 * begin, commit or abort.
 */
package org.obtefen.server.users;

import com.hp.hpl.jena.graph.TransactionHandler;
import com.hp.hpl.jena.mem.faster.GraphMemFaster;
import com.hp.hpl.jena.shared.Command;

import org.topbraid.jenax.model.JenaUtil;

/** A memory graph that doesn't do transactions.
 */
public class GraphWithFakeTransactionHandler extends GraphMemFaster {
	/**
	 * Static and stateless, so every instance of this graph hands out the same handler.
	 */
	final static TransactionHandler transactionHandler = new TransactionHandler() {
		
		public void abort() { }
		
		public void begin() { }
		
		public void commit() { }
		
		// Runs the command at once and returns its result; nothing is undone if it throws.
		public Object executeInTransaction(Command c) { return c.execute(); }
		
		public boolean transactionsSupported() { return true; }
	};

	public GraphWithFakeTransactionHandler() {
		super(JenaUtil.NoReification);
	}

	@Override
	public TransactionHandler getTransactionHandler() {
		return transactionHandler; 
	}
	

}
