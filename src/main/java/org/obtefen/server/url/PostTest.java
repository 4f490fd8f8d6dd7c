/*
 * Sends form and multipart POST requests to the test server and asserts on the status and body of
 * each reply. post and postUpload both build a PostMethod from a server-relative path.
 * executeAndCheck then runs it, parses the reply as HTML and compares the status with the one
 * given to the constructor. deleteProject is a post call with fixed form fields.
 */
package org.obtefen.server.url;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import junit.framework.Assert;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.topbraid.javax.util.StaticUtils;

public class PostTest extends AbstractURLTest {

	/**
	 * The status every POST from this instance must return; the no-argument constructor uses 200.
	 */
	protected final int expectedResponseCode;
	
	public PostTest(int status) {
		super();
		this.expectedResponseCode = status;
	}

	public PostTest() {
		this(HttpStatus.SC_OK);
	}
	
	/**
	 * Sends the file as a multipart part named by param, followed by the name-value pairs in
	 * params as string parts.
	 */
	void postUpload(String url, String param, File data, String ... params) throws IOException {
		List<Part> args = new ArrayList<Part>();
		args.add(new FilePart(param, data));
		PostMethod filePost = new PostMethod(getURL(url));		
		postDetail(filePost, args, params);
		
	}

	void post(String url, String ... params) throws IOException {
		PostMethod post = new PostMethod(getURL(url));
		// params holds name-value pairs, for example "a","1","b","2". An odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < params.length; i = i +2) {
			post.addParameter(params[i], params[i+1]);
		}
		executeAndCheck(post);
	}

	
	public static String getURL(String url) {
		// The path is appended as is, so it should start with "/", as "/tbl/deleteProject" does.
		return SERVER_URL + url;
	}
	

	private void postDetail(PostMethod filePost, List<Part> args, String... params)  throws IOException, HttpException {
		for(int i = 0; i < params.length; i = i +2) {
			args.add(new StringPart(params[i], params[i+1]));
		}
		filePost.setRequestEntity(new MultipartRequestEntity(args.toArray(new Part[0]), filePost.getParams())); 
		executeAndCheck(filePost);
	}
	
	
	private void executeAndCheck(PostMethod method)	throws IOException, HttpException {
		// Raises the HttpMethodBase logger to SEVERE while the request runs to quiet its
		// lower-level messages. The finally block restores the old level even when the request
		// fails.
		Logger logger = Logger.getLogger(HttpMethodBase.class.getName());
		final Level oldLevel = logger.getLevel();
		debugCopy = null;
		try {
			logger.setLevel(Level.SEVERE);
			HttpClient client = new HttpClient();
			int status = client.executeMethod(method);
			
			// Records the request URI before the body is checked.
			setURL(new URL(method.getURI().toString()));
			// The body is parsed before the status is compared, so a bad status still has its page
			// checked.
			checkHtmlDocument(method.getResponseBodyAsStream());
			Assert.assertEquals("Post HTTP status: " + method.getPath(), expectedResponseCode, status);
		} catch (Throwable e) {
			// Any failure first dumps the HTML copy and is then rethrown unchecked, so the test
			// still fails.
			dumpHtmlCopy();
			StaticUtils.throwUnchecked(e);
		} finally {
			logger.setLevel(oldLevel);
			method.releaseConnection();
		}
	}

	
	public void deleteProject(String projectName) throws IOException {
		post("/tbl/deleteProject", "delName", "project", "appName", projectName);
	}



}
