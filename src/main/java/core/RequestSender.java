/*
 * A worker thread sends one XML command at a time as an HTTP POST, tries a fixed list of servers
 * in order, and reports the outcome through a Callback. A caller starts the thread and then calls
 * send or enqueue, which stores the command and wakes run. run then calls performRequest, which
 * builds the body from account fields and the command, posts it, reads the reply's result code,
 * lets the command read the rest of the reply, and makes one listener call with a message, alert
 * type, flag and result code. The connection and streams are shared fields, so cancel and
 * shutdown, called from other threads, can close them. Static tables turn result codes and
 * internal status codes into user-facing text, and sendSms sends a text message directly on the
 * caller's thread.
 */
package core;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.AlertType;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import lcdui.QiwiMidlet;

/**
 * Each instance serves requests one after another. All per-request state lives in fields that
 * performRequest resets at its start, so only one request can be in flight per instance.
 */
public final class RequestSender extends Thread {
	/**
	 * Holds the HTTP response code once a server answers. Before that, post stores stage markers
	 * 20, 30, 40 and 50, and the worker sets 105 or 106 for local build or parse failures. Only
	 * 200 counts as success.
	 */
	private int statusCode = 0;
	/**
	 * Set by cancel from any thread and cleared at the start of each request. post and the server
	 * loop poll it between steps.
	 */
	private boolean cancelled = false;
	/**
	 * Keeps run looping; only shutdown clears it.
	 */
	private boolean running;
	private XmlCommand request;
	private boolean checkResultCode;
	/**
	 * -1 means no result code was read. performRequest resets it to -1 before each request.
	 */
	private int resultCode;
	private Callback listener;
	/**
	 * Shared with closeConnections, which cancel and shutdown call from other threads, so they can
	 * close whatever post has open.
	 */
	private HttpConnection httpConnection;
	private InputStream inputStream;
	private OutputStream outputStream;

	/**
	 * Text delivered with a successful result. It is cleared at the start of each request, so it
	 * carries only what setUrl stored during that request, or null; setUrl is the only other
	 * writer in this class.
	 */
	private String message;

	/**
	 * Both tables are built lazily on first lookup and then reused by all instances.
	 */
	private static Hashtable errorMessages;
	private static Hashtable httpErrorMessages;
	
	/**
	 * running starts true, so run enters its wait loop as soon as the thread is started.
	 * Result-code checking defaults to on, and resultCode to the no-code value -1.
	 */
	public RequestSender () {
		this.request = null;
		this.checkResultCode = true;
		this.resultCode = -1;
		this.running = false;
		this.listener = null;
		this.message = null;
		this.running = true;
	}

	/**
	 * run holds this monitor while a request is in progress, so shutdown waits for that request to
	 * finish. The notify then wakes the waiting run, which sees running false and leaves its loop,
	 * ending the thread.
	 */
	public final synchronized void shutdown () {
		this.running = false;
		this.closeConnections();
		this.notify();
	}

	/**
	 * wait releases the monitor so enqueue, send and shutdown can enter. Once woken, the request
	 * runs with the monitor held again, so those calls block until it returns. cancel is not
	 * synchronized and can act during it.
	 */
	public final synchronized void run () {
		while (this.running) {
			try {
				this.wait();
			}
			catch (InterruptedException ignored) {}
			// shutdown's notify lands here and must not start a request.
			if (!this.running) continue;
			this.performRequest();
		}
	}

	/**
	 * Same as enqueue with result-code checking on. Any Throwable is logged at level 3 rather than
	 * thrown to the caller.
	 */
	public final synchronized void send (XmlCommand request, Callback callback) {
		try {
			QiwiMidlet.log.debug("NET", "Send content");
			this.enqueue(request, true, callback);
		}
		catch (Throwable e) {
			QiwiMidlet.log.exception(3, e);
		}
	}

	/**
	 * Only one pending command is kept: a second call before the worker wakes replaces the first.
	 * The notify wakes only a thread that is already waiting in run.
	 */
	public final synchronized void enqueue (XmlCommand request, boolean checkResultCode, Callback listener) {
		this.request = request;
		this.listener = listener;
		this.checkResultCode = checkResultCode;
		this.notify();
	}

	/**
	 * Not synchronized, so it can be called while the worker holds the monitor inside
	 * performRequest. The worker notices the flag at its next check and reports the cancel warning
	 * instead of a result.
	 */
	public final void cancel () {
		QiwiMidlet.log.message(1, "Cancelled", null);
		this.cancelled = true;
		this.closeConnections();
	}

	/**
	 * The value survives only if it is set while a request is running, since performRequest clears
	 * message before posting.
	 */
	public final void setUrl (String url) {
		this.message = url;
	}

