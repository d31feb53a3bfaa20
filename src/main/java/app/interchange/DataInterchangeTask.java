/*
 * Sends an XML request body to a data interchange web service on a background thread and passes a
 * result string to a listener. The constructor builds the service address from a stored URL
 * preference. doInBackground chooses the HTTPS or plain path from that address's protocol, and
 * both paths read the whole reply and hand it to parseResponse. parseResponse stores its output in
 * the shared result field, which onPostExecute then delivers to the listener on the UI thread.
 * Results are "name=value" pairs separated by semicolons, flattened XML, or "Error:..." codes.
 */
package app.interchange;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import app.demo.TelehealthUploader;
import app.medical.LocalDatabaseSchema;
import app.util.PreferencesUtils;
import app.util.XmlUtils;
import callback.InterchangeListener;

public class DataInterchangeTask extends AsyncTask<String, Integer, String>
{
	private final String requestId;
	private final String requestType;
	private final String requestBody;
	/**
	 * Holds the base service address with no query; each post appends "?op=" and the operation
	 * name.
	 */
	private final String endpointUrl;
	private final String operationName;
	private boolean notifyOnError;
	private boolean notifyOnSuccess;
	/**
	 * Set by parseResponse, or by the catch in doInBackground, and read later by onPostExecute on
	 * the UI thread.
	 */
	private Object result;
	private final InterchangeListener listener;
	private final int timeoutMs = 10000;
	
	public DataInterchangeTask(final Context context, final String interchangeRequestId, final String messageId, final String siRequestType, final String xmlBody, final InterchangeListener listener, boolean notifyListenerOnError, boolean notifyListenerOnSuccess)
	{
		// An empty preference leaves only the service path, which new URL rejects in
		// doInBackground, so the task ends with the connection error code.
		String siDeliveryUrl = PreferencesUtils.getPreference(context, "TEMP_TELEHEALTH_URL", "").toString();
		if (siDeliveryUrl.toLowerCase(Locale.US).contains("/DeliverData".toLowerCase(Locale.US)))
		{
			int findStart = siDeliveryUrl.toLowerCase(Locale.US).indexOf("/DeliverData".toLowerCase(Locale.US));
			siDeliveryUrl = siDeliveryUrl.toLowerCase(Locale.US).substring(0, findStart);
		}
        requestId = interchangeRequestId;
		requestType = siRequestType;
		requestBody = xmlBody;
		operationName = messageId;
		notifyOnError = notifyListenerOnError;
		notifyOnSuccess = notifyListenerOnSuccess;
		endpointUrl = siDeliveryUrl + "/WebService/WS_DataInterchangeService.asmx";
		this.listener = listener;
	}

    /**
     * Walks the tree depth first and accumulates "name=value;" text into values. A node with
     * several children recurses into each one, a node with one child emits its own name and that
     * child's value, and a node with no children adds nothing. For example,
     * <R><A>1</A><B>2</B></R> gives "A=1;B=2;". For <R><A>1</A></R>, R has one element child whose
     * node value is null, so the output is "R=;A=1;".
     */
    private String appendNodeValues(Node parent, String values)
	{
		if (parent != null)
		{
			if (parent.getChildNodes().getLength() > 0)
			{
				if (parent.getChildNodes().getLength() > 1)
				{
					for (int i = 0; i < parent.getChildNodes().getLength(); ++i)
					{
						Node node = parent.getChildNodes().item(i);
						values = appendNodeValues(node, values);
					}
				}
				else
				{
					String nodeName = parent.getNodeName();
					Node x = parent.getChildNodes().item(0);
					String nodeValue = x.getNodeValue();
					// Element children have a null node value, which would otherwise print as
					// "null".
					if (nodeValue == null) { nodeValue = ""; }
					values = values + String.format("%s=%s;", nodeName, nodeValue);
					if (x.getChildNodes().getLength() > 0)
					{
						values = appendNodeValues(x, values);
					}
				}
			}
		}
		return values;
	}

