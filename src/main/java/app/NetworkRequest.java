/*
 * Runs one background job per instance on its own thread, chosen by mode: posting an XML request
 * to a list of servers, sending a text message, or listening for incoming ones. For a server
 * request, execute stores the request and callback, arms a 20-second timer and starts the thread.
 * run then builds the XML, encrypts it for most request types, tries each host in turn over HTTPS
 * or a raw socket, and parses the reply. errorCode records the stage reached so that a failure can
 * be described, and it becomes -100 once a body has been read. The host list, platform properties,
 * progress listener and error-message table are static and shared by all instances, and cancel may
 * come from another thread.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import ui.Form;
import util.BlockCipher;
import util.TextEncoder;
import util.XmlParser;
import qiwi.QiwiMidlet;

public final class NetworkRequest extends Thread implements Cancellable {
	/**
	 * URLs for request sender.
	 *
	 * If client cannot send request to server using first URL it will try next
	 */
	private static Vector hosts = new Vector();
	public static String jadUrl = "http://w.wallet.example/wallet.jad";

	/**
	 * Last error code
	 * <ul>
	 * <li>-100 - OK
	 * </ul>
	 */
	public int errorCode = 0;

	/**
	 * Internal field. For errors info.
	 */
	private String debugStep = "0";

	/**
	 * Flag. Set once the request body has been written
	 */
	public boolean requestSent = false;

	/**
	 * Last error
	 */
	public Throwable lastError = null;

	/**
	 * Internal flag. Close all streams/sockets NOW
	 */
	private volatile boolean cancelled = false;

	/**
	 * Progress indicator
	 */
	private static ProgressListener progressListener = null;

	/**
	 * Client platform properties
	 */
	public static String platform;
	public static String profiles;
	public static String configuration;
	/**
	 * Sent as an extra in every server request when non-null; filled by initEnvironment.
	 */
	private static String imei;
	private static String cellId;

	/** Socket connection */
	private SocketConnection socket;

	/** HTTP connection */
	private HttpConnection httpConnection;
	/**
	 * Streams of whichever connection is open; closeConnections closes them after each host
	 * attempt and on cancel.
	 */
	private InputStream inputStream;
	private OutputStream outputStream;
	/**
	 * Armed by execute for 20 seconds; run cancels both the task and the timer when its work ends,
	 * so the task only fires for a slow request.
	 */
	private TimerTask timeoutTask;
	private Timer timeoutTimer;
	private ListHolder request = null;
	private Callback callback = null;
	private String loadingText = "Загрузка";
	/**
	 * Selects what run does: 0 posts to the server, 1 sends an SMS, 2 listens for incoming SMS;
	 * execute, sendSms and startListening set it before starting the thread.
	 */
	public short mode = 0;

	/**
	 * Error messages. We can use
	 * <code>java.util.Hashtable.get(Integer errorCode)</code> to get message.
	 */
	private static Hashtable errorMessages;

	/*
	 * SMS fields
	 */
	private String smsAddress;
	private String smsText;
	/**
	 * Receiver started on its own thread in mode 2 and stopped by closeConnections.
	 */
	private MessageReceiver messageListener;
	/**
	 * Server SMS listener
	 */
	private MessageConnection smsServer = null;
	/**
	 * Set only by startListening; while set, getStatusText reports waiting for an SMS.
	 */
	private Callback smsCallback = null;
	private MessageConnection smsSender = null;

	/**
	 * One listener is shared by all instances; each execute points it at the newest request.
	 */
	public static void setProgressListener(ProgressListener listener) {
		progressListener = listener;
	}

	/**
	 * Must run before the first server request, because sendRequest compares against the first
	 * element of the host list. The two defaults are added in order, so the first is tried first
	 * unless a saved main server is moved ahead of it.
	 */
	public static void initEnvironment() {
		hosts.addElement("w.wallet.example");
		hosts.addElement("app1.mobile.example:8081");

		platform = System.getProperty("microedition.platform");
		profiles = System.getProperty("microedition.profiles");
		configuration = System.getProperty("microedition.configuration");

		imei = TextEncoder.getImei();
		cellId = TextEncoder.getCellId();
	}

	/**
	 * Execute request
	 *
	 * @param request Request object for callback
	 * @param callback Callback object
	 *
	 */
	public final void execute(ListHolder request, Callback callback) {
		// Hands the shared progress indicator to this request and lets the user cancel until the
		// body starts being written.
		if (progressListener != null) {
			progressListener.setTask(this);
			progressListener.setCancellable(true);
		}

		this.request = request;
		this.callback = callback;
		mode = 0;

		// After 20 seconds TimeoutTask only makes the request cancellable again; it does not stop
		// the request.
		timeoutTask = new TimeoutTask(this);
		timeoutTimer = new Timer();
		timeoutTimer.schedule(timeoutTask, 20000L);

		(new Thread(this)).start();
	}

	public final synchronized void run() {
		if (mode == 1) {
			try {
				smsSender = (MessageConnection)Connector.open(
					"sms://" + smsAddress);
				TextMessage textMessage = (TextMessage)
					smsSender.newMessage(MessageConnection.TEXT_MESSAGE);
				textMessage.setPayloadText(smsText);
				smsSender.send(textMessage);
				// Success reports result code 0; any failure, including opening the connection,
				// goes to onError, and the connection is closed either way.
				if (callback != null) {
					callback.onSuccess(request, "SMS отправлена", this, 0);
				}
			} catch (Exception e) {
				if (callback != null) {
					callback.onError(request,
						"Невозможно отправить SMS", this);
				}
			} finally {
				closeConnections();
			}
		} else if (mode == 0) {
			sendRequest();
		} else if (mode == 2) {
			try {
				this.messageListener = new MessageReceiver(this);
				// Listens on SMS port 5000; the receiver's own thread keeps running after run
				// returns.
				smsServer = (MessageConnection)Connector.open("sms://:5000");
				smsServer.setMessageListener(this.messageListener);
				(new Thread(this.messageListener)).start();
			} catch (Exception e) {
				if (smsCallback != null) {
					smsCallback.onError(null, e.toString(), this);
				}
				closeConnections();
			}
		}
		// Reached in every mode, so the timer cannot fire after the job has finished.
		if (timeoutTask != null) {
			timeoutTask.cancel();
		}
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
	}

	/**
	 * User cancelled operation
	 */
	public final void cancel() {
		// The flag makes cancel act once; later calls return at once.
		if (cancelled) {
			return;
		}
		cancelled = true;
		if (progressListener != null) {
			progressListener.hide();
		}
		// Closing the connections makes a blocked read or write in the worker thread fail;
		// sendRequest then sees the flag and returns without calling the callback.
		closeConnections();
		// Only listening mode reports cancellation, through onError with a null message.
		if (mode == 2) {
			// Cancelled by user
			if (smsCallback != null) {
				smsCallback.onError(request, null, this);
			}
		}
	}

	/**
	 * @return Status text
	 */
	public final String getStatusText() {
		if (smsCallback != null) {
			return "Ожидание входящей SMS";
		}
		return loadingText;
	}

	/**
	 * Send request to server Work flow <br> <br> 1. form request <br> 2. send
	 * request to server <br> 3. parse response <br> 4. show message to user and
	 * process response data <br>
	 */
	private void sendRequest() {
		byte[] response = null;
		byte[] buf = null;

		// -10 marks request building, so anything that throws below is reported as a
		// request-forming error.
		errorCode = -10;
		try {
			AccountSession session = AccountSession.getInstance();

			StringBuffer xml = new StringBuffer(30);
			xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			xml.append("<request>");
			xml.append("<request-type>")
				.append(request.getRequestType())
				.append("</request-type>");

			boolean sendTid = true;
			boolean sendPassword = true;

			// Type 76 omits the terminal id, 487 omits both terminal id and password, and 459
			// omits the password; every other type sends both.
			if (request.getRequestType() == 76) {
				sendTid = false;
			}
			if (request.getRequestType() == 487) {
				sendTid = false;
				sendPassword = false;
			}
			if (request.getRequestType() == 459) {
				sendPassword = false;
			}
			if (sendTid) {
				xml.append("<terminal-id>").append(
					TextEncoder.escape(session.getTerminalId())).append(
					"</terminal-id>");
			}
			if (sendPassword) {
				xml.append(
					wrapExtra(
						"password",
						TextEncoder.escape(session.password)));
			}
			if (imei != null) {
				xml.append(wrapExtra("imei",
					TextEncoder.escape(imei)));
			}
			if (cellId != null) {
				xml.append(
					wrapExtra("CELL-ID",
					TextEncoder.escape(cellId)));
			}

			// Every type except 459 adds a client-software extra: a platform prefix, the app
			// version and, for the Lite or Medium edition, a trailing l or m.
			switch (request.getRequestType()) {
				case 459:
					break;
				default:
					String my =
						(Form.platformType == 4) ? "BlackBerry v" : "J2ME v";
					xml.append("<extra ").append("name=\"client-software\">").
						append(my).append(
						AppSettings.getInstance().version);
					if ("Lite".equals(QiwiMidlet.edition)) {
						xml.append('l');
					} else if ("Medium".equals(QiwiMidlet.edition)) {
						xml.append('m');
					}

					xml.append("</extra>");
					break;
			}

			request.writeRequest(xml);

			xml.append("</request>");

			String bufStr = xml.toString();

			// Types 76, 459 and 487 travel as plain XML. Every other type becomes the fixed prefix
			// with the terminal id, a newline, and then the encrypted, text-encoded XML.
			switch (request.getRequestType()) {
				case 76:
				case 459:
				case 487:
					break;
				default:
					byte[] requestBytes = bufStr.getBytes(
						TextEncoder.getEncoding());
					StringBuffer buffer = new StringBuffer();
					buffer.append("wallet").append(
						AccountSession.
						getInstance().getTerminalId()).
						append('\n');
					buffer.append(encodeRequest(requestBytes));
					bufStr = buffer.toString();
					break;
			}

			// writeUTF puts a two-byte length in front of the string, so both senders skip the
			// first two bytes of buf and declare buf.length - 2 as Content-Length. Text longer
			// than 65535 encoded bytes makes writeUTF throw, which surfaces as a -10 error.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream daos = new DataOutputStream(baos);
			daos.writeUTF(bufStr);
			daos.flush();
			TextEncoder.closeOutput(daos);
			buf = baos.toByteArray();
			baos.flush();
			TextEncoder.closeOutput(baos);
		} catch (Throwable e) {
			handleError(e);
			return;
		}

		String mainServerHost;
		// Select main server
		if ((mainServerHost =
			AppSettings.getInstance().getServerHost()) != null &&
			mainServerHost.length() != 0 &&
			!hosts.firstElement().equals(mainServerHost)) {
			hosts.removeElement(mainServerHost);
			hosts.insertElementAt(mainServerHost, 0);
		}

		// Stops at the first host whose attempt leaves errorCode at -100, and saves that host as
		// the main server.
		for (int i = 0, n = hosts.size(); i < n; i++) {
			try {
				if (cancelled) {
					return;
				}
				String currentHost = (String) hosts.elementAt(i);
				// A host with an explicit port other than 80 or 8080 is reached over a raw socket,
				// and any other host over HTTPS. For example, host:8081 goes to postOverSocket,
				// while a bare host name or host:8080 goes to postOverHttp.
				if (currentHost.indexOf(":") > 0 &&
					!currentHost.endsWith(":80") &&
					!currentHost.endsWith(":8080")) {
					response = postOverSocket(currentHost, buf);
				} else {
					response = postOverHttp(currentHost, buf);
				}

				// A cancel during the attempt ends the request silently, with no callback.
				if (cancelled) {
					return;
				}

				if (this.errorCode == -100) {
					AppSettings.getInstance().setServerHost(
						currentHost);
					break;
				}

			} catch (Throwable e) {
				lastError = e;

				// network error. Try another URL
				if (e instanceof IOException) {
					try {
						Thread.sleep(3000);
					} catch (Exception ex) {
					}
				}
			} finally {
				closeConnections();
			}
		}

		if (cancelled) {
			return;
		}

		// Without -100 every host failed; the code left by the last attempt, possibly an HTTP
		// status, chooses the message.
		if (this.errorCode != -100) {
			if (progressListener != null) {
				progressListener.hide();
			}
			callback.onError(request, describeError(), this);
			return;
		}
		// -120 marks response parsing, so a failure from here on is reported as a server-response
		// read error.
		this.errorCode = -120;

		XmlParser xm = null;
		try {
			ByteArrayInputStream src = new ByteArrayInputStream(response);
			String enc = TextEncoder.getEncoding();
			if (enc == null) {
				throw new UnsupportedEncodingException();
			}
			xm = new XmlParser(new InputStreamReader(src, enc));
		} catch (Throwable e) {
			handleError(e);
			return;
		}

		ParseResult rc = null;

		// Result code 0 falls through to normal parsing, and so does 354. 888 passes the server's
		// msg attribute to onResultCode, yet parsing continues and onSuccess is also called. Any
		// other code is looked up in the error table and ends the request.
		if (request.expectsResultCode()) {
			try {
				rc = parseResult(xm);
			} catch (Throwable e) {
				handleError(e);
				return;
			}

			if (rc != null && rc.resultCode != 0) {
				switch (rc.resultCode) {
					case 354:
						break;
					case 888:
						if (progressListener != null) {
							progressListener.hide();
						}
						callback.onResultCode(request, rc.message,
							rc.resultCode);

						break;
					default:
						if (progressListener != null) {
							progressListener.hide();
						}
						callback.onResultCode(request, errorText(rc.resultCode),
							rc.resultCode);

						return;
				}

			}
		}

		try {
			// The request parses its own part first; applyResponse then continues from wherever
			// the parser stopped.
			request.parseResponse(xm);
		} catch (Throwable e) {
			handleError(e);
			return;
		}

		// Session updates from the rest of the reply are best effort: an exception there is
		// ignored and does not affect success.
		try {
			applyResponse(xm);
		} catch (Throwable t) {
		}

		if (progressListener != null) {
			progressListener.hide();
		}
		callback.onSuccess(request, request.getResultMessage(), this,
			rc == null ? 0 : rc.resultCode);
	}

	/**
	 * Reports through onFailure, whereas exhausting every host goes to onError.
	 */
	private void handleError(Throwable e) {
		lastError = e;
		if (progressListener != null) {
			progressListener.hide();
		}
		callback.onFailure(request, describeError(), this);
	}

	/**
	 * Post request over HTTP
	 */
	private byte[] postOverHttp(String host, byte[] buf) throws IOException {
		// errorCode is advanced before each step so that describeError knows how far the exchange
		// got: -20 connect, -30 open output, -40 write, -50 open input, then the HTTP status, then
		// -70 body.
		errorCode = -20;
		String urlStr = "https://" + host + "/term2/xmlutf.jsp";
		System.out.println("Connect string: " + urlStr);
		try {
			// BlackBerry only
			Class.forName("net.rim.device.api.ui.Color");
			urlStr += "";
		} catch (Exception e) {
		}

		httpConnection =
			(HttpConnection)
			Connector.open(urlStr,
			Connector.READ_WRITE, true);
		httpConnection.setRequestMethod(HttpConnection.POST);
		try {
			// keep-alive and an explicit Content-Length are set only when the platform name lacks
			// this substring; exceptions from these calls are ignored.
			if (platform.indexOf("intent") == -1) {
				httpConnection.setRequestProperty("Connection", "keep-alive");
				httpConnection.setRequestProperty("Content-Length",
					String.valueOf(buf.length - 2));
			}
		} catch (Exception e) {
		}

		httpConnection.setRequestProperty("Content-Type",
			"application/x-www-form-urlencoded");

		errorCode = -30;
		// Once the output stream is open the user can no longer cancel; TimeoutTask re-enables
		// cancelling after 20 seconds.
		outputStream = ((OutputConnection) httpConnection).openOutputStream();
		if (cancelled) {
			return null;
		}
		if (progressListener != null) {
			progressListener.setCancellable(false);
		}

		errorCode = -40;
		outputStream.write(buf, 2, buf.length - 2);
		outputStream.flush();
		requestSent = true;
		if (cancelled) {
			return null;
		}
		errorCode = -50;
		inputStream =
			((InputConnection)
			httpConnection).openInputStream();
		errorCode = -60;
		// The status replaces the stage code, so a non-200 reply returns null and leaves that
		// status, for example 504, for describeError.
		errorCode = httpConnection.getResponseCode();
		if (errorCode != HttpConnection.HTTP_OK) {
			return null;
		}

		// When getLength gives -1 (no length known), the body is read in 1 KB chunks until end of
		// stream; otherwise it is read into an array of exactly that size.
		int length =
			(int)
			((ContentConnection)
			httpConnection).getLength();
		errorCode = -70;

		byte[] response;
		int count = 0;
		int len;
		if (length < 0) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			while ((len = inputStream.read(chunk, 0, chunk.length)) != -1) {
				// check for cancel
				if (cancelled) {
					return null;
				}
				body.write(chunk, 0, len);
			}
			response = body.toByteArray();
		} else {
			response = new byte[length];
			// read may return fewer bytes than asked, so count advances until the array is full;
			// an early end of stream throws.
			while (count < length) {
				// check for cancel
				if (cancelled) {
					return null;
				}
				len = inputStream.read(response, count, length - count);
				if (len == -1) {
					throw new EOFException("truncated HTTP body");
				}
				count += len;
			}
		}

		errorCode = -100;

		return response;
	}

	/**
	 * Work through TCP socket
	 */
	private byte[] postOverSocket(String host, byte[] buf) throws IOException {
		// Speaks HTTP/1.1 by hand: it writes a request line, Content-Length and Host headers and
		// the body, then reads a status line, the headers and a body of the declared length.
		errorCode = -20;
		String urlStr = "socket://" + host;
		debugStep = "1";
		try {
			// BlackBerry only
			Class.forName("net.rim.device.api.ui.Color");
			urlStr += "";
		} catch (Exception e) {
		}

		socket = (SocketConnection)
			Connector.open(urlStr,
			Connector.READ_WRITE, false);

		debugStep = "100";
		// LINGER 0 keeps the close from waiting for unsent data.
		socket.setSocketOption(
			SocketConnection.LINGER,
			0);
		errorCode = -30;

		debugStep = "2";
		outputStream = ((OutputConnection) socket).openDataOutputStream();

		debugStep = "3";

		// Construct HTTP request
		StringBuffer sb = new StringBuffer();
		sb.append(buf == null ? "GET" : "POST");
		sb.append(' ').append("/term2/xmlutf.jsp");
		sb.append(" HTTP/1.1");
		sb.append("\r\n");

		if (buf != null) {
			appendHeader(sb, "Content-Length",
				Long.toString(buf.length - 2));
		}

		// The Host header carries the name without its port, so host:8081 becomes host.
		int index = host.indexOf(':');
		if (index >= 0) {
			host = host.substring(0, index);
		}

		appendHeader(sb, "Host", host);

		sb.append("\r\n");

		byte[] request1 = sb.toString().getBytes();

		errorCode = -40;
		debugStep = "4";
		outputStream.write(request1);
		if (buf != null) {
			debugStep = "5";
			outputStream.write(buf, 2, buf.length - 2);
		}
		debugStep = "6";
		outputStream.flush();
		outputStream.close();

		debugStep = "7";
		errorCode = -50;
		inputStream =
			((InputConnection)
			socket).openInputStream();

		debugStep = "8";
		String line = readHeaderLine(inputStream);
		debugStep = "9";
		errorCode = -60;
		// A non-200 status is acted on only after the body is read, so that the exception text can
		// include the body.
		int code = parseStatusCode(line);

		debugStep = "10";
		int contentLength = readContentLength(inputStream);

		// A missing, zero or unparsable Content-Length fails this host, because the body is read
		// by declared length only.
		if (contentLength <= 0) {
			throw new IOException("Bad Content-length value " + contentLength);
		}

		debugStep = "11";
		errorCode = -70;
		byte[] response = readBody(inputStream, contentLength);
		debugStep = "111";
		if (code == 200) {
			// Success response
			debugStep = "113";
			errorCode = -100;
			debugStep = "12";

			return response;
		} else {
			debugStep = "112" + code;
			throw new IOException("Wrong HTTP code:\n" + line +
				'\n' + new String(response));
		}
	}

	/**
	 * A null value yields an empty header value.
	 */
	private static void appendHeader(StringBuffer sb, String header, String val) {
		sb.append(header);
		sb.append(": ");
		if (val != null) {
			sb.append(val);
		}

		sb.append("\r\n");
	}

	/**
	 * Read one line of HTTP header
	 */
	private static String readHeaderLine(InputStream is) throws IOException {
		// Reads byte by byte up to a line end and returns the line without it. A CR must be
		// followed by LF and then falls through to the LF case; a bare LF also ends the line. Each
		// byte becomes one char. End of stream before a line end throws with the read count.
		int ch;
		int count = 0;
		StringBuffer sb = new StringBuffer();
		for (;;) {
			ch = is.read();
			count++;
			switch (ch) {
				case -1:
					throw new EOFException(
						"truncated HTTP-header at char " +
						count +
						" [" + sb + "] w/o close");
				case '\r':
					if (is.read() != '\n') {
						throw new IOException("Invalid CRLF");
					}
				case '\n':
					return sb.toString();
				default:
					sb.append((char) ch);
			}
		}
	}

	/**
	 * Takes the text between the first and second spaces. For HTTP/1.1 200 OK the spaces are at 8
	 * and 12, giving 200. HTTP/1.1 200 with no reason phrase, or two adjacent spaces, fails check
	 * 3.
	 */
	private static int parseStatusCode(String statusLine) throws IOException {
		if (!statusLine.startsWith("HTTP/")) {
			throw new IOException("Bad StatusLine (1)");
		}

		int index = statusLine.indexOf(' ');
		if (index < 0) {
			throw new IOException("Bad StatusLine (2)");
		}

		int endIndex = statusLine.indexOf(' ', index + 1);
		if (endIndex <= index + 1) {
			throw new IOException("Bad StatusLine (3)");
		}

		try {
			return Integer.parseInt(statusLine.substring(index + 1, endIndex));
		} catch (NumberFormatException e) {
			throw new IOException("Bad StatusLine (4)");
		}
	}

	/**
	 * Consumes header lines up to the blank line, leaving the stream at the body. Returns the last
	 * parsable Content-Length, or -1 if there is none; lines without a colon are skipped.
	 */
	private int readContentLength(InputStream is) throws IOException {
		int contentLength = -1;

		for (;;) {
			String header = readHeaderLine(is);
			int length = header.length();
			if (length == 0) {
				break;
			}

			try {
				int index;
				if ((index = header.indexOf(':')) == -1) {
					continue;
				}
				String headerName = header.substring(0, index).trim();
				String headerValue = header.substring(index + 1).trim();

				if (headerName.equalsIgnoreCase("Content-Length")) {
					contentLength = Integer.parseInt(headerValue);
				}
			} catch (Exception e) {
			}
		}

		return contentLength;
	}

	private static byte[] readBody(InputStream is, int contentLength) throws
		IOException {
		byte[] ret = new byte[contentLength];
		int len;

		// Loops because a single read may return only part of the body; an early end of stream
		// throws.
		for (int offset = 0; offset < contentLength; offset += len) {
			len = is.read(ret, offset, contentLength - offset);
			if (len == -1) {
				throw new IOException("truncated HTTP body");
			}
		}
		return ret;
	}

	/**
	 * Close all connections
	 */
	private void closeConnections() {
		// Closes whichever fields are set, since it serves every mode; the SMS listener is
		// detached before its connection is closed.
		TextEncoder.closeConnection(socket);
		TextEncoder.closeConnection(httpConnection);
		TextEncoder.closeInput(inputStream);
		TextEncoder.closeOutput(outputStream);
		if (smsServer != null) {
			try {
				smsServer.setMessageListener(null);
			} catch (Exception ex) {
			}
		}
		if (messageListener != null) {
			messageListener.stop();
		}
		TextEncoder.closeConnection(smsServer);
		TextEncoder.closeConnection(smsSender);
	}

	/**
	 * Encrypt given bytes of data and encode them as text.
	 *
	 * @param buf Input buffer
	 * @return Encoded cipher text
	 */
	private static String encodeRequest(byte[] buf) throws
		UnsupportedEncodingException {
		// Pads the input with spaces to a multiple of 8 bytes and encrypts it in 8-byte blocks
		// with the session key. For 13 bytes, len becomes 16 and three spaces are appended; 16
		// bytes need no padding.
		BlockCipher cipher = new BlockCipher(AccountSession.
			getInstance().
			getCipherKey());
		int len = buf.length;

		if (len % 8 != 0) {
			len += 8 - len % 8;
		}

		byte[] src = new byte[len];
		byte[] enc = new byte[len];

		System.arraycopy(buf, 0, src, 0, buf.length);

		// write spaces to tail in case if buffer size does not divide by 8
		for (int i = buf.length; i < len; i++) {
			src[i] = (byte) 32;
		}

		int i = 0;
		while (i < len) {
			cipher.encryptBlock(src, i, enc, i);
			i += 8;
		}

		return TextEncoder.encode(enc);
	}

	/**
	 * Write EXTRA to request
	 */
	public static String wrapExtra(String name, String value) {
		// The value is inserted as given, so callers escape it first, as sendRequest does.
		StringBuffer buffer = new StringBuffer();
		buffer.append("<extra name=\"").append(name);
		buffer.append("\">").append(value).append("</extra>");
		return buffer.toString();
	}

	/**
	 * Parse request result code
	 *
	 * @param xm Response XML parser
	 * @return Result record
	 */
	private static ParseResult parseResult(XmlParser xm) throws IOException {
		// Scans at most 100 parser events for an event of type 2 named result-code; its text is
		// the numeric code and its msg attribute the message. Non-numeric text throws
		// NumberFormatException.
		for (int i = 0; i < 100; i++) {
			xm.next();
			if ("result-code".equals(xm.getName()) &&
				xm.getEventType() == 2) {
				ParseResult rc = new ParseResult();
				rc.message = xm.getAttribute("msg");
				rc.resultCode =
					Integer.parseInt(xm.
					getText());
				return rc;
			}
		}

		throw new IOException("Result code not found");
	}

	private static void applyResponse(XmlParser xm) {
		// Walks the remaining events up to event type 1, updating the session: balance, the
		// account and favorites flags from the first two characters of lk-status (10 means account
		// active, favorites off), a provider-list reset on a configuration id, and the latest
		// version.
		while (xm.getEventType() != 1) {
			if ("bal".equals(xm.getName()) && xm.getEventType() == 2) {
				String bal = xm.getText();
				AccountSession.getInstance().setBalance(bal);
			} else if ("lk-status".equals(xm.getName()) && xm.getEventType() == 2) {
				String s = xm.getText();
				AccountSession.setAccountActive(
					s.charAt(0) ==
					'1');
				FavoritesList.setEnabled(
					s.charAt(1) ==
					'1');
			} else if (("cfg-id".equals(xm.getName()) || "configuration-id".equals(xm.getName())) &&
				xm.getEventType() == 2) {
				ProviderList.init();
				Long.parseLong(xm.getText());
				ProviderList.invalidate();
			} else if ("last-ver".equals(xm.getName()) && xm.getEventType() == 2) {
				AppSettings.getInstance().lastVersion =
					xm.getText();
			}
			xm.next();
		}
	}

	/**
	 * @return Error text
	 */
	private String describeError() {
		// Stages -20 to -50 get a permission message when the last error was a SecurityException;
		// 408 and 504 get a timeout message. The code and a set debugStep are appended, so a
		// socket failing while reading the status line ends in -50/8.
		String s;
		switch (errorCode) {
			case -10:
				s = "Ошибка при формировании запроса";
				break;
			case -20:
			case -30:
			case -40:
			case -50:
				if (lastError instanceof SecurityException) {
					s = "Доступ в интернет не разрешен";
				} else {
					s =
						"Невозможно подключиться. Проверьте настройки сети";
				}
				break;
			case -120:
				s = "Ошибка при чтении ответа от сервера";
				break;
			case 408:
			case 504:
				s = "Превышено время ожидания";
				break;
			default:
				s = "Невозможно подключиться. Проверьте настройки сети";
				break;
		}

		s += "\nКод: " + errorCode;

		if (!debugStep.equals("0")) {
			s += "/" + debugStep;
		}

		return s;
	}

	public static PaymentSource newFactory() {
		return new ErrorCodeLoader();
	}

	/**
	 * A code with no entry in the shared table yields its own number as text, so 300 gives "300".
	 */
	public static String errorText(int errorCode) {
		Integer i = new Integer(errorCode);
		String s = (String) errorMessages.get(i);
		if (s == null) {
			s = i.toString();
		}
		return s;
	}

	/**
	 * Send SMS
	 *
	 * @param request Request object for callback
	 * @param callback Callback object
	 *
	 */
	public final void sendSms(ListHolder request, String smsAddress,
		String smsText, Callback callback) {
		// Arms no timeout and does not touch the progress listener.
		this.request = request;
		this.mode = 1;
		this.smsAddress = smsAddress;
		this.smsText = smsText;
		this.callback = callback;
		(new Thread(this)).start();
	}

	/**
	 * Start listening
	 *
	 * @param request Request object for callback
	 * @param callback Callback object
	 *
	 */
	public final void startListening(ListHolder request, Callback callback) {
		// Starts this object's own thread, while execute and sendSms wrap it in a new Thread.
		this.smsCallback = callback;
		this.request = request;
		this.mode = 2;
		start();
	}

	/**
	 * Close connection
	 */
	public final void close() {
		closeConnections();
	}

	/**
	 * Detach progress indicator from this instance of NetworkRequest object
	 */
	public final void detachListener() {
		// Points the shared indicator back at this request and makes it cancellable again.
		if (progressListener != null) {
			progressListener.setCancellable(true);
			progressListener.setTask(this);;
		}
	}

	static ProgressListener getProgressListener() {
		return progressListener;
	}

	static Hashtable getErrorMessages() {
		return errorMessages;
	}

	/**
	 * errorText reads this table, so it must be installed before any result code is looked up.
	 */
	static Hashtable setErrorMessages(Hashtable messages) {
		return errorMessages = messages;
	}

	static MessageConnection getSmsServer(NetworkRequest networkRequest) {
		return networkRequest.smsServer;
	}

	static Callback getSmsCallback(NetworkRequest networkRequest) {
		return networkRequest.smsCallback;
	}
}