	/**
	 * Runs on the worker thread. The order of the checks below decides which single onResult call
	 * the listener gets: a cancel first, then a non-200 status, then a nonzero result code when
	 * checking is on, then a failure inside the command's own parsing, and finally success with
	 * message.
	 */
	private void performRequest () {
		// Every per-request field is reset here, so a status, code or message left by the previous
		// request cannot leak into this one's report.
		this.cancelled = false;
		this.statusCode = 0;
		this.resultCode = -1;
		byte[] response = null;
		kxml.a xmlParser = null;
		this.message = null;
		QiwiMidlet.setActiveSender(this);
		byte[] requestData;
		try {
			// If building the body throws, statusCode becomes 105 and the listener gets the
			// matching table text without any network call. One example is writeUTF finding the
			// encoded text longer than 65535 bytes.
			requestData = this.encodeRequest();
		}
		catch (Throwable e) {
			QiwiMidlet.log.message(3, "RequestNotCreated", e);
			this.statusCode = 105;
			QiwiMidlet.hideProgress();
			// The boolean argument is true on every error and warning path and false on the
			// success paths, both here and in sendSms.
			this.listener.onResult(RequestSender.getHttpErrorMessage(this.statusCode), AlertType.ERROR, true, this.resultCode);
			return;
		}
		// These endpoints are tried in array order by the loop below.
		String[] urls = new String[]{"https://app1.payment-gateway.example/term2/xmlutf.jsp", "https://app1.payment-gateway.example:8080/term2/xmlutf.jsp", "https://www.payment-gateway.example/term2/xmlutf.jsp", "https://www.payment-mirror.example/term2/xmlutf.jsp"};
		// try each server in turn until one answers with HTTP 200
		for (int i = 0; !this.cancelled && this.statusCode != 200 && i < urls.length; ++i) {
			try {
				// post overwrites statusCode at each stage, so a failure leaves the last stage
				// marker and the loop moves on. For example, if the first server throws while
				// opening the output stream, statusCode stays 30 and the second server is tried;
				// if that one answers 200, the loop stops after two attempts. A server answering
				// 404 also sends the loop on to the next one.
				response = this.post(urls[i], requestData);
			}
			catch (Throwable e) {
				QiwiMidlet.log.exception(3, e);
				// Releases what the failed attempt opened before the next server is tried.
				this.closeConnections();
			}
		}
		// The reply is parsed only after a 200. A failed parse, including a non-numeric result
		// code, turns the status into 106 so the error branch below reports it.
		if (!this.cancelled && this.statusCode == 200) {
			try {
				xmlParser = this.parseResponse(response);
			}
			catch (Exception e) {
				this.statusCode = 106;
				QiwiMidlet.log.print(new StringBuffer().append("FAIL: ").append(e.toString()).toString());
			}
		}
		// A cancel wins over every other outcome, even when a reply was already received and
		// parsed.
		if (this.cancelled) {
			QiwiMidlet.hideProgress();
			this.listener.onResult("\u0414\u0435\u0439\u0441\u0442\u0432\u0438\u0435 \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u043e", AlertType.WARNING, true, this.resultCode);
			return;
		}
		// At this point statusCode is a stage marker, an HTTP code other than 200, or 105 or 106.
		// getHttpErrorMessage maps 105 and 106 to their own text and gives a generic connection
		// message for the rest.
		if (this.statusCode != 200) {
			QiwiMidlet.hideProgress();
			this.listener.onResult(RequestSender.getHttpErrorMessage(this.statusCode), AlertType.ERROR, true, this.resultCode);
			return;
		}
		// With checking off, resultCode stays -1 and this branch is skipped. With checking on, any
		// code other than 0 is shown as a warning through getErrorMessage, including -1 when the
		// reply had no result-code element. For example, 220 gives its table text and an unlisted
		// 999 gives "999".
		if (this.resultCode != 0 && this.checkResultCode) {
			QiwiMidlet.hideProgress();
			this.listener.onResult(RequestSender.getErrorMessage(this.resultCode), AlertType.WARNING, true, this.resultCode);
			return;
		}
		// handleResponse may set statusCode to 106 when the command's parser throws, so the status
		// is checked again afterwards.
		this.handleResponse(xmlParser);
		QiwiMidlet.hideProgress();
		if (this.statusCode != 200) {
			this.listener.onResult(RequestSender.getHttpErrorMessage(this.statusCode), AlertType.ERROR, true, this.resultCode);
			return;
		}
		// Success carries message, which is null unless setUrl was called during this request.
		this.listener.onResult(this.message, AlertType.INFO, false, this.resultCode);
	}

	/**
	 * Opens a POST connection, writes the body, reads the whole reply and returns it, or returns
	 * null as soon as cancelled is seen. Any I/O error propagates to performRequest, which closes
	 * the connection and tries the next server.
	 */
	private byte[] post (String url, byte[] request) throws Throwable {
		QiwiMidlet.log.debug("NET", new StringBuffer().append("Post at url: ").append(url).toString());
		// Each stage marker records how far the attempt got, so a failure at the following step
		// leaves that marker in statusCode.
		this.statusCode = 20;
		// Mode 3 is Connector.READ_WRITE, and true asks for timeout exceptions.
		this.httpConnection = (HttpConnection)Connector.open(url, 3, true);
		this.httpConnection.setRequestMethod("POST");
		this.httpConnection.setRequestProperty("Content-Length", Integer.toString(request.length));
		this.httpConnection.setRequestProperty("Content-Type", "text/html");
		// Each of these checks lets a cancel stop the attempt before the next blocking step. A
		// null return with cancelled set is reported as a cancel by performRequest.
		if (this.cancelled) {
			return null;
		}
		this.statusCode = 30;
		this.outputStream = ((OutputConnection)this.httpConnection).openOutputStream();
		if (this.cancelled) {
			return null;
		}
		this.statusCode = 40;
		// skip the two-byte length prefix written by writeUTF
		this.outputStream.write(request, 2, request.length - 2);
		this.outputStream.flush();
		if (this.cancelled) {
			return null;
		}
		this.statusCode = 50;
		this.inputStream = ((InputConnection)this.httpConnection).openInputStream();
		// The real HTTP code replaces the stage marker here. The body is still read for non-200
		// codes, but performRequest ignores it.
		this.statusCode = this.httpConnection.getResponseCode();
		QiwiMidlet.log.debug("NET", "Get content length");
		// getLength returns -1 when the server sent no length, which selects the byte-by-byte read
		// below.
		int length = (int)((ContentConnection)this.httpConnection).getLength();
		QiwiMidlet.log.done();
		if (length < 0) {
			// Unknown length: bytes are copied one at a time until end of stream, checking
			// cancelled before each byte.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int b;
			while ((b = this.inputStream.read()) != -1) {
				if (this.cancelled) return null;
				buffer.write(b);
			}
			this.closeConnections();
			return buffer.toByteArray();
		}
		// Known length: read fills the array in chunks. For example, with length 10 and reads
		// returning 4 and then 6, offset goes to 4, then 10, and the loop ends. A length of 0
		// skips reading and returns an empty array.
		byte[] data = new byte[length];
		if (length > 0) {
			int offset = 0;
			do {
				if (this.cancelled) return null;
			} while ((offset += this.inputStream.read(data, offset, length - offset)) < length);
		}
		// Closed here on the normal paths. The early null returns follow a cancel, which has
		// already called closeConnections itself.
		this.closeConnections();
		return data;
	}

