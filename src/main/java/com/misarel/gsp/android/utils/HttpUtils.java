package com.misarel.gsp.android.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/*
 * HTTP GET, POST , Download files etc....
 */
public class HttpUtils {

	/**
	 * Gets bytes read so far and getContentLength() on each chunk; the full size is -1 when the
	 * server sends no length.
	 */
	public interface ProgressListener{
		void update(long progress,long fullSize);
	}

	/**
	 * Returns null unless both http.proxyHost and a nonzero http.proxyPort are set.
	 */
	public static HttpHost getProxy() {
		String proxyHost = getProxyHost();
		int proxyPort = getProxyPort();

		HttpHost proxy = null;
		if (proxyHost.length() > 0 && proxyPort != 0) {
			proxy = new HttpHost(proxyHost, proxyPort);
		}
		return proxy;
	}

	/**
	 * A new client on every call; the proxy is read from system properties each time, so setProxy
	 * affects later requests.
	 */
	public static DefaultHttpClient getHttpClient() {
		DefaultHttpClient client = new DefaultHttpClient();

		HttpHost proxy = getProxy();
		if (proxy != null) {
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
					proxy);
		}

		return client;
	}

	private static HttpResponse respFromUrl(String url) throws IOException {
		DefaultHttpClient client = getHttpClient();

		HttpGet getMethod = new HttpGet(url);
		HttpResponse resp = client.execute(getMethod);

		StatusLine status = resp.getStatusLine();
		int code = status.getStatusCode();
		// Any status outside 2xx raises IOException before the body is read.
		if (code < 200 || code >= 300) {
			throw new IOException("Response status is " + code
					+ ", not correct");
		}
		return resp;
	}

	/**
	 * read text from a Get request
	 * 
	 * @param url
	 *            -- The URL to request
	 * @return return the text, empty will return empty string
	 */
	public static String stringFromUrl(String url) throws IOException {
		HttpResponse resp = respFromUrl(url);
		HttpEntity entity = resp.getEntity();
		return entity == null ? "" : EntityUtils.toString(entity);
	}

	/**
	 * read bytes from a Get request
	 * 
	 * @param url
	 *            -- The URL to request
	 * @return return the bytes, empty will return empty byte array
	 */
	public static byte[] bytesFromUrl(String url) throws IOException {
		HttpResponse resp = respFromUrl(url);
		HttpEntity entity = resp.getEntity();
		return entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
	}

	private static HttpResponse respFromPost(String url,
			Map<String, String> postParams) throws IOException {
		DefaultHttpClient client = getHttpClient();
		HttpPost postMethod = new HttpPost(url);
		// fill in params
		List<NameValuePair> list = new ArrayList<NameValuePair>(
				postParams.size());

		for (Entry<String, String> entry : postParams.entrySet()) {
			list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}

		postMethod.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
		postMethod.setHeader("User-Agent", "AHC");

		HttpResponse resp = client.execute(postMethod);
		StatusLine status = resp.getStatusLine();
		int code = status.getStatusCode();
		if (code < 200 || code >= 300) {
			throw new IOException("Response status is " + code
					+ ", not correct");
		}
		return resp;
	}

	/**
	 * read bytes from a POST request
	 * 
	 * @param url
	 *            -- The URL to request
	 * @param postParams
	 *            -- Map of parameters
	 * @return return the bytes, empty will return empty byte array
	 */
	public static byte[] bytesFromPost(String url,
			Map<String, String> postParams) throws IOException {
		HttpResponse resp = respFromPost(url, postParams);
		HttpEntity entity = resp.getEntity();
		return entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
	}

	/**
	 * read text from a POST request
	 * 
	 * @param url
	 *            -- The URL to request
	 * @param postParams
	 *            -- Map of parameters
	 * @return return the text, empty will return empty string
	 */
	public static String stringFromPost(String url,
			Map<String, String> postParams) throws IOException {
		HttpResponse resp = respFromPost(url, postParams);
		HttpEntity entity = resp.getEntity();
		return entity == null ? "" : EntityUtils.toString(entity);
	}

	private static HttpResponse respFromPost(String url, byte[] content)
			throws IOException {
		DefaultHttpClient client = getHttpClient();
		HttpPost postMethod = new HttpPost(url);

		ByteArrayEntity entity = new ByteArrayEntity(content);
		postMethod.setEntity(entity);

		HttpResponse resp = client.execute(postMethod);
		StatusLine status = resp.getStatusLine();
		int code = status.getStatusCode();
		if (code < 200 || code >= 300) {
			throw new IOException("Response status is " + code
					+ ", not correct");
		}
		return resp;
	}

	/**
	 * post byte array to a url, and return text response
	 * 
	 * @param url
	 *            -- The URL to request
	 * @param content
	 *            -- byte array to post
	 * @return return the text, empty will return empty string
	 */
	public static String stringFromPost(String url, byte[] content)
			throws IOException {
		HttpResponse resp = respFromPost(url, content);
		HttpEntity entity = resp.getEntity();
		return entity == null ? "" : EntityUtils.toString(entity);
	}

	/**
	 * post byte array to a url, and return the binary response
	 * 
	 * @param url
	 *            -- The URL to request
	 * @param content
	 *            -- byte array to post
	 * @return return the bytes, empty will return empty byte array
	 */
	public static byte[] bytesFromPost(String url, byte[] content)
			throws IOException {
		HttpResponse resp = respFromPost(url, content);
		HttpEntity entity = resp.getEntity();
		return entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
	}

	/**
	 * download a file from url and save to the specified filePath
	 * 
	 * @param url
	 *            -- The URL to request
	 * @param filePath
	 *            -- local file path to save
	 * @return return the total length of the file
	 */
	public static long downloadFromUrl(String url, String filePath)
			throws IOException {
		return downloadFromUrl(url, filePath, false);
	}

	/**
	 * download a file from url and save to the specified filePath
	 * 
	 * @param url
	 *            -- The URL to request
	 * @param filePath
	 *            -- local file path to save
	 * @param progressListener
	 * 	  Callback funciton           
	 * @return return the total length of the file
	 */
	public static long downloadFromUrl(String url, String filePath,
			ProgressListener progressListener) throws IOException {
		return downloadFromUrl(url, filePath, false, progressListener);
	}

	/**
	 * download a file from url and save to the specified filePath
	 * 
	 * @param url
	 *            -- The URL to request
	 * @param filePath
	 *            -- local file path to save
	 * @param useZip
	 *            -- if server support zip, uses the zip uncompress
	 * @return return the total length of the file
	 */
	public static long downloadFromUrl(String url, String filePath,
			boolean useZip) throws IOException {
		return downloadFromUrl(url, filePath, useZip, null);
	}

	/**
	 * download a file from url and save to the specified filePath
	 * 
	 * @param url
	 *            -- The URL to request
	 * @param filePath
	 *            -- local file path to save
	 * @param useZip
	 *            -- if server support zip, uses the zip uncompress
	 * @param listener
	 *            -- progress listener
	 * @return return the total length of the file
	 */
	public static long downloadFromUrl(String url, String filePath,
			boolean useZip, ProgressListener listener) throws IOException {
		DefaultHttpClient client = getHttpClient();

		HttpGet getMethod = new HttpGet(url);
		if (useZip) {
			getMethod.addHeader("Accept-Encoding", "gzip");
		}

		HttpResponse resp = client.execute(getMethod);

		StatusLine status = resp.getStatusLine();
		int code = status.getStatusCode();
		if (code < 200 || code >= 300) {
			throw new IOException("Response status is " + code
					+ ", not correct");
		}

		// The file is opened before the body is read and is truncated even if reading fails. It is
		// not closed when an exception is thrown.
		FileOutputStream fout = new FileOutputStream(filePath);
		HttpEntity entity = resp.getEntity();

		boolean writeOut = false;
		long progress = 0L;

		// A gzip body is decompressed only when the server confirms Content-Encoding gzip;
		// otherwise the raw bytes are written by the loop below.
		if (useZip) {
			Header contentEncoding = resp.getFirstHeader("Content-Encoding");
			if (contentEncoding != null
					&& contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				writeOut = true;

				InputStream instream = resp.getEntity().getContent();
				GZIPInputStream gzstream = new GZIPInputStream(instream);

				byte[] buf = new byte[4096];
				while (true) {
					int length = gzstream.read(buf);
					// A read of 0 also ends the loop; GZIPInputStream returns 0 only for a
					// zero-length buffer, so here this matches end of stream.
					if (length <= 0) {
						break;
					}
					fout.write(buf, 0, length);
					progress += length;
				}

				gzstream.close();
				instream.close();
			}
		}

		if (!writeOut) {
			InputStream is = entity.getContent();
			byte[] buf = new byte[4096];
			for (int bufsize = is.read(buf); bufsize != -1; bufsize = is
					.read(buf)) {
				fout.write(buf, 0, bufsize);
				progress += bufsize;
				// The listener is called only on the raw path; gzip downloads report no progress.
				if(listener!=null){
					listener.update(progress, entity.getContentLength());
				}
			}
		}
		fout.close();
		// The bytes written, after unzipping for gzip.
		return progress;
	}

	public static String getProxyHost() {
		String host = System.getProperty("http.proxyHost");
		return host == null ? "" : host;
	}

	public static int getProxyPort() {
		String portStr = System.getProperty("http.proxyPort");
		// A non-numeric property throws NumberFormatException.
		int port = portStr != null && portStr.length() > 0 ? Integer
				.parseInt(portStr) : 0;
		return port;
	}

	/**
	 * Sets the Java system properties used by getProxy and passes the same values to native code.
	 */
	public static void setProxy(String host, int port) {
		// java
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", String.valueOf(port));

		nativeSetProxy(host, port);
	}

	public static native void nativeSetProxy(String host, int port);
}
