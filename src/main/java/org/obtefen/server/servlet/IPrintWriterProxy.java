package org.obtefen.server.servlet;

import java.io.PrintWriter;

/**
 * Offers printing, closing and access to an underlying PrintWriter through one interface.
 */
public interface IPrintWriterProxy {

	void close();
	
	PrintWriter getPrintWriter();
	
	void print(Object obj);
		
	void println(String str);
	
}