	/**
	 * Closes the connection, then the input stream, then the output stream, nulling each field so
	 * a second call does nothing. Any exception ends the method quietly, leaving the later fields
	 * as they were.
	 */
	private void closeConnections () {
		try {
			if (this.httpConnection != null) {
				((Connection)this.httpConnection).close();
				this.httpConnection = null;
			}
			if (this.inputStream != null) {
				this.inputStream.close();
				this.inputStream = null;
			}
			if (this.outputStream == null) return;
			this.outputStream.close();
			this.outputStream = null;
			return;
		}
		catch (Throwable e) {
			return;
		}
	}

	/**
	 * The XML text is serialized with DataOutputStream.writeUTF, which prefixes a two-byte length
	 * and uses modified UTF-8. For example, "abc" becomes 5 bytes here, and post sends 3 of them.
	 * Text over 65535 encoded bytes makes writeUTF throw, which performRequest reports as status
	 * 105.
	 */
	private byte[] encodeRequest () throws Throwable {
		QiwiMidlet.log.debug("NET", "Create request");
		// The root element is opened by buildRequestXml and closed here after the command's
		// elements, so appendXml adds only inner elements.
		StringBuffer xml = this.buildRequestXml();
		this.request.appendXml(xml);
		xml.append("</request>");
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(byteStream);
		String text = xml.toString();
		dataStream.writeUTF(text);
		dataStream.flush();
		dataStream.close();
		byte[] data = byteStream.toByteArray();
		byteStream.flush();
		byteStream.close();
		QiwiMidlet.log.done();
		QiwiMidlet.log.verbose("NET", new StringBuffer().append("[REQUEST]").append(data.length).toString());
		return data;
	}

	/**
	 * Writes the XML declaration and the open root element, then the action, the login twice (as
	 * terminal id and as a login extra), credentials, and a client-software tag built from the
	 * version. The root is left open for encodeRequest.
	 */
	private StringBuffer buildRequestXml () {
		StringBuffer stringBuffer;
		(stringBuffer = new StringBuffer(30)).append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		stringBuffer.append("<request>");
		stringBuffer.append("<request-type>").append(this.request.getAction()).append("</request-type>");
		stringBuffer.append("<terminal-id>").append(QiwiMidlet.account.login).append("</terminal-id>");
		stringBuffer.append("<extra ").append("name=\"login\">").append(QiwiMidlet.account.login).append("</extra>");
		// Password mode needs a non-empty password and usePassword set; it sends the escaped
		// password plus the pin as serial. Otherwise only the pin is sent, under a different extra
		// name.
		if (QiwiMidlet.account.password != null && !QiwiMidlet.account.password.equals("") && QiwiMidlet.account.usePassword) {
			stringBuffer.append("<extra ").append("name=\"password\">").append(RequestSender.escapeXml(QiwiMidlet.account.password)).append("</extra>");
			stringBuffer.append("<extra ").append("name=\"serial\">").append(QiwiMidlet.account.pin).append("</extra>");
		} else {
			stringBuffer.append("<extra ").append("name=\"mylk-pin\">").append(QiwiMidlet.account.pin).append("</extra>");
		}
		stringBuffer.append("<extra ").append("name=\"client-software\">").append("J2ME ").append(QiwiMidlet.version).append("</extra>");
		return stringBuffer;
	}

