/*
 * Sends one HTTP/1.1 GET or POST over a raw Socket and reads the response. A constructor builds
 * the target URL, or a list of fallback URLs, with encoded query parameters. connect() opens the
 * socket, optionally through a process-wide proxy. postData() writes the request line and headers,
 * parses the response status and headers, and follows a redirect by reconnecting to its Location.
 * One of the readData overloads then reads the body from the same stream. Most I/O failures are
 * caught and reported through errorCode and response_code, so callers must check these after each
 * step.
 */
package com.evteza.gp.net;

import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;

public class SocketRequest {

	/**
	 * Query parameter. When the URL is built, entries that are null or have a null key or value
	 * are skipped.
	 */
	public static class Param {
		public Param(String key, String value) {
			this.key = key;
			this.value = value;
		}

		/**
		 * Key.
		 */
		public String key;
		/**
		 * Value.
		 */
		public String value;
	}

	/**
	 * Carriage return and line feed. They end the request line and separate the headers, and two
	 * in a row end the header block.
	 */
	private static final byte[] CRLF = new byte[] { 13, 10 };
	/**
	 * http连接代理地址
	 */
	public static String HTTP_PROXY = "10.96.88.33";
	/**
	 * http连接代理端口
	 */
	public static int HTTP_PROXY_PORT = 8888;
	/**
	 * 是否使用代理发送请求
	 */
	public static volatile boolean USING_PROXY = false;

	private URL url = null;
	private URL[] urls = null;
	private byte[] bytes = null;
	/**
	 * Timeouts are in milliseconds, and 0 makes both Socket.connect and setSoTimeout wait
	 * indefinitely.
	 */
	private int timeout_connect = 0;
	private int read_timeout = 0;
	private String content_type = null;

	private Socket socket = null;
	private InputStream is = null;
	private OutputStream os = null;
	/**
	 * Wraps is once the headers are read. The header parser, readNextChunk and both readData
	 * overloads read from it, so body reads resume exactly where header parsing stopped.
	 */
	private DataInputStream dis = null;

	/**
	 * Reset to 0 by connect() and set only when a status line parses, so 0 means no usable status
	 * was seen.
	 */
	private int response_code = 0;
	/**
	 * 返回数据的总长度
	 */
	private int content_length = 0;
	private boolean isPost = false;
	/**
	 * These three values are sent as request headers and are overwritten by the matching response
	 * headers, so after a request they hold what the server returned.
	 */
	private String last_modified = null;
	private String etag = null;
	private String if_no_match = null;
	private String fileName = null;

	public String reqCookie = null;
	public String respCookie = null;
	public String redirectUrl = null;
	/**
	 * Starts at -1 and is left there for a bad URL. Later it becomes -2 for no host, -3 for a
	 * connect failure, -4 for missing streams, -5 for a short body or chunk-size overflow, 0 on a
	 * successful body read, or the HTTP status when it is not 200.
	 */
	public int errorCode = -1;

	/**
	 * 设置连接的代理地址与端口号，只适用于http
	 */
	public static void setHttpProxy(String httpProxy, int port) {
		// Invalid arguments are ignored. A valid call turns proxying on for all instances, and
		// nothing here turns it off again.
		if (httpProxy == null || port <= 0)
			return;

		HTTP_PROXY = httpProxy;
		HTTP_PROXY_PORT = port;
		USING_PROXY = true;
	}

	public void setPostBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public void setContentType(String content_type) {
		this.content_type = content_type;
	}

	public String getLastModified() {
		return last_modified;
	}

	public void setLastModified(String last_modified) {
		this.last_modified = last_modified;
	}

	public void setETAG(String etag) {
		this.etag = etag;
	}

	public String getETAG() {
		return etag;
	}

	public String getNoMatch() {
		return if_no_match;
	}

	public void setNoMatch(String if_no_match) {
		this.if_no_match = if_no_match;
	}

