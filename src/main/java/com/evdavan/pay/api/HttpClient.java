/*
 * Performs one blocking HTTP exchange per send call on the calling thread. The query goes onto the
 * URL for GET or into the body for POST, the request's headers are applied, and the whole response
 * is buffered and decoded with the request's charset. Any exception, an error status included,
 * ends in the empty string, and the connection is always disconnected.
 */
package com.evdavan.pay.api;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Sends an HttpRequest (method 0 = GET, 1 = POST form) and returns the body; "" when the request fails.
 */
public final class HttpClient
{
	public String send(HttpRequest request)
	{
		HttpURLConnection conn = null;
		try
		{
			String url = request.getUrl();
			String query = request.buildQueryString();
			boolean post = request.getMethod() == 1;
			if (!post && query != null)
			{
				url += (url.contains("?") ? "&" : "?") + query;
			}
			URL target = new URL(url);
			// Without a proxy of its own the connection follows the JVM's proxy settings.
			conn = (HttpURLConnection) (request.getProxy() == null ? target.openConnection()
					: target.openConnection(request.getProxy()));
			conn.setConnectTimeout(request.getConnectTimeout());
			conn.setReadTimeout(request.getReadTimeout());
			conn.setRequestProperty("User-Agent", request.getUserAgent());
			if (request.getReferer() != null && request.getReferer().length() > 0)
			{
				conn.setRequestProperty("Referer", request.getReferer());
			}
			if (request.getHeaders() != null)
			{
				for (Map.Entry<String, String> header : request.getHeaders().entrySet())
				{
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			if (post)
			{
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", request.getContentType());
				OutputStream out = conn.getOutputStream();
				out.write((query == null ? "" : query).getBytes(request.getCharset()));
				out.close();
			}
			// For an error status getInputStream throws, so the catch turns it into the empty
			// string and the error body is never read.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
			{
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString(request.getCharset());
		} catch (Exception e)
		{
			e.printStackTrace();
			return "";
		} finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}
}
