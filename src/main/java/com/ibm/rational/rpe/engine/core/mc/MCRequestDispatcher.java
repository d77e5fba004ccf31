/*
 * Client for a remote monitoring service, reached over HTTP or HTTPS with Basic authentication
 * built from MCData's user and password. createJob posts run details to the host's jobs endpoint
 * and reads the new job's URL from the XML reply. updateJobStatus, postEvent and getJobStatus
 * first create a job when MCData holds no job URL; they then PUT a status to that URL, POST an
 * event to the events endpoint, or GET the job and read its status element. Every request sends
 * Connection: close and is disconnected in a finally block, and non-200 replies and I/O or XML
 * errors become RPEException.
 */
package com.ibm.rational.rpe.engine.core.mc;

import com.ibm.rational.rpe.api.docgen.mc.MCData;
import com.ibm.rational.rpe.common.defs.BuildInfo;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.utils.Base64Coder;
import com.ibm.rational.rpe.common.utils.RPEException;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class MCRequestDispatcher {
	/**
	 * Element and attribute names are compared case-insensitively against local names, so any
	 * namespace prefix on the reply's job, about and status items is ignored.
	 */
	private static final String ELEM_JOB = "job";
	private static final String ATTR_RDF_ABOUT = "about";
	private static final String ELEM_RPEMC_STATUS = "status";
	private static final String UTF_8 = "UTF-8";
	private static final String APPLICATION_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";
	private static final String APPLICATION_XML = "application/xml";
	private static final String METHOD_POST = "POST";
	private static final String METHOD_PUT = "PUT";
	private static final String METHOD_GET = "GET";
	private static final String BASIC_AUTHENTICATION = "Basic ";
	private static final String REQUEST_PROPERTY_CONTENT_TYPE = "Content-Type";
	private static final String REQUEST_PROPERTY_AUTHORIZATION = "Authorization";
	private static final String REQUEST_PROPERTY_CONNECTION = "Connection";
	private static final String REQUEST_VALUE_CLOSE = "close";
	private static final String SSL = "SSL";
	/**
	 * Every response code other than 200 counts as failure, including other 2xx codes.
	 */
	private static final int HTTP_OK = HttpURLConnection.HTTP_OK;
	/**
	 * Appended directly to MCData's host URL to form the job-creation and event endpoints; status
	 * updates and status reads use the job URL itself instead.
	 */
	private static final String RPEMONITORING_JOBS = "/jobs";
	private static final String RPEMONITORING_EVENTS = "/events";
	
	
	/**
	 * Builds the Basic credential from user:password, where a null user or password counts as
	 * empty. For example, user admin with a null password encodes the text admin: .
	 */
	private static String encodeAuthentication(String username, String password)
			throws UnsupportedEncodingException {
		if (username == null)
			username = "";
		if (password == null)
			password = "";
		return Base64Coder.encodeString(username + ":" +  password);
	}
	
	/**
	 * The job's UUID is the last segment of its URL, as MCURLUtils.getLastSegment extracts it.
	 */
	private static String getJobUUID(String jobURL) {
		return MCURLUtils.getLastSegment(jobURL);
	}
	
	/**
	 * Streams the reply until the first job element that has an about attribute and returns that
	 * attribute's value. If no such element appears, the whole stream is read and null is
	 * returned, which createJob passes back unchanged.
	 */
	private static String readJobURL(InputStream is) throws XMLStreamException, FileNotFoundException {

		XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
		// server responses must not pull in external entities
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(is, UTF_8);

		int readerEvent;
		String attrName;
		String attrValue;
		while (reader.hasNext()) {
	
			readerEvent = reader.next();
			if(readerEvent == XMLStreamConstants.START_ELEMENT &&
			   reader.getLocalName().equalsIgnoreCase(ELEM_JOB)) {
				// A job element without an about attribute is skipped, and scanning continues with
				// later elements.
				for(int i=0; i < reader.getAttributeCount(); i++) {
					attrName = reader.getAttributeLocalName(i);
					if(attrName.equalsIgnoreCase(ATTR_RDF_ABOUT))	{
						attrValue = reader.getAttributeValue(i);						
						reader.close();
						return attrValue;						
					}
				}
			}
		}
		reader.close();
		return null;
	}
		
	/**
	 * Concatenates every text chunk after the first status start tag and stops at the first end
	 * tag that follows, so text split across several CHARACTERS events is joined. With no status
	 * element the result is an empty string, not null.
	 */
	private static String readJobStatus(InputStream is)
			throws XMLStreamException, FileNotFoundException {

		XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
		// server responses must not pull in external entities
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(is, UTF_8);

		int readerEvent;
		boolean inStatus = false;
		String status = "";

		while (reader.hasNext()) {

			readerEvent = reader.next();
			if (readerEvent == XMLStreamConstants.START_ELEMENT &&
					reader.getLocalName().equalsIgnoreCase(ELEM_RPEMC_STATUS)) {
				inStatus = true;
			}
			if (inStatus && readerEvent == XMLStreamConstants.CHARACTERS) {
				status += reader.getText();
			}
			if (inStatus && readerEvent == XMLStreamConstants.END_ELEMENT) {
				break;
			}
		}
		reader.close();
		return status;
	}
		
	/**
	 * Sends the run's details as a URL-encoded form and returns the job URL from the reply. The
	 * run field joins executedOn and the docgen type; for example, nightly and PDF become nightly
	 * (PDF) before encoding.
	 */
	public static String createJob(MCData data) throws RPEException {
		HttpURLConnection urlConn = null;
		URL endpointURL = null;
		DataOutputStream cgiInput = null;
		String jobURL = null;
		
		String urlString = data.getHostURL() + RPEMONITORING_JOBS;
		
		try {
			endpointURL = new URL(urlString);
			urlConn = (HttpURLConnection)endpointURL.openConnection();
			
			// Only HTTPS connections get the socket factory from setupSSLConnection; plain HTTP
			// goes out unchanged.
			if (urlConn instanceof HttpsURLConnection) {
				setupSSLConnection(urlConn);
			}
			
			urlConn.setRequestProperty(REQUEST_PROPERTY_AUTHORIZATION,
									   BASIC_AUTHENTICATION + encodeAuthentication(data.getUser(), data.getPassword()));
			urlConn.setRequestMethod(METHOD_POST);
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			urlConn.setRequestProperty(REQUEST_PROPERTY_CONTENT_TYPE,
									   APPLICATION_X_WWW_FORM_URLENCODED);
			urlConn.setRequestProperty(REQUEST_PROPERTY_CONNECTION, REQUEST_VALUE_CLOSE);
			
			// The body is written and the stream closed before getResponseCode reads the reply.
			// connect is ignored once opening the output stream has already connected.
			cgiInput = new DataOutputStream(urlConn.getOutputStream());
			
			String content = "";
			// URLEncoder.encode throws NullPointerException for null, so executedFrom, executedBy
			// and the build number must be non-null; that exception is not among those caught
			// below.
			content += "machine=" + URLEncoder.encode(data.getExecutedFrom(), UTF_8);
			content += "&client=" + URLEncoder.encode(data.getExecutedBy(), UTF_8);
			content += "&status=" + URLEncoder.encode("http://www.ibm.com/rational/rpe/mc:running", UTF_8);
			content += "&build=" + URLEncoder.encode(BuildInfo.getBuildNumber(), UTF_8);
			content += "&run=" + URLEncoder.encode(data.getExecutedOn() + " (" + data.getDocgenType() + ")", UTF_8);
			content += "&version=" + URLEncoder.encode("1.1.2.2", UTF_8);
			
			cgiInput.writeBytes(content);
			cgiInput.flush();
			cgiInput.close();
			
			urlConn.connect();
			
			int responseCode = urlConn.getResponseCode();
			
			// The response code is put into the localized message so callers can report what the
			// server returned.
			if (responseCode != HTTP_OK) {
				String msg = Messages.getInstance().getMessage("mc.error.jobcreatefailed", new String[]{Integer.toString(responseCode)});
				throw new RPEException(msg);
			}
			
			jobURL = readJobURL(urlConn.getInputStream());
			
		} catch (MalformedURLException e) {
			throw new RPEException(e);
		} catch (IOException e) {
			throw new RPEException(e);
		} catch (XMLStreamException e) {
			throw new RPEException(e);
		} finally {
			// Errors while disconnecting are ignored, so they cannot replace the exception or
			// result already on its way out.
			try {	
				if(urlConn != null)
					urlConn.disconnect();
			} catch (Exception e) {
				;
			} 
		}
		
		// Reached only when no exception was thrown, so failed attempts leave the error count
		// untouched.
		data.resetErrorCount();
		return jobURL;
	}
	
	/**
	 * Creates the job on first use and stores its URL in MCData, so later calls reuse it. The
	 * status is appended to the form body as given, without URL encoding, so callers must pass a
	 * value that is already form-safe.
	 */
	public static void updateJobStatus(MCData data, String status)
			throws RPEException {
		
		if (data.getJobURL() == null || data.getJobURL().equals("")) {
			String jobURL = createJob(data);
			data.setJobURL(jobURL);
		}
		
		HttpURLConnection urlConn = null;
		URL endpointURL = null;
		DataOutputStream cgiInput = null;
		
		String urlString = data.getJobURL();

		try {
			endpointURL = new URL(urlString);
			urlConn = (HttpURLConnection) endpointURL.openConnection();
			
			if (urlConn instanceof HttpsURLConnection) {
				setupSSLConnection(urlConn);
			}
			
			urlConn.setRequestProperty(REQUEST_PROPERTY_AUTHORIZATION,
					BASIC_AUTHENTICATION
							+ encodeAuthentication(data.getUser(), data.getPassword()));
			urlConn.setRequestMethod(METHOD_PUT);
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			urlConn.setRequestProperty(REQUEST_PROPERTY_CONTENT_TYPE,
					APPLICATION_X_WWW_FORM_URLENCODED);
			urlConn.setRequestProperty(REQUEST_PROPERTY_CONNECTION,
					REQUEST_VALUE_CLOSE);

			cgiInput = new DataOutputStream(urlConn.getOutputStream());

			String content = "status=" + status;

			cgiInput.writeBytes(content);
			cgiInput.flush();
			cgiInput.close();

			urlConn.connect();

			int responseCode = urlConn.getResponseCode();

			if (responseCode != HTTP_OK) {
		        String msg = Messages.getInstance().getMessage("mc.error.jobupdatefailed", new String[]{Integer.toString(responseCode)});
				throw new RPEException(msg);
			}
		} catch (MalformedURLException e) {
			throw new RPEException(e);
		} catch (IOException e) {
			throw new RPEException(e);
		} finally {
			try {	
				if(urlConn != null)
					urlConn.disconnect();
			} catch (Exception e) {
				;
			} 
		}

		data.resetErrorCount();
	}
	
	/**
	 * Reports the fixed live status through updateJobStatus, so it also creates the job when none
	 * exists yet.
	 */
	public static void sendLiveSignal(MCData data) throws RPEException {
		updateJobStatus(data, "http://www.ibm.com/rational/rpe/mc:live");
	}
	
	/**
	 * Events go to the host's events endpoint rather than to the job URL. The job is identified by
	 * its UUID in the form body, next to the URL-encoded description.
	 */
	public static void postEvent(MCData data, String description)
			throws RPEException {

		if (data.getJobURL() == null || data.getJobURL().equals("")) {
			String jobURL = createJob(data);
			data.setJobURL(jobURL);
		}

		HttpURLConnection urlConn = null;
		URL endpointURL = null;
		DataOutputStream cgiInput = null;

		// Taken after the job is ensured, so it reflects the URL that createJob has just stored
		// when there was none before.
		String jobUUID = getJobUUID(data.getJobURL());

		String urlString = data.getHostURL() + RPEMONITORING_EVENTS;

		try {

			endpointURL = new URL(urlString);
			urlConn = (HttpURLConnection) endpointURL.openConnection();
			
			if (urlConn instanceof HttpsURLConnection) {
				setupSSLConnection(urlConn);
			}
			
			urlConn.setRequestProperty(REQUEST_PROPERTY_AUTHORIZATION,
									   BASIC_AUTHENTICATION + encodeAuthentication(data.getUser(), data.getPassword()));
			urlConn.setRequestMethod(METHOD_POST);
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			urlConn.setRequestProperty(REQUEST_PROPERTY_CONTENT_TYPE,
									   APPLICATION_X_WWW_FORM_URLENCODED);
			urlConn.setRequestProperty(REQUEST_PROPERTY_CONNECTION, REQUEST_VALUE_CLOSE);

			cgiInput = new DataOutputStream(urlConn.getOutputStream());
			
			String contentPost = "content=" + URLEncoder.encode(description, UTF_8);
			contentPost += "&jobUUID=" + URLEncoder.encode(jobUUID, UTF_8);
			
			cgiInput.writeBytes(contentPost);
			cgiInput.flush();
			cgiInput.close();

			urlConn.connect();

			int responseCode = urlConn.getResponseCode();

			if (responseCode != HTTP_OK) {
		        String msg = Messages.getInstance().getMessage("mc.error.eventcreatefailed", new String[]{Integer.toString(responseCode)});
				throw new RPEException(msg);
			}

		} catch (MalformedURLException e) {
			throw new RPEException(e);
		} catch (IOException e) {
			throw new RPEException(e);
		} finally {
			try {	
				if(urlConn != null)
					urlConn.disconnect();
			} catch (Exception e) {
				;
			} 
		}

		data.resetErrorCount();
	}
	
	/**
	 * Reads the job's current status with a GET on its URL. No body is sent, so the content type
	 * header only labels the request. Returns the concatenated text of the reply's status element,
	 * or an empty string when there is none.
	 */
	public static String getJobStatus(MCData data) throws RPEException {
		
		if (data.getJobURL() == null || data.getJobURL().equals("")) {
			String jobURL = createJob(data);
			data.setJobURL(jobURL);
		}
		
		URL endpointURL = null;
		HttpURLConnection urlConn = null;
		String status = null;
		
		try {
			endpointURL = new URL(data.getJobURL());
			urlConn = (HttpURLConnection) endpointURL.openConnection();
			
			if (urlConn instanceof HttpsURLConnection) {
				setupSSLConnection(urlConn);
			}
			
			urlConn.setRequestProperty(REQUEST_PROPERTY_AUTHORIZATION,
									   BASIC_AUTHENTICATION + encodeAuthentication(data.getUser(), data.getPassword()));
			urlConn.setRequestMethod(METHOD_GET);
			urlConn.setRequestProperty(REQUEST_PROPERTY_CONTENT_TYPE, APPLICATION_XML);
			urlConn.setRequestProperty(REQUEST_PROPERTY_CONNECTION, REQUEST_VALUE_CLOSE);
			
			urlConn.connect();
			
			int responseCode = urlConn.getResponseCode();
			
			if (responseCode != HTTP_OK) {
		        String msg = Messages.getInstance().getMessage("mc.error.jobstatusfailed", new String[]{Integer.toString(responseCode)});
				throw new RPEException(msg);
			}
			
			status = readJobStatus(urlConn.getInputStream());
			
		} catch (MalformedURLException e) {
			throw new RPEException(e);
		} catch (IOException e) {
			throw new RPEException(e);
		} catch (XMLStreamException e) {
			throw new RPEException(e);
		} finally {
			try {	
				if(urlConn != null)
					urlConn.disconnect();
			} catch (Exception e) {
				;
			} 
		}
		
		data.resetErrorCount();
		return status;
	}
	
	/**
	 * The instanceof check makes this a no-op for non-HTTPS connections. When
	 * SSLContext.getInstance fails, context stays null and the connection keeps its existing
	 * socket factory.
	 */
	private static void setupSSLConnection(URLConnection urlConnection) {
		
		if (!(urlConnection instanceof HttpsURLConnection)) {
			return;
		}
		
		SSLContext context = null;
		
		try {
			context = SSLContext.getInstance(SSL);
			// null trust managers select the platform defaults, which validate the server certificate
			context.init(null, null, new SecureRandom());
		} catch (NoSuchAlgorithmException e) {}
		  catch (KeyManagementException e) {}
			
		if (context != null) {
			((HttpsURLConnection) urlConnection).setSSLSocketFactory(context.getSocketFactory());
		}
	}
	
}
