package org.obtefen.server.servlet;

import java.io.IOException;

import org.w3c.dom.Document;

/**
 * Interface for accessing parts of a Http response.
 * 
 * 
 */
public interface IHttpResponsePart {
		
	/**
	 * A document should be formated in human readable manner when serialized.
	 * It is not guaranteed that it will be.
	 */
	void addDoc(Document doc) throws IOException;
		
	void sendError(String title, String message, String suggestion, Integer code);
	
	IPrintWriterProxy getWriter() throws IOException;
	
	void setContentType(String contentType);
	
	void setCharacterEncoding(String enc);	
	
}
