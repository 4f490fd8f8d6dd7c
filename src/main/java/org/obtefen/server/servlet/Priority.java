package org.obtefen.server.servlet;

/**
 * Give different tasks different Priorities.
 * 
 * 
 */
enum Priority {
	High(1), Normal(5), Low(10);

	Integer priority;

	Priority(final Integer priority) {
		this.priority = priority;
	}
}
