package org.obtefen.server.servlet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.resources.ResourcesPlugin;
import org.obtefen.server.handlers.AbstractHandler;

/**
 * A {@link TBLParentServlet} that also writes the time of each request,
 * tab separated, into a file of the workspace folder <code>.tracing</code>.
 */
public class TBLTracingServlet extends TBLParentServlet {

	private PrintStream trace;

	/**
	 * @return a new stream on a file, named by the time, in the given folder of the workspace root
	 */
	public static PrintStream createDotFolderPrintStream(String dotFolderName)
			throws FileNotFoundException, UnsupportedEncodingException {
		// The folder lies under the workspace root; mkdirs() does nothing if it already exists.
		File folder = new File(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile(), dotFolderName);
		folder.mkdirs();
		String name = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".txt";
		// Auto-flush is on, so each traced line reaches the file at once.
		return new PrintStream(new FileOutputStream(new File(folder, name)), true, "UTF-8");
	}

	@Override
	public void init() throws ServletException {
		// The server is started before the trace file is opened.
		super.init();
		try {
			trace = createDotFolderPrintStream(".tracing");
		} catch (IOException e) {
			throw new ServletException(e);
		}
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		long start = System.currentTimeMillis();
		try {
			super.service(req, resp);
		} finally {
			trace.println(req.getPathInfo() + "\t" + req.getParameter(AbstractHandler.ACTION_KEY) + "\t"
					+ (System.currentTimeMillis() - start));
		}
	}

	@Override
	public void destroy() {
		// Closed before the parent servlet is destroyed.
		trace.close();
		super.destroy();
	}

}
