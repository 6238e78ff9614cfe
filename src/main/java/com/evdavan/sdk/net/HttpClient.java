/*
 * Blocking HTTP helper built on HttpURLConnection. execute and download both go through getBytes,
 * which builds the URL or form body from HttpRequest, opens the connection through open and reads
 * it with readResponse; execute then turns the bytes into text with decode. upload writes a
 * multipart body by hand around one shared BOUNDARY and reuses readResponse and decode. Every path
 * disconnects in finally and turns an IOException into null, so callers get null both for a
 * network failure and for an error status.
 */
package com.evdavan.sdk.net;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 发送http请求: GET/POST 表单, multipart 上传, 下载
 */
public final class HttpClient {
    /**
     * The Content-Type header names this boundary and every part starts with "--" followed by it,
     * so both must use the same constant.
     */
    private static final String BOUNDARY = "----EvdavanFormBoundary7MA4YWxkTrZu0gW";
    private static final String LINE_END = "\r\n";

    /**
     * 发送请求
     *
     * @return UTF-8 解码的返回内容, 失败或非 2xx 时为 null
     */
    public String execute(HttpRequest request) {
        return decode(getBytes(request));
    }

    public byte[] download(HttpRequest request) {
        return getBytes(request);
    }

    /**
     * method 0 为 GET (参数拼在 url 后), 1 为 POST (表单参数放在 body 中).
     * HttpRequest 中没有代理时不指定代理, 使用 JVM 的代理设置.
     *
     * @return 返回的字节, 失败或非 2xx 时为 null
     */
    public static byte[] getBytes(HttpRequest request) {
        HttpURLConnection conn = null;
        try {
            String params = request.encodeParams();
            String url = request.getUrl();
            boolean isPost = request.getMethod() == 1;
            if (!isPost && !TextUtils.isEmpty(params)) {
                url += (url.contains("?") ? "&" : "?") + params;
            }

            // Every connection setting must be applied before getOutputStream or getResponseCode
            // connects; HttpURLConnection rejects request properties after that.
            conn = open(url, request);
            conn.setConnectTimeout(request.getConnectTimeout());
            conn.setReadTimeout(request.getReadTimeout());
            conn.setRequestProperty("User-Agent", request.getUserAgent());
            if (!TextUtils.isEmpty(request.getReferer())) {
                conn.setRequestProperty("Referer", request.getReferer());
            }
            if (request.getHeaders() != null) {
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            if (isPost) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", request.getContentType());
                OutputStream out = conn.getOutputStream();
                // The body is always UTF-8, whatever else the request specifies, and a POST
                // without params still sends an empty body.
                out.write((params == null ? "" : params).getBytes("UTF-8"));
                out.close();
            } else {
                conn.setRequestMethod("GET");
            }
            return readResponse(conn);
        } catch (IOException e) {
            // Only IOException is caught, so a runtime exception from the request or connection
            // still reaches the caller, after finally disconnects.
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * multipart/form-data 上传
     *
     * @param url 目标地址
     * @param params 文本参数, 空值不发送
     * @param fileField 文件字段名
     * @param filePath 文件路径, 为空时不发送文件
     * @param cookie 不为 null 时作为 Cookie 头发送
     * @return UTF-8 解码的返回内容, 失败或非 2xx 时为 null
     */
    public String upload(String url, HashMap<String, String> params, String fileField, String filePath,
            String cookie) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Unlike getBytes, upload uses no proxy, no User-Agent and fixed 25-second connect and
            // read timeouts.
            conn.setConnectTimeout(25000);
            conn.setReadTimeout(25000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }

            OutputStream out = conn.getOutputStream();
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (TextUtils.isEmpty(param.getValue())) {
                        continue;
                    }
                    out.write(("--" + BOUNDARY + LINE_END
                            + "Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + LINE_END
                            + "Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END
                            + param.getValue() + LINE_END).getBytes("UTF-8"));
                }
            }

            // A path that names a directory or no file at all also sends the form without a file
            // part, and no error is raised.
            if (!TextUtils.isEmpty(filePath) && new File(filePath).isFile()) {
                File file = new File(filePath);
                out.write(("--" + BOUNDARY + LINE_END
                        + "Content-Disposition: form-data; name=\"" + fileField + "\"; filename=\""
                        + file.getName() + "\"" + LINE_END
                        + "Content-Type: application/octet-stream" + LINE_END + LINE_END).getBytes("UTF-8"));
                copy(new FileInputStream(file), out);
                out.write(LINE_END.getBytes("UTF-8"));
            }
            // The closing delimiter, the boundary followed by "--", is written even when no part
            // was, so the server always sees a complete body.
            out.write(("--" + BOUNDARY + "--" + LINE_END).getBytes("UTF-8"));
            // Closing the stream finishes the request body before readResponse waits for the
            // reply.
            out.close();
            return decode(readResponse(conn));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String url, HttpRequest request) throws IOException {
        if (request.getProxy() != null) {
            return (HttpURLConnection) new URL(url).openConnection(request.getProxy());
        }
        return (HttpURLConnection) new URL(url).openConnection();
    }

    private static byte[] readResponse(HttpURLConnection conn) throws IOException {
        // getResponseCode sends the request if it has not gone yet and blocks until the status
        // line arrives.
        int status = conn.getResponseCode();
        // A 3xx the connection did not follow, or any 4xx or 5xx, gives null without reading the
        // error body, which callers cannot tell apart from an IOException.
        if (status < 200 || status >= 300) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole body is buffered in memory, so a large download needs that much heap.
        copy(conn.getInputStream(), out);
        return out.toByteArray();
    }

    /** Writes all of in to out, then closes in. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
    }

    private static String decode(byte[] data) {
        try {
            // A null input stays null, so a failed request passes straight through execute and
            // upload.
            return data == null ? null : new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
