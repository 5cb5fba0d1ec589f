package com.misarel.gsp.android.base.net.http;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpEntityEnclosingRequest;
import ch.boye.httpclientandroidlib.HttpHost;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.StatusLine;
import ch.boye.httpclientandroidlib.client.HttpRequestRetryHandler;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpDelete;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpPut;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.client.utils.URLEncodedUtils;
import ch.boye.httpclientandroidlib.conn.params.ConnRoutePNames;
import ch.boye.httpclientandroidlib.entity.StringEntity;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.misarel.gsp.android.base.data.DataResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Blocking HTTP calls whose answer is the status code, reason phrase and body text. Each call uses
 * a new client with the given retry handler and the proxy of the http.proxyHost/http.proxyPort
 * properties as they are at that moment.
 */
public class HttpHelper {

	private static final String CHARSET = "UTF-8";

	private final HttpRequestRetryHandler retryHandler;

	public HttpHelper(HttpRequestRetryHandler retryHandler) {
		this.retryHandler = retryHandler;
	}

	/**
	 * GET with params in the query string.
	 */
	public DataResult<String> get(String url, Map<String, String> params) throws IOException {
		return execute(new HttpGet(withQuery(url, params)));
	}

	/**
	 * DELETE with params in the query string.
	 */
	public DataResult<String> delete(String url, Map<String, String> params) throws IOException {
		return execute(new HttpDelete(withQuery(url, params)));
	}

	/**
	 * POST with params as a UTF-8 form.
	 */
	public DataResult<String> post(String url, Map<String, String> params) throws IOException {
		return execute(withForm(new HttpPost(url), params));
	}

	/**
	 * PUT with params as a UTF-8 form.
	 */
	public DataResult<String> put(String url, Map<String, String> params) throws IOException {
		return execute(withForm(new HttpPut(url), params));
	}

	/**
	 * POST with body as a UTF-8 text entity; params, if any, go in the query string.
	 */
	public DataResult<String> postAsStream(String url, Map<String, String> params, String body) throws IOException {
		HttpPost request = new HttpPost(withQuery(url, params));
		// A StringEntity with a charset is sent as text/plain with charset UTF-8.
		request.setEntity(new StringEntity(body, CHARSET));
		return execute(request);
	}

	/**
	 * PUT with body as a UTF-8 text entity; params, if any, go in the query string.
	 */
	public DataResult<String> putAsStream(String url, Map<String, String> params, String body) throws IOException {
		HttpPut request = new HttpPut(withQuery(url, params));
		request.setEntity(new StringEntity(body, CHARSET));
		return execute(request);
	}

	private DataResult<String> execute(HttpUriRequest request) throws IOException {
		// A fresh client per call shares no connections or cookies with other calls; finally frees
		// its connections.
		DefaultHttpClient client = new DefaultHttpClient();
		// 10 s to connect, then at most 20 s of silence between data packets before a read fails.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
		HttpConnectionParams.setSoTimeout(client.getParams(), 20000);
		client.setHttpRequestRetryHandler(retryHandler);
		// Read on each call, so a proxy set or cleared at run time applies from the next request
		// on.
		HttpHost proxy = HttpUtil.getProxy();
		if (proxy != null) {
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
		try {
			HttpResponse response = client.execute(request);
			StatusLine status = response.getStatusLine();
			HttpEntity entity = response.getEntity();
			// The body is read before shutdown closes the connection. It is decoded as UTF-8 only
			// when the reply names no charset.
			String body = entity == null ? null : EntityUtils.toString(entity, CHARSET);
			return new DataResult<String>(status.getStatusCode(), status.getReasonPhrase(), body);
		} finally {
			// Runs even when execute or reading the body throws, so no connection is left open.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Pairs of the map; null values are left out.
	 */
	private static List<NameValuePair> toPairs(Map<String, String> params) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				// Pair order follows the map's iteration order; keys with null values are not sent
				// at all.
				if (e.getValue() != null) {
					pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
				}
			}
		}
		return pairs;
	}

	/**
	 * The params as a UTF-8 form text, "k1=v1&k2=v2"; null values are left out.
	 */
	public static String formText(Map<String, String> params) {
		// Spaces become "+" and reserved characters become %XX; for example {"a": "b c"} gives
		// "a=b+c".
		return URLEncodedUtils.format(toPairs(params), CHARSET);
	}

	/**
	 * The url with the params appended to its query; unchanged when there are none.
	 */
	private static String withQuery(String url, Map<String, String> params) {
		String query = formText(params);
		if (query.length() == 0) {
			return url;
		}
		// Joins with "&" when url already has a query: "/x?a=1" plus b=2 gives "/x?a=1&b=2".
		return url + (url.indexOf('?') < 0 ? "?" : "&") + query;
	}

	private static <T extends HttpEntityEnclosingRequest> T withForm(T request, Map<String, String> params) throws IOException {
		// A null or empty map sends an empty form body.
		request.setEntity(new UrlEncodedFormEntity(toPairs(params), CHARSET));
		return request;
	}
}