	/**
	 * The reply is parsed twice. The first pass reads the envelope and takes the text of the first
	 * child of the first DataInterchangeResult element. That text is itself an XML document, and
	 * the second pass parses it.
	 */
	private String parseResponse(int httpStatusCode, String httpStatusMessage, String siResponseXml)
	{
		String interchangeResult = "";
		if (TelehealthUploader.isUploadSuccessful(httpStatusCode, httpStatusMessage, true))
		{
			try
			{
				DocumentBuilderFactory dbFactory;
				DocumentBuilder dBuilder;
				Document doc;
				InputSource jsonSource;
				Node responseXmlNode;

				dbFactory = DocumentBuilderFactory.newInstance();
				dBuilder = dbFactory.newDocumentBuilder();
				jsonSource = new InputSource();
				jsonSource.setCharacterStream(new StringReader(siResponseXml));
				doc = dBuilder.parse(jsonSource);

				responseXmlNode = doc.getElementsByTagName("DataInterchangeResult").item(0).getChildNodes().item(0);
				String strResultJson = responseXmlNode.getNodeValue();

				// Find the result of the request
				dbFactory = DocumentBuilderFactory.newInstance();
				dBuilder = dbFactory.newDocumentBuilder();
				jsonSource = new InputSource();
				jsonSource.setCharacterStream(new StringReader(strResultJson));
				doc = dBuilder.parse(jsonSource);

				// The first letter of requestType selects the result format. A type starting with
				// any other letter leaves the result empty.
				if (requestType.startsWith("Q"))
				{
					responseXmlNode = doc.getElementsByTagName("QueryResult").item(0);
					for (int i = 0; i < doc.getElementsByTagName("QueryResult").item(0).getChildNodes().getLength(); ++i)
					{
						String str = doc.getElementsByTagName("QueryResult").item(0).getChildNodes().item(i).getNodeName();
						String str2 = doc.getElementsByTagName("QueryResult").item(0).getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
						interchangeResult += String.format("%s=%s;", str, str2);
					}
					// The result for Q requests comes from walking the first QueryResult element
					// with appendNodeValues.
					interchangeResult = appendNodeValues(responseXmlNode, "");
				}
				else if (requestType.startsWith("A"))
				{                                         
					interchangeResult = XmlUtils.flattenXml(strResultJson);
				}
				else if (requestType.startsWith("F"))
				{
					doc.getElementsByTagName("FunctionResult");
					// Each direct child of the first FunctionResult contributes its name and the
					// value of its own first child.
					for (int i = 0; i < doc.getElementsByTagName("FunctionResult").item(0).getChildNodes().getLength(); ++i)
					{
						String str = doc.getElementsByTagName("FunctionResult").item(0).getChildNodes().item(i).getNodeName();
						String str2 = doc.getElementsByTagName("FunctionResult").item(0).getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
						interchangeResult += String.format("%s=%s;", str, str2);
					}
				}
				else if (requestType.startsWith("M"))
				{
					interchangeResult = XmlUtils.flattenXml(strResultJson);
				}

				// Drops the last separator, so "A=1;B=2;" becomes "A=1;B=2".
				if (interchangeResult.endsWith(";"))
				{
					interchangeResult = interchangeResult.substring(0, interchangeResult.length() - 1);
				}
				result = interchangeResult;
				return interchangeResult;
			}
			catch (Exception e)
			{
				// Any failure here yields "Error:ERROR_XML_PARSE". This includes malformed XML and
				// a missing element, which gives a null item and so a NullPointerException.
				interchangeResult = String.format("%s:%s", "Error", "ERROR_XML_PARSE");
			}
		}
		else
		{
			if (httpStatusMessage.length() > 0)
			{
				// A status message of "FAIL" gives "Error:ERROR_RESPONSE_CODE:FAIL". With an empty
				// message, status 500 gives "Error:ERROR_RESPONSE_CODE:500".
				interchangeResult = String.format("%s:%s:%s", "Error", "ERROR_RESPONSE_CODE", httpStatusMessage);
			}
			else
			{
				interchangeResult = String.format("%s:%s:%s", "Error", "ERROR_RESPONSE_CODE", httpStatusCode);
			}
		}
		result = interchangeResult;
		return interchangeResult;
	}

	/**
	 * Any exception from either post maps to the connection error code. This includes a bad URL, a
	 * timeout, or the IOException that HttpURLConnection throws from getInputStream for statuses
	 * of 400 and above. The listener still receives a value through the result field.
	 */
	@Override
	protected String doInBackground(String... params)
	{
		try
		{
			String urlProtocol = new URL(endpointUrl).getProtocol();
			if (urlProtocol.toLowerCase(Locale.US).equals("https"))
			{
				return postXmlOverHttps(true, params);
			}
			return postPlain(params);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = String.format("%s:%s", "Error", "ERROR_CONNECTION_TIMEOUT");
		}
		return "Error:ERROR_CONNECTION_TIMEOUT";
	}

