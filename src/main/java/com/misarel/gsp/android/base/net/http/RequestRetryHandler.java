/*
 * Retry policy for httpclientandroidlib: a failed request is retried only while fewer than five
 * executions have happened, never after a timeout, unknown host, refused connection or SSL error,
 * and then only when it carries no body.
 */
package com.misarel.gsp.android.base.net.http;

import ch.boye.httpclientandroidlib.HttpEntityEnclosingRequest;
import ch.boye.httpclientandroidlib.HttpRequest;
import ch.boye.httpclientandroidlib.client.HttpRequestRetryHandler;
import ch.boye.httpclientandroidlib.protocol.ExecutionContext;
import ch.boye.httpclientandroidlib.protocol.HttpContext;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public class RequestRetryHandler implements HttpRequestRetryHandler {
	// 自己的重试策略如下（可根据具体网络情况灵活编写）：
	public boolean retryRequest(IOException exception, int executionCount,
								HttpContext context) {
		// 设置恢复策略，在发生异常时候将自动重试N次
		if (executionCount >= 5) {
			// 如果超过最大重试次数,那么就不要继续了
			return false;
		}
		// InterruptedIOException also covers socket and connect timeouts, which extend it.
		if (exception instanceof InterruptedIOException) {
			// Timeout
			return false;
		}
		if (exception instanceof UnknownHostException) {
			// Unknown host
			return false;
		}
		if (exception instanceof ConnectException) {
			// Connection refused
			return false;
		}
		if (exception instanceof SSLException) {
			// SSL handshake exception
			return false;
		}
		HttpRequest request = (HttpRequest) context
				.getAttribute(ExecutionContext.HTTP_REQUEST);
		// A GET is not an entity-enclosing request and so is retried, while POST and PUT are not,
		// since their body may already have been sent.
		boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
		return idempotent;
	}
}
