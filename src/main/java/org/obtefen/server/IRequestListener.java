package org.obtefen.server;

import javax.servlet.http.HttpServletRequest;

/**
 * Hears of every request the servlet receives, at its start and at its end.
 */
public interface IRequestListener {

	void receivedRequest(HttpServletRequest request);

	void endReceivedRequest(HttpServletRequest request);
}