    @SuppressWarnings("unused")
    protected String postPlain(String... params) throws IOException
    {
        // The service operation is chosen by the op query parameter. The body is always taken from
        // requestBody, not from params.
        URL connectURL = new URL(endpointUrl + "?op=" + operationName);
        HttpURLConnection connection = (HttpURLConnection) connectURL.openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/plain;charset=utf-8");
        // Allows up to 120 seconds to connect, but each read blocks for at most 5 seconds.
        connection.setConnectTimeout(120000);
        connection.setReadTimeout(5000);
        try
        {
            DataOutputStream request = new DataOutputStream(connection.getOutputStream());
            request.write(requestBody.getBytes("UTF-8"));
            request.flush();
            request.close();
            InputStream responseStream = new BufferedInputStream(connection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
            StringBuilder stringBuilder = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                // Each line gets "\r\n" appended, so a non-empty body always ends with those two
                // characters.
                stringBuilder.append(line + "\r\n");
            }
            reader.close();
            String response = stringBuilder.toString();
            responseStream.close();
            int code = connection.getResponseCode();
            connection.disconnect();
            // The body is passed as the status message only when it is 1 to 4 characters long. For
            // example, "OK" read back as "OK\r\n" has length 4 and is passed, while an empty body
            // passes "".
            return parseResponse(code, (response.length() > 0 && response.length() <= 4) ? response : "", response);
        }
        finally
        {
            // Releases the connection when writing or reading throws, before the exception reaches
            // doInBackground.
            connection.disconnect();
        }
    }

	@SuppressWarnings("unused")
	protected String postXmlOverHttps(boolean useTls, String... strings) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		URL url = new URL(endpointUrl + "?op=" + operationName);
		final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		// A host is accepted only if the platform's default check passes and the host matches,
		// ignoring case, the host of some entry in gatewayUrls. Entries that fail to parse as URLs
		// are skipped, and an empty list rejects every host.
		HostnameVerifier gatewayVerifier = new HostnameVerifier()
		{
			@Override
			public boolean verify(String s, SSLSession sslSession)
			{
				if (!defaultVerifier.verify(s, sslSession))
				{
					return false;
				}
				for (String nextGatewayUrl : LocalDatabaseSchema.gatewayUrls)
				{
					try
					{
						URL nextUrl = new URL(nextGatewayUrl);
						if (nextUrl.getHost().toLowerCase(Locale.US).equals(s.toLowerCase(Locale.US)))
						{
							return true;
						}
					}
					catch (Exception e)
					{
						// Move along
					}
				}
				return false;
			}
		};
		HttpsURLConnection connection;
		if (useTls)
		{
			// Passing null key and trust managers makes the context use the platform defaults,
			// here with a new SecureRandom.
			SSLContext ssl_ctx = SSLContext.getInstance("TLS");
			ssl_ctx.init(null, null, new SecureRandom());
			connection = (HttpsURLConnection) url.openConnection();
			connection.setSSLSocketFactory(ssl_ctx.getSocketFactory());
		}
		else
		{
			connection = (HttpsURLConnection) url.openConnection();
		}
		connection.setHostnameVerifier(gatewayVerifier);
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setRequestProperty("Cache-Control", "no-cache");
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		connection.setConnectTimeout(120000);
		connection.setReadTimeout(5000);
		
		try
		{
			DataOutputStream request = new DataOutputStream(connection.getOutputStream());
			request.write(requestBody.getBytes("UTF-8"));
			request.flush();
			request.close();
		
			// Reads the status once before opening the body stream; the code is fetched again
			// below for parseResponse.
			connection.getResponseCode();
			InputStream responseStream = new BufferedInputStream(connection.getInputStream());
			BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
			StringBuilder stringBuilder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				stringBuilder.append(line + "\r\n");
			}
			reader.close();
			String response = stringBuilder.toString();
			responseStream.close();
			int code = connection.getResponseCode();
			connection.disconnect();
			return parseResponse(code, (response.length() > 0 && response.length() <= 4) ? response : "", response);
		}
		finally
		{
			connection.disconnect();
		}
	}

    /**
     * Runs on the UI thread and sends the result field rather than msg. With no listener, the
     * outcome is dropped.
     */
    @Override
    protected void onPostExecute(String msg)
    {
        if (listener != null)
        {
            listener.onResult(requestId, requestType, result);
        }
    }

    /**
     * Forwards progress values unchanged, tagged with this request's id and type.
     */
    @Override
    protected void onProgressUpdate(Integer... values)
    {
        if (listener != null)
        {
			listener.onProgressUpdate(requestId, requestType, values);
        }
    }
}