	/**
	 * Construct a request and process this parameter.
	 *
	 * @param urlString
	 *            The url.
	 * @param isPost
	 *            Is Post method or not.
	 * @param param
	 *            The query parameters.
	 * @param dat
	 *            The body data for post method.
	 * @param cookie
	 *            The cookie .
	 */
	public SocketRequest(String urlString, boolean isPost, Param[] param, byte[] dat, String cookie) {
		// With a null URL the socket stays null, so connect() returns immediately and errorCode
		// keeps its initial -1.
		if (urlString == null)
			return;

		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(urlString);
		if (param != null && param.length > 0) {
			int cnt = 0;
			for (Param t : param) {
				if (t != null && t.key != null && t.value != null) {
					if (cnt == 0)
						sBuilder.append('?');
					else
						sBuilder.append('&');
					++cnt;
					sBuilder.append(t.key);
					sBuilder.append('=');
					sBuilder.append(URLEncoder.encode(t.value));
				}
			}
		}

		try {
			url = new URL(sBuilder.toString());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		if (url == null) {
			errorCode = -1;
			return;
		}

		this.isPost = (isPost) ? true : false;
		bytes = dat;
		reqCookie = cookie;

		// The socket is created unconnected here; connect() needs it to be non-null.
		socket = new Socket();
	}

	public SocketRequest(String[] urlString, boolean isPost, Param[] param, byte[] dat, String cookie) {
		if (urlString == null)
			return;

		// A malformed entry stays null and sets errorCode to -1, but the remaining URLs are still
		// built, and connect() skips the null ones.
		urls = new URL[urlString.length];
		for (int i = 0; i < urlString.length; i++) {
			StringBuilder sBuilder = new StringBuilder();
			sBuilder.append(urlString[i]);
			if (param != null && param.length > 0) {
				int cnt = 0;
				for (Param t : param) {
					if (t != null && t.key != null && t.value != null) {
						if (cnt == 0)
							sBuilder.append('?');
						else
							sBuilder.append('&');
						++cnt;
						sBuilder.append(t.key);
						sBuilder.append('=');
						sBuilder.append(URLEncoder.encode(t.value));
					}
				}
			}

			try {
				urls[i] = new URL(sBuilder.toString());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

			if (urls[i] == null)
				errorCode = -1;
		}

		this.isPost = (isPost) ? true : false;
		bytes = dat;
		reqCookie = cookie;

		socket = new Socket();
	}

	public boolean isConnect() {
		return (is != null && os != null) ? true : false;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setConnectionTimeOut(int timeout) {
		if (timeout > 0)
			timeout_connect = timeout;
	}

	public void setReadTimeOut(int timeout) {
		read_timeout = timeout;
	}

	/**
	 * 与服务器建立连接
	 */
	public void connect() {
		response_code = 0;
		// A request built with a null URL never gets a socket, so this returns before touching the
		// network.
		if (url == null && urls == null || socket == null)
			return;

		try {
			if (socket != null)
				socket.setSoTimeout(read_timeout);
		} catch (SocketException e) {
			e.printStackTrace();
		}

		if (url != null) {
			String host = url.getHost();
			if (host == null) {
				errorCode = -2;
				return;
			}
			int port = url.getPort();
			// URL.getPort() returns -1 when the URL has no explicit port, so such URLs use 80.
			if (port <= 0)
				port = 80;
			InetSocketAddress addr = new InetSocketAddress(host, port);
			// With a proxy the TCP connection goes to the proxy, while url keeps the real host for
			// the request line and Host header.
			if (USING_PROXY) {
				addr = new InetSocketAddress(HTTP_PROXY, HTTP_PROXY_PORT);
			}

			try {
				if (socket != null)
					socket.connect(addr, timeout_connect);
			} catch (IOException e) {
				// Closes and nulls the socket, so this request cannot connect again until a new
				// Socket is assigned.
				disconnect();
				errorCode = -3;
				return;
			}

		} else if (urls != null) {
			for (int i = 0; i < urls.length; i++) {
				String host = urls[i] == null ? null : urls[i].getHost();
				if (host == null) {
					errorCode = -2;
				} else {
					// disconnect() after a failed attempt nulls the socket, and a closed socket
					// cannot reconnect, so each retry needs a fresh one.
					if (socket == null)
						socket = new Socket();
					int port = urls[i].getPort();
					if (port <= 0)
						port = 80;
					InetSocketAddress addr = new InetSocketAddress(host, port);
					if (USING_PROXY) {
						addr = new InetSocketAddress(HTTP_PROXY, HTTP_PROXY_PORT);
					}
					try {
						if (socket != null)
							socket.connect(addr, timeout_connect);
						// The first address that connects is the one the request is sent to.
						url = urls[i];
						break;
					} catch (IOException e) {
						disconnect();
						errorCode = -3;
					}
				}
			}
			// The socket is null here only if the last attempt failed. A success breaks out of the
			// loop with a connected socket.
			if (socket == null) {
				errorCode = -3;
				return;
			}
		}

		try {
			is = socket.getInputStream();
			os = socket.getOutputStream();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (is == null || os == null) {
			errorCode = -4;
		}
	}

	/**
	 * post数据
	 */
	public void postData() {
		if (socket == null || is == null || os == null)
			return;

		if (url == null)
			return;

		String host = url.getHost();
		String path = url.getPath();
		if (path == null || !path.startsWith("/"))
			path = "/";
		String query = url.getQuery();
		if (query == null)
			query = "";
		else
			query = "?" + query;

		try {
			// A direct connection sends only path and query, for example "GET /a?b=1 HTTP/1.1".
			// Through a proxy the full URL is sent, since the proxy needs the target host.
			if (!USING_PROXY) {
				if (isPost) {
					os.write(("POST " + path + query + " HTTP/1.1").getBytes("UTF-8"));
				} else {
					os.write(("GET " + path + query + " HTTP/1.1").getBytes("UTF-8"));
				}
			} else {
				if (isPost) {
					os.write(("POST " + url + " HTTP/1.1").getBytes("UTF-8"));
				} else {
					os.write(("GET " + url + " HTTP/1.1").getBytes("UTF-8"));
				}
			}
			os.write(CRLF);

			// The port is added to Host only when the URL names it explicitly.
			int port = url.getPort();
			if (port <= 0)
				os.write(("HOST: " + host).getBytes("UTF-8"));
			else
				os.write(("HOST: " + host + ":" + port).getBytes("UTF-8"));

			os.write(CRLF);
			os.write("User-Agent: android-linux;".concat("SocketRequest").getBytes());
			if (content_type != null) {
				os.write(CRLF);
				os.write(("Content-Type: " + content_type).getBytes());
			}
			if (last_modified != null) {
				os.write(CRLF);
				os.write(("If-Modified-Since: " + last_modified).getBytes());
			}
			if (etag != null) {
				os.write(CRLF);
				os.write(("ETag: " + etag).getBytes());
			}
			if (if_no_match != null) {
				os.write(CRLF);
				os.write(("If-None-Match: " + if_no_match).getBytes());
			}
			// bytes must be non-null for a POST, because its length becomes Content-Length before
			// the body is written.
			if (isPost) {
				os.write(CRLF);
				os.write(("Content-Length: " + bytes.length).getBytes("UTF-8"));
				if (reqCookie != null && reqCookie.length() > 0) {
					os.write(CRLF);
					os.write(("Cookie: " + reqCookie).getBytes("UTF-8"));
				}
				os.write(CRLF);
				os.write(CRLF);
				os.flush();
				os.write(bytes);
				os.flush();
			} else {
				if (reqCookie != null && reqCookie.length() > 0) {
					os.write(CRLF);
					os.write(("Cookie: " + reqCookie).getBytes("UTF-8"));
				}
				os.write(CRLF);
				os.write(CRLF);
				os.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			// Response parsing happens even if writing failed, so response_code stays 0 when
			// nothing could be read.
			getHttpHeader();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Following a redirect closes the connection, builds a new Socket (connect() returns early
		// on a null socket), then reconnects and resends recursively with the same body, cookie
		// and headers.
		if (response_code == 301 || response_code == 302 && redirectUrl != null) {
			disconnect();
			url = null;
			try {
				url = new URL(redirectUrl);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			if (url != null) {
				socket = new Socket();
				connect();
				postData();
			}
		}

	}

	public byte[] readData(boolean reconnect) {
		// A non-200 status is copied into errorCode, so the caller sees the HTTP code instead of a
		// local error.
		if (response_code != HttpURLConnection.HTTP_OK) {
			errorCode = response_code;
			return null;
		}

		if (dis == null)
			return null;

		byte[] data = null;
		int cnt = 1;
		int recv_len = 0;
		boolean chunked = false;

		// Without a Content-Length the body is read as chunks, growing content_length per chunk
		while (cnt > 0) {
			// With no Content-Length, each hex size line starts a chunk. For example, sizes "1a",
			// "10", "0" grow content_length to 26, then 42, then stop, leaving 42 contiguous bytes
			// in data.
			if (content_length <= 0) {
				content_length = 0;
				int nextChunk = readNextChunk();
				if (nextChunk > 0) {
					content_length = nextChunk;
					chunked = true;
				}
			} else if (chunked) {
				int nextChunk = readNextChunk();
				if (nextChunk > 0) {
					// Stops before the running total passes Integer.MAX_VALUE.
					if (nextChunk > Integer.MAX_VALUE - content_length) {
						errorCode = -5;
						return null;
					}
					content_length = nextChunk + content_length;
				} else
					break;
			}

			if (content_length > recv_len)
				try {
					while (recv_len < content_length) {
						int rdlen = content_length - recv_len;
						if (rdlen > 8192)
							rdlen = 8192;
						data = growBuffer(data, recv_len, recv_len + rdlen, content_length);
						cnt = dis.read(data, recv_len, rdlen);
						if (cnt > 0)
							recv_len += cnt;
						else if (cnt == -1)
							break;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			else if (content_length != recv_len || !chunked)
				break;
		}

		// A stream that ended early leaves recv_len short of the expected length, and the partial
		// data is dropped.
		if (recv_len < content_length) {
			errorCode = -5;
			return null;
		}

		errorCode = 0;
		return data;
	}

	/**
	 * Skips the blank line that follows each chunk's data, then parses the next hex size. It
	 * returns 0 at end of stream, on an unparsable line or for the final zero chunk, which the
	 * caller treats as the end.
	 */
	private int readNextChunk() {
		if (dis == null)
			return -1;
		String line = null;
		try {
			line = dis.readLine();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		while (line != null && TextUtils.isEmpty(line))
			try {
				line = dis.readLine();
			} catch (Throwable t) {
				t.printStackTrace();
				break;
			}
		if (!TextUtils.isEmpty(line))
			try {
				int nextChunk = Integer.parseInt(line, 16);
				return nextChunk;
			} catch (Exception e) {
				e.printStackTrace();
			}
		return 0;
	}

	public int getContentLength() {
		return content_length;
	}

	public String getDownloadFileName() {
		return fileName;
	}

	/**
	 * Streaming read for large bodies. It returns the count read, or -1 for a non-200 status, no
	 * stream, an IOException or end of stream.
	 */
	public int readData(byte[] buffer, int offset, int count) {
		int rlen = -1;
		if (response_code != HttpURLConnection.HTTP_OK) {
			errorCode = response_code;
			return rlen;
		}

		if (dis == null)
			return rlen;

		try {
			rlen = dis.read(buffer, offset, count);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return rlen;
	}

	/**
	 * 根据返回数据流读取所有数据
	 */
	public byte[] readData() {
		if (response_code != HttpURLConnection.HTTP_OK) {
			errorCode = response_code;
			return null;
		}

		if (dis == null)
			return null;

		byte[] data = null;
		int cnt = 1;
		int recv_len = 0;

		// Reads exactly content_length bytes without chunk decoding. With no positive length it
		// returns null and still sets errorCode to 0.
		if (content_length > 0)
			try {
				while (recv_len < content_length) {
					int rdlen = content_length - recv_len;
					if (rdlen > 8192)
						rdlen = 8192;
					data = growBuffer(data, recv_len, recv_len + rdlen, content_length);
					cnt = dis.read(data, recv_len, rdlen);
					if (cnt > 0)
						recv_len += cnt;
					else if (cnt == -1)
						break;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		if (recv_len < content_length) {
			errorCode = -5;
			return null;
		}

		errorCode = 0;
		return data;
	}

	/**
	 * Grows geometrically, capped at the expected total, and copies only the used bytes. For max
	 * 20000: first 8192, then 16384, then 32768 capped to 20000. A 26-byte body gets a 26-byte
	 * array.
	 */
	private static byte[] growBuffer(byte[] data, int used, int required, int max) {
		if (data != null && data.length >= required)
			return data;
		long size = (data == null) ? 8192 : (long) data.length * 2;
		if (size < required)
			size = required;
		if (size > max)
			size = max;
		byte[] tmp = new byte[(int) size];
		if (data != null)
			System.arraycopy(data, 0, tmp, 0, used);
		return tmp;
	}

	/**
	 * For "Content-Length: 1234" the text after the colon is trimmed and parsed to 1234. If
	 * parsing fails, the earlier content_length is returned unchanged.
	 */
	private int getHttpContentLength(String s) {
		if (s == null)
			return -1;
		int ipos = s.indexOf(':');
		if (ipos < 0 || ipos + 1 >= s.length())
			return -1;
		String str = s.substring(ipos + 1);
		if (str == null)
			return -1;
		str = str.trim();
		try {
			content_length = Integer.parseInt(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content_length;
	}

	/**
	 * Returns everything after "filename=", trimmed, so surrounding quotes are kept. For example,
	 * attachment; filename="a.txt" gives "a.txt" with its quotes.
	 */
	private String getFileName(String s) {
		if (s == null)
			return null;
		int ipos = s.indexOf("filename=");
		if (ipos < 0 || ipos + "filename=".length() >= s.length())
			return null;
		String str = s.substring(ipos + "filename=".length());
		if (str == null)
			return null;
		str = str.trim();
		return str;
	}

	/**
	 * Returns the trimmed value after the first colon, or null if there is no value.
	 */
	private String getString(String s) {
		if (s == null)
			return null;
		int ipos = s.indexOf(':');
		if (ipos < 0 || ipos + 1 >= s.length())
			return null;
		String str = s.substring(ipos + 1);
		if (str == null)
			return null;
		str = str.trim();
		return str;
	}

	public int getResponseCode() {
		return response_code;
	}

	public String getResponseCookie() {
		return respCookie;
	}

	/**
	 * For "HTTP/1.1 200 OK" the text between the first two spaces gives 200. A status line without
	 * a reason phrase returns -1 and leaves response_code unchanged.
	 */
	private int getHttpResponseCode(String s) {
		if (s == null)
			return -1;
		s = s.trim();
		int ipos = s.indexOf(' ');
		if (ipos < 0 || ipos + 1 >= s.length())
			return -1;
		String str = s.substring(ipos + 1);
		if (str == null)
			return -1;
		str = str.trim();
		ipos = str.indexOf(' ');
		if (ipos < 0)
			return -1;

		String code = str.substring(0, ipos);
		try {
			response_code = Integer.parseInt(code);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response_code;
	}

	/**
	 * 获取头信息
	 *
	 * @throws IOException
	 */
	private void getHttpHeader() throws IOException {
		if (is == null)
			return;

		// Content length is reset here so a redirect's own header cannot carry into the next
		// response.
		dis = new DataInputStream(is);
		// A redirect's headers must not leak into the next response's.
		content_length = 0;

		String line = dis.readLine();
		if (line == null)
			return;
		getHttpResponseCode(line);

		// Prefixes are matched case-sensitively, and the loop ends at the blank line, leaving dis
		// at the first body byte. The status line also passes through these checks but matches
		// none of them.
		for (; line != null && !line.equals(""); line = dis.readLine())
			if (line.startsWith("Content-Length"))
				getHttpContentLength(line);
			else if (line.startsWith("Set-Cookie"))
				getHttpResponseCookie(line);
			else if (line.startsWith("Location"))
				getRedirectLocation(line);
			else if (line.startsWith("Last-Modified:")) {
				String str = getString(line);
				if (str != null)
					last_modified = str;
			} else if (line.startsWith("ETag:")) {
				String ss = getString(line);
				if (ss != null)
					etag = ss;
			} else if (line.startsWith("If-None-Match:")) {
				String ss = getString(line);
				if (ss != null)
					if_no_match = ss;
			} else if (line.startsWith("Content-Disposition:")) {
				String ss = getFileName(line);
				if (ss != null)
					fileName = ss;
			}
	}

	/**
	 * Keeps the text after the first colon, leading space included. The colon in "http:" comes
	 * later, so the scheme survives.
	 */
	private void getRedirectLocation(String str) {
		if (str == null)
			return;

		int ipos = str.indexOf(':');
		if (ipos < 0 || ipos + 1 >= str.length())
			return;
		redirectUrl = str.substring(ipos + 1);
	}

	public String getLocation() {
		return redirectUrl;
	}

	/**
	 * Each Set-Cookie line overwrites the last, so only the final one is kept, with its attributes
	 * and leading space.
	 */
	private void getHttpResponseCookie(String str) {
		if (str == null)
			return;

		int ipos = str.indexOf(':');
		if (ipos < 0 || ipos + 1 >= str.length())
			return;
		respCookie = str.substring(ipos + 1);
	}

	public SocketAddress getLocalSocketAddress() {
		if (socket == null)
			return null;
		return socket.getLocalSocketAddress();
	}

	public InetAddress getLocalAddress() {
		if (socket == null)
			return null;
		return socket.getLocalAddress();
	}

	/**
	 * 释放连接
	 */
	public synchronized void disconnect() {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			is = null;
		}
		if (os != null) {
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			os = null;
		}
		if (dis != null) {
			try {
				dis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			dis = null;
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
	}

}
