/*
 * Static helpers send HTTP GET and POST requests with the httpclientandroidlib client and return
 * or deliver the response body as a string, decoded as UTF-8 unless the response names a charset.
 * The blocking get overloads turn parameters into a query string and run on the caller's thread
 * through one lazily built shared client, throwing a RuntimeException for any status but 200. The
 * blocking post instead builds and shuts down its own client per call. The asyncGet and asyncPost
 * variants run on a shared cached thread pool, reuse the shared client and hand the result or the
 * exception to an HttpCallback on the given Activity's UI thread; every asyncPost overload funnels
 * into the HttpEntity one.
 */
package com.misarel.gsp.android.base.net.http;

import android.app.Activity;
import android.util.Log;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpHost;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpStatus;
import ch.boye.httpclientandroidlib.HttpVersion;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.ParseException;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.conn.params.ConnRoutePNames;
import ch.boye.httpclientandroidlib.entity.StringEntity;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.impl.conn.PoolingClientConnectionManager;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.CoreProtocolPNames;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;
import ch.boye.httpclientandroidlib.params.HttpProtocolParams;
import ch.boye.httpclientandroidlib.protocol.HTTP;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtil {

	/**
	 * Shared by get, asyncGet and asyncPost; volatile so that a thread reading it outside the lock
	 * sees the fully built client, and it is never replaced once set.
	 */
	private static volatile HttpClient client;
	
	/**
	 * Double-checked lazy creation: HTTP/1.1, UTF-8 content charset, 10 s to connect, 20 s socket
	 * read timeout, and a pool of at most 100 connections in total and 20 per route.
	 */
	static HttpClient getHttpClient(){
		if (client == null) {
			synchronized (HttpUtil.class) {
				// Checked again under the lock so that two threads that both saw null build only
				// one client.
				if (client==null) {
					HttpParams params = new BasicHttpParams();
					HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
					HttpProtocolParams.setContentCharset(params, "UTF-8");
					HttpConnectionParams.setConnectionTimeout(params, 10000);
					HttpConnectionParams.setSoTimeout(params, 20000);
					PoolingClientConnectionManager cm = new PoolingClientConnectionManager();
				    cm.setMaxTotal(100);
				    cm.setDefaultMaxPerRoute(20);
					client = new DefaultHttpClient(cm, params);
					// The proxy comes from the JVM properties http.proxyHost and http.proxyPort
					// and is read only here, so changing them after the first request does not
					// affect the shared client.
					HttpHost proxy = getProxy();
					if (proxy != null) {
						Log.i("getHttpClient", "use proxy: "+proxy.getHostName()+":"+proxy.getPort());
						client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
					}
				}
			}
			
		}
		
		return client;
	}
	
	/**
	 * Blocks the calling thread until the response arrives or a timeout from getHttpClient fires.
	 */
	public static String get(String url) throws ClientProtocolException, IOException{
		HttpClient httpclient = getHttpClient();
		
		HttpGet getMethod = new HttpGet(url);
		HttpResponse response = httpclient.execute(getMethod);
		int code = response.getStatusLine().getStatusCode();
		// Any status other than 200, including other 2xx codes and redirects that reach here, is
		// raised as an unchecked RuntimeException rather than IOException, once the body is read
		// so that the pooled connection is released.
		if(code != HttpStatus.SC_OK){
			EntityUtils.consume(response.getEntity());
			throw new RuntimeException("response code is " + code);
		}
		// Reading the whole body also returns the connection to the shared pool.
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}
	
	public static String post(String url, NameValuePair... postParams) throws ClientProtocolException, IOException{
		
		// Unlike get, this builds a new client on each call, so it gets neither the shared pool,
		// the timeouts nor the proxy set in getHttpClient; the client is shut down after the call.
		HttpClient httpclient = new DefaultHttpClient();
		try {
			httpclient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, HTTP.UTF_8);
			HttpPost postMethod = new HttpPost(url);
			// The varargs become the form body; with no pairs the body is empty.
			postMethod.setEntity(new UrlEncodedFormEntity(Arrays.asList(postParams), "UTF-8")
			);
			HttpResponse response = httpclient.execute(postMethod);
			int code = response.getStatusLine().getStatusCode();
			if(code != HttpStatus.SC_OK){
				// The finally block still shuts the client down after this throw, so its
				// connection is closed.
				throw new RuntimeException("response code is " + code);
			}
			return  EntityUtils.toString(response.getEntity(), "UTF-8");
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Returns at once; unlike get, it does not check the status, so a 404 or 500 still reaches
	 * onSuccess with its code and body.
	 */
	public static void asyncGet(final Activity activity, final HttpCallback callback, final String url){
		tpool.execute(new Runnable() {
			@Override
			public void run() {
				HttpClient httpclient = getHttpClient();
				Log.i("asyncGet", url);
				HttpGet getMethod = new HttpGet(url);
				// Stays 0 when execute fails before a response, so onFail receives 0 for
				// connection errors and the real status for failures while reading the body.
				int code = 0;
				try {
					HttpResponse response = httpclient.execute(getMethod);
					code = response.getStatusLine().getStatusCode();
					Log.i("asyncGet", url+" -> response httpcode: "+ code);
					final String content = EntityUtils.toString(response.getEntity(), "UTF-8");
					// A final copy is needed because the UI runnable captures it and code itself
					// is reassigned.
					final int _code = code;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onSuccess(_code, content);
						}
					});
				} catch (final Exception e) {
					Log.e("asyncGet", "response httpcode: " + code + ", " + e.getMessage());
					final int _code = code;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onFail(_code, e);
						}
					});
				}
			}
		});
	}

	/**
	 * Cached pool: threads are created as needed with no upper bound and idle ones are reused, so
	 * many calls at once mean many threads.
	 */
	private static final ExecutorService tpool = Executors.newCachedThreadPool();

    /**
     * Returns an empty string, never null, when the property is unset.
     */
    public static String getProxyHost() {
        String host = System.getProperty("http.proxyHost");
        if (host == null) {
        	host = "";
        }
        return host;
    }

    /**
     * Returns 0 when the property is unset or empty; a non-numeric value throws
     * NumberFormatException.
     */
    public static int getProxyPort() {
        String portStr = System.getProperty("http.proxyPort");
        int port = 0;
        if (portStr != null && portStr.length() > 0) {
            port = Integer.parseInt(portStr);
        }
        return port;
    }

    /**
     * Both parts are required: a host without a port, or a port without a host, gives null and no
     * proxy.
     */
    public static HttpHost getProxy() {
    	String proxyHost = getProxyHost();
        int proxyPort = getProxyPort();
        if (proxyHost.length() > 0 && proxyPort != 0) {
        	return new HttpHost(proxyHost, proxyPort);	
        }
        return null;
    }

	/**
	 * Same threading and callback rules as asyncGet: status is not checked and code is 0 when no
	 * response arrived.
	 */
	public static void asyncPost(final Activity activity, final HttpCallback callback, final String url, final HttpEntity entity){
		tpool.execute(new Runnable() {
			@Override
			public void run() {
				HttpClient httpclient = getHttpClient();
				HttpPost postMethod = new HttpPost(url);
				Log.i("asyncPost", url);
                int code = 0;
				try {
					postMethod.setEntity(entity);
					HttpResponse response = httpclient.execute(postMethod);
					code = response.getStatusLine().getStatusCode();
					final String content = EntityUtils.toString(response.getEntity(), "UTF-8");
					final int _code = code;
                    Log.i("asyncPost", url+" -> response httpcode: "+code);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onSuccess(_code, content);
						}
					});
				} catch (final Exception e) {
					// Prints to standard error instead of Log.e as asyncGet does.
					e.printStackTrace();
                    final int _code = code;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onFail(_code, e);
						}
					});
				}
			}
		});
	}
	
	/**
	 * If encoding fails the exception is only printed and the callback is never called.
	 */
	public static void asyncPost(final Activity activity, final HttpCallback callback, final String url, final List<NameValuePair> postParams){
		try {
			asyncPost(activity, callback, url, new UrlEncodedFormEntity(postParams, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * A null map sends an empty form; entries with null values are dropped with a warning, and
	 * pair order follows the map's key order.
	 */
	public static void asyncPost(final Activity activity, final HttpCallback callback, final String url, final Map<String, String> postParams){
		try {
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			if(postParams != null){
			for(String key : postParams.keySet()){
				if(postParams.get(key) != null){
				ps.add(new BasicNameValuePair(key, postParams.get(key)));
				}else{
					Log.w("HttpUtil.get", "key: "+key+" Value is null");
				}
			}
			}
			asyncPost(activity, callback, url, new UrlEncodedFormEntity(ps, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Sends the string as the body encoded as UTF-8; on a charset failure the callback is never
	 * called.
	 */
	public static void asyncPost(final Activity activity, final HttpCallback callback, final String url, final String body){
		try {
			asyncPost(activity, callback, url, new StringEntity(body, "UTF-8"));
		} catch (UnsupportedCharsetException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Renders the full stack trace, including causes, into a single string.
	 */
	static String exceptionDetail(Throwable t){
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		return sw.toString();
	}
	
	/**
	 * Always appends "?" and the pairs, so it expects a URL with no query of its own.
	 */
	public static String get(String url, List<NameValuePair> requestParams) throws ClientProtocolException, IOException{
		url = addParamToUri(url, requestParams);

		return get(url);
	}

	/**
	 * Every key and value is logged at info level before encoding; null values are dropped.
	 */
	public static String get(String url, Map<String, String> requestParams) throws ClientProtocolException, IOException{
		List<NameValuePair> ps = new ArrayList<NameValuePair>();
		if(requestParams != null){
		for(String key : requestParams.keySet()){
			Log.i("Map=", "Key="+key+", value="+requestParams.get(key));
			if(requestParams.get(key)!=null){
				ps.add(new BasicNameValuePair(key, requestParams.get(key)));
			}else{
				Log.w("HttpUtil.get", "key: "+key+" Value is null");
			}
			
		}
		}
		url = addParamToUri(url, ps);

		return get(url);
	}
	
	private static String addParamToUri(String uri, List<NameValuePair> requestParams) throws ParseException,
			UnsupportedEncodingException, IOException {
		
		// The pairs are URL-encoded as UTF-8, like the form bodies elsewhere in this class, and
		// appended after "?", e.g. a=1 and b=x y give "a=1&b=x+y".
		String str = EntityUtils.toString(new UrlEncodedFormEntity(requestParams, "UTF-8"));
		String newUri = uri+"?"+str;
		Log.i("newUri=", "newUri="+newUri);
		return newUri;
	}
 
}
