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
	private final String lock;
	private final ServletRunner sr;
	
	public MyRunnable(String lock, ServletRunner sr) {
		this.lock = lock;
		this.sr = sr;
	}
	
	public void run() {
		try {
			ServletUnitClient client = sr.newClient();
			WebResponse response = client
					.getResponse("http://localhost/tbl/testservlet?action=" + lock + "&clientSessionId="+lock);
			if (lock.startsWith("read") && response != null && ! response.getText().contains("wait=\"true\"")) {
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