	/**
	 * Replaces the five XML special characters with entities and copies all others. For example,
	 * a<b&"c becomes a&lt;b&amp;&quot;c. Null returns null, and an empty string returns an empty
	 * string.
	 */
	static String escapeXml (String value) {
		if (value == null) {
			return null;
		}
		StringBuffer escaped = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			switch (ch) {
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&apos;"); break;
				default: escaped.append(ch);
			}
		}
		return escaped.toString();
	}

	/**
	 * The raw reply is logged in full before parsing. When checkResultCode is off, resultCode
	 * keeps the -1 set by performRequest.
	 */
	private kxml.a parseResponse (byte[] responseData) throws Exception {
		QiwiMidlet.log.print(StringByteReader.decode(responseData, 0, responseData.length));
		kxml.a xmlParser = new kxml.a(new StringByteReader(responseData));
		if (this.checkResultCode) {
			this.resultCode = RequestSender.readResultCode(xmlParser);
		}
		return xmlParser;
	}

	/**
	 * Pulls exactly two items from the parser. The number is read only when the first is named
	 * response and the second result-code, both passing the 64 check; any other shape returns -1.
	 * A non-numeric value makes parseInt throw NumberFormatException, which parseResponse passes
	 * up so performRequest sets status 106.
	 */
	private static int readResultCode (kxml.a xmlParser) throws Exception {
		QiwiMidlet.log.debug("NET", "Reading response header");
		int n = -1;
		kxml.c xmlNode = xmlParser.a();
		kxml.c resultNode;
		// 64 is the start-tag event type
		if ("response".equals(xmlNode.b()) && xmlNode.d() == 64
				&& (resultNode = xmlParser.a()).d() == 64 && "result-code".equals(resultNode.b())) {
			n = Integer.parseInt(xmlParser.c());
			QiwiMidlet.log.message(0, new StringBuffer().append("result-code = ").append(n).toString(), null);
		}
		return n;
	}

	/**
	 * Runs after the command has handled the reply and scans the items that remain. Each bal match
	 * stores its text into account.balance, so the last match wins. The scan ends at the first
	 * lk-status match, when no items remain, or silently on any exception. Nothing happens for a
	 * null parser or when its i field is set.
	 */
	private static void readBalance (kxml.a xmlParser) {
		if (xmlParser == null) {
			return;
		}
		if (xmlParser.i) return;
		try {
			kxml.c xmlNode;
			while ((xmlNode = xmlParser.a()) != null) {
				if ("bal".equals(xmlNode.b()) && xmlNode.d() == 64) {
					QiwiMidlet.account.balance = xmlParser.c();
					QiwiMidlet.log.verbose("USER", new StringBuffer().append("balance = ").append(QiwiMidlet.account.balance).toString());
				}
				if ("lk-status".equals(xmlNode.b()) && xmlNode.d() == 64) {
					// the status characters are read but not used
					String status = xmlParser.c();
					status.charAt(0);
					status.charAt(1);
					status.charAt(2);
					return;
				}
			}
		}
		catch (Exception e) {
			return;
		}
	}

	/**
	 * Gives the command the result code read so far, together with the parser. A return of -1
	 * keeps the current code, and any other value replaces it. If the command throws, statusCode
	 * becomes 106, the balance scan and code update are skipped, and performRequest reports the
	 * error.
	 */
	private void handleResponse (kxml.a xmlParser) {
		int newResultCode;
		try {
			newResultCode = this.request.parseResponse(this.resultCode, xmlParser);
		} catch (Throwable t) {
			statusCode = 106;
			return;
		}
		RequestSender.readBalance(xmlParser);
		if (newResultCode != -1) {
			this.resultCode = newResultCode;
		}
		System.gc();
	}

	/**
	 * Keys are decimal strings, so the code is converted with Integer.toString before lookup. An
	 * unknown code returns its own digits, so 999 gives "999", while a listed code such as 0 gives
	 * "OK". The method is public, so other classes can format result codes the same way.
	 */
	public static String getErrorMessage (int errorCode) {
		if (errorMessages == null) {
			RequestSender.errorMessages = new Hashtable(90);
			RequestSender.errorMessages.put("0", "OK");
			RequestSender.errorMessages.put("1", "\u041f\u0440\u043e\u0432\u0430\u0439\u0434\u0435\u0440 \u0432\u0440\u0435\u043c\u0435\u043d\u043d\u043e \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d");
			RequestSender.errorMessages.put("2", "\u041f\u0440\u0435\u0432\u044b\u0448\u0435\u043d\u043e \u0447\u0438\u0441\u043b\u043e \u043f\u043e\u043f\u044b\u0442\u043e\u043a");
			RequestSender.errorMessages.put("3", "\u0422\u0435\u0445\u043d\u0438\u0447\u0435\u0441\u043a\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430, \u043d\u0435\u043b\u044c\u0437\u044f \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0437\u0430\u043f\u0440\u043e\u0441 \u043f\u0440\u043e\u0432\u0430\u0439\u0434\u0435\u0440\u0443");
			RequestSender.errorMessages.put("4", "\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u0444\u043e\u0440\u043c\u0430\u0442 \u0441\u0447\u0435\u0442\u0430/\u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430");
			RequestSender.errorMessages.put("5", "\u041d\u043e\u043c\u0435\u0440 \u043d\u0435 \u043f\u0440\u0438\u043d\u0430\u0434\u043b\u0435\u0436\u0438\u0442 \u043e\u043f\u0435\u0440\u0430\u0442\u043e\u0440\u0443");
			RequestSender.errorMessages.put("6", "\u041f\u0440\u0438\u0435\u043c \u043f\u043b\u0430\u0442\u0435\u0436\u0430 \u0437\u0430\u043f\u0440\u0435\u0449\u0435\u043d, \u043e\u0431\u0440\u0430\u0442\u0438\u0442\u0435\u0441\u044c \u0432 \u0431\u0430\u043d\u043a");
			RequestSender.errorMessages.put("7", "\u041f\u0440\u0438\u0435\u043c \u043f\u043b\u0430\u0442\u0435\u0436\u0430 \u0437\u0430\u043f\u0440\u0435\u0449\u0435\u043d, \u043e\u0431\u0440\u0430\u0442\u0438\u0442\u0435\u0441\u044c \u043a \u043e\u043f\u0435\u0440\u0430\u0442\u043e\u0440\u0443");
			RequestSender.errorMessages.put("8", "\u041f\u0440\u0438\u0435\u043c \u043f\u043b\u0430\u0442\u0435\u0436\u0430 \u0437\u0430\u043f\u0440\u0435\u0449\u0435\u043d \u043f\u043e \u0442\u0435\u0445\u043d\u0438\u0447\u0435\u0441\u043a\u0438\u043c \u043f\u0440\u0438\u0447\u0438\u043d\u0430\u043c");
			RequestSender.errorMessages.put("9", "Timeout \u043e\u0442 \u043f\u0440\u043e\u0432\u0430\u0439\u0434\u0435\u0440\u0430");
			RequestSender.errorMessages.put("10", "\u0414\u0443\u0431\u043b\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435 \u043f\u043b\u0430\u0442\u0435\u0436\u0430");
			RequestSender.errorMessages.put("12", "\u041f\u043b\u0430\u0442\u0435\u0436 \u043d\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d \u043a\u043b\u0438\u0435\u043d\u0442\u043e\u043c");
			RequestSender.errorMessages.put("13", "\u0421\u0435\u0440\u0432\u0435\u0440 \u0437\u0430\u043d\u044f\u0442, \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u0437\u0430\u043f\u0440\u043e\u0441");
			RequestSender.errorMessages.put("14", "\u041e\u0448\u0438\u0431\u043a\u0430 \u0448\u0438\u0444\u0440\u043e\u0432\u0430\u043d\u0438\u044f");
			RequestSender.errorMessages.put("71", "\u0414\u043e\u043c\u0430\u0448\u043d\u0438\u0439 \u043e\u043f\u0435\u0440\u0430\u0442\u043e\u0440 \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u043f\u0440\u0438\u043d\u044f\u0442\u044c \u043f\u043b\u0430\u0442\u0435\u0436");
			RequestSender.errorMessages.put("72", "\u041b\u0421 \u043f\u043b\u0430\u0442\u0435\u0436\u043d\u043e\u0439 \u0441\u0438\u0441\u0442\u0435\u043c\u044b \u043d\u0435 \u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d");
			RequestSender.errorMessages.put("73", "\u0414\u043e\u043c\u0430\u0448\u043d\u0438\u0439 \u043e\u043f\u0435\u0440\u0430\u0442\u043e\u0440 \u043d\u0435 \u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d");
			RequestSender.errorMessages.put("74", "\u041f\u0426 \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u043f\u0440\u0438\u043d\u0438\u043c\u0430\u0442\u044c \u043f\u043b\u0430\u0442\u0435\u0436\u0438");
			RequestSender.errorMessages.put("75", "\u041f\u0440\u043e\u0432\u0430\u0439\u0434\u0435\u0440 \u043d\u0435 \u0438\u0434\u0435\u043d\u0442\u0438\u0444\u0438\u0446\u0438\u0440\u043e\u0432\u0430\u043b \u041f\u0426");
			RequestSender.errorMessages.put("76", "\u041f\u043b\u0430\u0442\u0435\u0436 \u0437\u0430\u043f\u0440\u0435\u0449\u0435\u043d \u043f\u0440\u043e\u0432\u0430\u0439\u0434\u0435\u0440\u043e\u043c");
			RequestSender.errorMessages.put("77", "\u041f\u0440\u0438\u0435\u043c \u043f\u043b\u0430\u0442\u0435\u0436\u0430 \u0437\u0430\u043f\u0440\u0435\u0449\u0435\u043d \u043f\u0440\u043e\u0432\u0430\u0439\u0434\u0435\u0440\u043e\u043c");
			RequestSender.errorMessages.put("78", "\u041f\u0440\u043e\u0432\u0430\u0439\u0434\u0435\u0440 \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u043f\u0440\u043e\u0432\u0435\u0441\u0442\u0438 \u043f\u043b\u0430\u0442\u0435\u0436");
			RequestSender.errorMessages.put("79", "\u0421\u0447\u0435\u0442 \u0430\u0431\u043e\u043d\u0435\u043d\u0442\u0430 \u043d\u0435 \u0430\u043a\u0442\u0438\u0432\u0435\u043d");
			RequestSender.errorMessages.put("83", "\u0412 \u043d\u0430\u0441\u0442\u043e\u044f\u0449\u0435\u0435 \u0432\u0440\u0435\u043c\u044f \u043f\u0440\u0438\u0435\u043c \u043f\u043b\u0430\u0442\u0435\u0436\u0430 \u043d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u0435\u043d");
			RequestSender.errorMessages.put("84", "\u041d\u043e\u043c\u0435\u0440 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430 \u0432\u043d\u0435 \u0435\u043c\u043a\u043e\u0441\u0442\u0438 \u043f\u0440\u043e\u0432\u0430\u0439\u0434\u0435\u0440\u0430");
			RequestSender.errorMessages.put("130", "\u0420\u0430\u0431\u043e\u0442\u0430 \u0441 \u0434\u0430\u043d\u043d\u044b\u043c \u043f\u0440\u043e\u0432\u0430\u0439\u0434\u0435\u0440\u043e\u043c \u043d\u0435 \u0440\u0435\u0430\u043b\u0438\u0437\u043e\u0432\u0430\u043d\u0430");
			RequestSender.errorMessages.put("133", "\u041d\u0435\u0442 \u043f\u0440\u0430\u0432 \u043d\u0430 \u043f\u0440\u0438\u0435\u043c \u043f\u043b\u0430\u0442\u0435\u0436\u0435\u0439");
			RequestSender.errorMessages.put("140", "\u041f\u0440\u0438\u0435\u043c \u043f\u043b\u0430\u0442\u0435\u0436\u0430 \u043d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u0435\u043d \u0438\u0437-\u0437\u0430 \u0442\u0435\u0445\u043d\u0438\u0447\u0435\u0441\u043a\u043e\u0433\u043e \u0441\u0431\u043e\u044f. \u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u0437\u0436\u0435");
			RequestSender.errorMessages.put("141", "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0435 \u043f\u043b\u0430\u0442\u0435\u0436\u0430 \u0432 \u041c\u0422\u0421");
			RequestSender.errorMessages.put("150", "\u041e\u0448\u0438\u0431\u043a\u0430 \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u0430\u0446\u0438\u0438");
			RequestSender.errorMessages.put("155", "\u041f\u0440\u0438\u0435\u043c \u043f\u043b\u0430\u0442\u0435\u0436\u0430 \u0434\u043b\u044f \u0434\u0430\u043d\u043d\u043e\u0433\u043e \u043f\u0440\u043e\u0432\u0430\u0439\u0434\u0435\u0440\u0430 \u0437\u0430\u043f\u0440\u0435\u0449\u0435\u043d");
			RequestSender.errorMessages.put("201", "\u0421\u043b\u0438\u0448\u043a\u043e\u043c \u043c\u043d\u043e\u0433\u043e \u0437\u0430\u043f\u0440\u043e\u0441\u043e\u0432 \u0441 \u0442\u0435\u0440\u043c\u0438\u043d\u0430\u043b\u0430, \u043f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435");
			RequestSender.errorMessages.put("202", "\u041e\u0448\u0438\u0431\u043a\u0430 \u0434\u0430\u043d\u043d\u044b\u0445 \u0437\u0430\u043f\u0440\u043e\u0441\u0430");
			RequestSender.errorMessages.put("203", "\u0422\u0440\u0430\u043d\u0437\u0430\u043a\u0446\u0438\u044f \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u0430 \u0432 \u0431\u0430\u0437\u0435 \u0434\u0430\u043d\u043d\u044b\u0445");
			RequestSender.errorMessages.put("209", "\u041e\u0448\u0438\u0431\u043a\u0430 \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u0430\u0446\u0438\u0438");
			RequestSender.errorMessages.put("210", "\u041d\u0435\u0442 \u0442\u0430\u043a\u043e\u0439 \u0442\u0440\u0430\u043d\u0437\u0430\u043a\u0446\u0438\u0438 \u0432 \u0431\u0430\u0437\u0435");
			RequestSender.errorMessages.put("215", "\u0422\u0440\u0430\u043d\u0437\u0430\u043a\u0446\u0438\u044f \u0441 \u0442\u0430\u043a\u0438\u043c \u043d\u043e\u043c\u0435\u0440\u043e\u043c \u0443\u0436\u0435 \u0435\u0441\u0442\u044c \u0432 \u0431\u0430\u0437\u0435");
			RequestSender.errorMessages.put("216", "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0438 \u0442\u0440\u0430\u043d\u0437\u0430\u043a\u0446\u0438\u0438 \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435");
			RequestSender.errorMessages.put("220", "\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u043a \u0441\u0440\u0435\u0434\u0441\u0442\u0432");
			RequestSender.errorMessages.put("230", "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0435 \u0437\u0430\u043f\u0440\u043e\u0441\u0430 \u0432 \u041c\u0435\u0433\u0430\u0424\u043e\u043d");
			RequestSender.errorMessages.put("236", "\u0414\u043e\u0433\u043e\u0432\u043e\u0440 \u0441 \u0411\u0438\u041b\u0430\u0439\u043d \u043d\u0435 \u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d");
			RequestSender.errorMessages.put("240", "\u041d\u0435 \u043f\u0440\u043e\u0432\u0435\u0434\u0435\u043d\u0430");
			RequestSender.errorMessages.put("241", "\u0421\u0443\u043c\u043c\u0430 \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u043c\u0430\u043b\u0430");
			RequestSender.errorMessages.put("242", "\u0421\u0443\u043c\u043c\u0430 \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u0432\u0435\u043b\u0438\u043a\u0430");
			RequestSender.errorMessages.put("243", "\u041d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435 \u0441\u0447\u0435\u0442\u0430");
			RequestSender.errorMessages.put("245", "\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u0442\u0438\u043f \u0442\u0435\u0440\u043c\u0438\u043d\u0430\u043b\u0430");
			RequestSender.errorMessages.put("246", "\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u043a\u043e\u0434 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u044f");
			RequestSender.errorMessages.put("252", "\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u0442\u0435\u0440\u043c\u0438\u043d\u0430\u043b, \u043f\u0435\u0440\u0435\u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u0435 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0443, \u043f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430!");
			RequestSender.errorMessages.put("270", "\u041e\u0448\u0438\u0431\u043a\u0430 \u043e\u0442 \u043f\u0440\u043e\u0432\u0430\u0439\u0434\u0435\u0440\u0430");
			RequestSender.errorMessages.put("271", "\u041e\u0448\u0438\u0431\u043a\u0430 \u0432 \u043e\u0442\u0432\u0435\u0442\u0435 \u043f\u0440\u043e\u0432\u0430\u0439\u0434\u0435\u0440\u0430");
			RequestSender.errorMessages.put("272", "\u0412\u0440\u0435\u043c\u0435\u043d\u043d\u043e \u043d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438 \u0441 \u043f\u0440\u043e\u0432\u0430\u0439\u0434\u0435\u0440\u043e\u043c");
			RequestSender.errorMessages.put("274", "\u0421\u0443\u043c\u043c\u0430 \u043f\u043b\u0430\u0442\u0435\u0436\u0430 \u0434\u043e\u043b\u0436\u043d\u0430 \u0431\u044b\u0442\u044c \u0446\u0435\u043b\u044b\u043c \u0447\u0438\u0441\u043b\u043e\u043c");
			RequestSender.errorMessages.put("275", "\u041d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u0430\u044f \u0441\u0443\u043c\u043c\u0430 \u043f\u043b\u0430\u0442\u0435\u0436\u0430");
			RequestSender.errorMessages.put("296", "\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u043d\u043e\u043c\u0435\u0440 \u0432\u043b\u0430\u0434\u0435\u043b\u044c\u0446\u0430");
			RequestSender.errorMessages.put("298", "\u041f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f \u043d\u0435 \u0441\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u0435\u0442 \u0432 \u0441\u0438\u0441\u0442\u0435\u043c\u0435");
			RequestSender.errorMessages.put("299", "\u041f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c \u0441 \u0442\u0430\u043a\u0438\u043c \u043d\u043e\u043c\u0435\u0440\u043e\u043c \u0443\u0436\u0435 \u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d");
			RequestSender.errorMessages.put("300", "\u0414\u0440\u0443\u0433\u0430\u044f (\u043d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u0430\u044f) \u043e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u043e\u0432\u0430\u0439\u0434\u0435\u0440\u0430");
			RequestSender.errorMessages.put("301", "\u041f\u043b\u043e\u0445\u043e\u0439 \u043a\u043e\u0434 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u044f");
			RequestSender.errorMessages.put("302", "\u041f\u043b\u043e\u0445\u043e\u0439 \u043f\u0430\u0440\u043e\u043b\u044c");
			RequestSender.errorMessages.put("303", "\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u043d\u043e\u043c\u0435\u0440 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430");
			RequestSender.errorMessages.put("304", "\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u043d\u043e\u043c\u0435\u0440 \u043a\u0430\u0440\u0442\u044b");
			RequestSender.errorMessages.put("305", "\u041f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c \u0441 \u0434\u0440\u0443\u0433\u0438\u043c \u043d\u043e\u043c\u0435\u0440\u043e\u043c \u043a\u0430\u0440\u0442\u044b \u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d");
			RequestSender.errorMessages.put("306", "\u041d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u044b\u0439 \u043a\u043e\u0434 \u0434\u0438\u043b\u0435\u0440\u0430");
			RequestSender.errorMessages.put("307", "\u041d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u044b\u0439 \u043a\u043e\u0434 \u0442\u043e\u0447\u043a\u0438 \u043f\u0440\u0438\u0435\u043c\u0430");
			RequestSender.errorMessages.put("308", "\u041d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u044b\u0439 \u043a\u043e\u0434 \u043e\u043f\u0435\u0440\u0430\u0442\u043e\u0440\u0430");
			RequestSender.errorMessages.put("309", "\u041d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u044b\u0439 \u0444\u043e\u0440\u043c\u0430\u0442 \u043a\u043e\u0434\u0430 \u0441\u0435\u0441\u0441\u0438\u0438");
			RequestSender.errorMessages.put("310", "\u041d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u0430\u044f \u042d\u0426\u041f");
			RequestSender.errorMessages.put("311", "\u041d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u044b\u0439 \u0444\u043e\u0440\u043c\u0430\u0442 \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442\u0430");
			RequestSender.errorMessages.put("312", "\u0421\u0435\u0441\u0441\u0438\u044f \u0441 \u0442\u0430\u043a\u0438\u043c \u043d\u043e\u043c\u0435\u0440\u043e\u043c \u043d\u0435 \u0441\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u0435\u0442");
			RequestSender.errorMessages.put("313", "\u0417\u0430\u043f\u0440\u043e\u0441 \u0441\u0434\u0435\u043b\u0430\u043d \u0441 \u0434\u0440\u0443\u0433\u043e\u0433\u043e IP");
			RequestSender.errorMessages.put("314", "\u041d\u0435 \u043f\u0440\u043e\u0448\u0435\u043b CyberCheck (\u0441\u043f\u0438\u0441\u0430\u043d\u0438\u0435 \u0441\u0440\u0435\u0434\u0441\u0442\u0432 \u0441\u043e \u0441\u0447\u0435\u0442\u0430 \u0434\u0438\u043b\u0435\u0440\u0430)");
			RequestSender.errorMessages.put("315", "\u041d\u0435 \u0431\u044b\u043b\u043e \u0437\u0430\u043f\u0440\u043e\u0441\u0430 \u0438\u0437 \u0431\u0430\u043d\u043a\u0430 \u043d\u0430 \u0441\u043e\u0437\u0434\u0430\u043d\u0438\u0435 \u0430\u0433\u0435\u043d\u0442\u0430");
			RequestSender.errorMessages.put("316", "\u0411\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u043a\u0430 \u043d\u0430 24 \u0447\u0430\u0441\u0430");
			RequestSender.errorMessages.put("317", "SMS \u0441 PIN-\u043a\u043e\u0434\u043e\u043c \u0443\u0436\u0435 \u0431\u044b\u043b\u043e \u043e\u0442\u043e\u0441\u043b\u0430\u043d\u043e");
			RequestSender.errorMessages.put("318", "\u041f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c \u0441 \u0442\u0430\u043a\u0438\u043c \u043d\u043e\u043c\u0435\u0440\u043e\u043c \u043d\u0435 \u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d");
			RequestSender.errorMessages.put("319", "\u041d\u0435\u0442 \u043f\u0440\u0430\u0432 \u0443 \u0430\u0433\u0435\u043d\u0442\u0430");
			RequestSender.errorMessages.put("330", "\u041e\u0448\u0438\u0431\u043a\u0430 \u0448\u0438\u0444\u0440\u043e\u0432\u0430\u043d\u0438\u044f");
			RequestSender.errorMessages.put("331", "\u041d\u0435\u0442 \u0437\u0430\u0434\u043e\u043b\u0436\u043d\u043e\u0441\u0442\u0438 \u0437\u0430 \u0416\u041a\u0423");
			RequestSender.errorMessages.put("332", "\u041f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c \u043e\u0442\u043c\u0435\u043d\u0438\u043b \u0437\u0432\u043e\u043d\u043a\u043e\u043c");
			RequestSender.errorMessages.put("333", "\u041f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c \u043d\u0435 \u043e\u0442\u0432\u0435\u0442\u0438\u043b \u043d\u0430 \u0437\u0432\u043e\u043d\u043e\u043a");
			RequestSender.errorMessages.put("334", "\u041d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d PIN");
			RequestSender.errorMessages.put("335", "\u041d\u0435\u043b\u044c\u0437\u044f \u0431\u0435\u0437 PIN-\u043a\u043e\u0434\u0430 \u0437\u0430\u0445\u043e\u0434\u0438\u0442\u044c \u0432 \u043a\u0430\u0431\u0438\u043d\u0435\u0442");
			RequestSender.errorMessages.put("336", "PIN \u0432\u044b\u0441\u043b\u0430\u043d");
			RequestSender.errorMessages.put("337", "\u041f\u043b\u043e\u0445\u043e\u0439 PIN (4 \u0438 \u0431\u043e\u043b\u0435\u0435 \u0446\u0438\u0444\u0440\u044b)");
			RequestSender.errorMessages.put("338", "\u041b\u041a \u043e\u0442\u043a\u043b\u044e\u0447\u0435\u043d");
			RequestSender.errorMessages.put("339", "\u041d\u0435 \u043f\u0440\u043e\u0439\u0434\u0435\u043d IP-\u0444\u0438\u043b\u044c\u0442\u0440");
			RequestSender.errorMessages.put("340", "\u041d\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u043b\u0438 \u043f\u043b\u0430\u0442\u0435\u0436\u043e\u043c \u0438\u0437 \u041e\u0421\u041c\u041f");
			RequestSender.errorMessages.put("341", "\u041e\u0442\u043c\u0435\u043d\u0435\u043d\u043e \u0421\u0411");
		}
		String string = Integer.toString(errorCode);
		String string2;
		if ((string2 = (String)RequestSender.errorMessages.get(string)) == null) {
			return string;
		}
		return string2;
	}

	/**
	 * Keys are Integer objects for the internal codes 100, 105, 106 and 107. Any other value
	 * returns the generic connection message held in message; this includes the stage markers 20
	 * to 50 and HTTP codes such as 404 or 500.
	 */
	private static String getHttpErrorMessage (int errorCode) {
		String message = "\u041d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f. \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 GPRS";
		if (RequestSender.httpErrorMessages == null) {
			RequestSender.httpErrorMessages = new Hashtable(4);
			RequestSender.httpErrorMessages.put(new Integer(100), "\u0414\u043e\u0441\u0442\u0443\u043f \u0432 \u0441\u0435\u0442\u044c \u043d\u0435 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d. \u041f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0438 \u043d\u0430 \u0432\u043e\u043f\u0440\u043e\u0441 \u043e \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u0438 \u0434\u043e\u0441\u0442\u0443\u043f\u0430 \u0432 \u0418\u043d\u0442\u0435\u0440\u043d\u0435\u0442 \u043e\u0442\u0432\u0435\u0447\u0430\u0439\u0442\u0435 \u043f\u043e\u043b\u043e\u0436\u0438\u0442\u0435\u043b\u044c\u043d\u043e");
			RequestSender.httpErrorMessages.put(new Integer(105), "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0444\u043e\u0440\u043c\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0438 \u0437\u0430\u043f\u0440\u043e\u0441\u0430");
			RequestSender.httpErrorMessages.put(new Integer(106), "\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u0444\u043e\u0440\u043c\u0430\u0442 \u043e\u0442\u0432\u0435\u0442\u0430");
			RequestSender.httpErrorMessages.put(new Integer(107), "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0447\u0442\u0435\u043d\u0438\u0438 \u043e\u0442\u0432\u0435\u0442\u0430 \u043e\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u0430");
		}
		Integer n = new Integer(errorCode);
		String string;
		if ((string = (String)RequestSender.httpErrorMessages.get(n)) == null) {
			return message;
		}
		return string;
	}

	/**
	 * Runs on the caller's thread, not the worker, and reports through the given callback rather
	 * than listener. Both outcomes hide progress before the callback. The resultCode passed along
	 * is whatever the last request left, or -1 if none has run.
	 */
	public final void sendSms (String text, Callback callback) {
		QiwiMidlet.setActiveSender((RequestSender) null);
		MessageConnection messageConnection = null;
		try {
			// Any failure in opening, building or sending is caught below and reported as an
			// error.
			messageConnection = (MessageConnection)Connector.open("sms://0000");
			TextMessage textMessage = (TextMessage)messageConnection.newMessage("text");
			textMessage.setPayloadText(text);
			messageConnection.send(textMessage);
		}
		catch (Exception e) {
			QiwiMidlet.hideProgress();
			callback.onResult("\u041d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c SMS", AlertType.ERROR, true, this.resultCode);
			return;
		}
		finally {
			// Runs on both paths. On failure the connection is closed after the error callback has
			// returned; on success it is closed before the success callback.
			if (messageConnection != null) {
				try {
					messageConnection.close();
				}
				catch (Exception ignored) {}
			}
		}
		QiwiMidlet.hideProgress();
		callback.onResult("\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 SMS \u043f\u0435\u0440\u0435\u0434\u0430\u043d\u043e", AlertType.INFO, false, this.resultCode);
	}
}
