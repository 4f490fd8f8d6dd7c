/*
 * Test helper that sends one request through the in-process servlet runner, using the action name
 * as both the action and the client session id.
 */
package org.obtefen.server.servlet;

import com.meterware.httpunit.WebResponse;
import com.meterware.servletunit.ServletRunner;
import com.meterware.servletunit.ServletUnitClient;

/**
 * Test only.
 * 
 * 
 */
public class MyRunnable implements Runnable {
	private final String action;
	private final ServletRunner servletRunner;
	
	public MyRunnable(String action, ServletRunner servletRunner) {
		this.action = action;
		this.servletRunner = servletRunner;
	}
	
	public void run() {
		try {
			ServletUnitClient client = servletRunner.newClient();
			WebResponse response = client
					.getResponse("http://localhost/tbl/testservlet?action=" + action + "&clientSessionId="+action);
			// Read actions whose reply lacks wait="true" keep this thread busy for a further 5
			// seconds, and so does any failure.
			if (action.startsWith("read") && response != null && ! response.getText().contains("wait=\"true\"")) {
				Thread.sleep(5000);
			}
		} catch (Throwable e) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e1) {
					// alright
			}
		}
	}
}
