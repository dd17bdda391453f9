/*
 * Sends one XML request to a payment server, or sends or waits for one SMS, on a background thread
 * and reports the outcome through a Callback. execute and the SMS entry points store their inputs
 * in fields, set mode and start a thread whose run dispatches on mode. performRequest builds the
 * request bytes once and tries each host in order until one returns a whole body. It then parses
 * the XML, checks the result code, lets the request object read its data and applies account and
 * version updates. Progress kept in stage and substep lets getErrorMessage say where a failure
 * happened, and the LoadingScreen is static, so setDisplay must run before any request.
 */
package app.payment;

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

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import platform.Qiwi;
import ui.LoadingScreen;

public final class PaymentTask extends Thread implements Runnable, Task, MessageListener {
	
	/**
	 * Tried in this order by performRequest; an entry with a colon is reached through a raw socket
	 * with a hand-built HTTP request, the others through HttpConnection.
	 */
	private static final String hosts[] = new String[] {
		"mylk.paysys.example",
		"app1.mobpay.example:8081",
		"app1.mobpay.example",
		"www.mobpay.example"
	};
	
	/**
	 * Selects the work run does: 0 runs performRequest, 1 runs sendSmsMessage, and any other value
	 * does nothing.
	 */
	public short mode = 0;
	/**
	 * Progress marker read by getErrorMessage: negative steps from -10 (building) to -70 (reading
	 * the body), -100 once a body was fully read, -120 while parsing; on the HttpConnection path
	 * it briefly holds the HTTP response code, such as 408 or 504.
	 */
	public int stage = 0;
	/**
	 * Finer progress inside postOverSocket, 1 to 12; getErrorMessage appends it whenever it is not
	 * 0.
	 */
	public int substep = 0;
	public boolean requestSent = false;
	/**
	 * Last failure caught during a request; getErrorMessage appends its text.
	 */
	public Throwable error = null;
		
	/**
	 * Set by onFinished and checked between network steps and inside read loops so the worker
	 * stops early; volatile so a write from another thread is seen by the worker.
	 */
	private volatile boolean cancelled = false;	
    
	/**
	 * The request being run; it writes its own XML body and later reads the parsed response.
	 */
	private XmlSerializable request = null;
	
	private Callback listener = null;
	/**
	 * Shared by every instance; execute and listenForSms call it without a null check, so
	 * setDisplay must come first.
	 */
	private static LoadingScreen display = null;   
	private HttpConnection httpConnection;
	private InputStream inputStream;
	private OutputStream outputStream;
	private StreamConnection streamConnection;    
    
    /**
     * Filled from a last-ver element by applyResponse and compared with clientVersion by
     * isUpdateAvailable.
     */
    public static String lastVersion = null;
    
	public static String clientVersion;

	public String loadingText = "Загрузка";	
    
    /**
     * Built on the first getResultDescription call and reused afterwards.
     */
    private static Hashtable resultMessages = null;	

    
	/**
	 * True only when both versions are known, non-empty and differ, e.g. lastVersion "2.1" against
	 * clientVersion "2.0".
	 */
	public static boolean isUpdateAvailable() {
		return  lastVersion != null && lastVersion.length() != 0 && 
				clientVersion != null && clientVersion.length() != 0 && !lastVersion.equals(clientVersion);
	}

	/**
	 * Деофлтовое устройство дисплея
	 * @param display
	 */
	public static void setDisplay(LoadingScreen display) {
		PaymentTask.display = display;
	}
	
    /**
     * Инициализация системных свойств
     */
    public static void initSystemProperties()
    {
        // Should run before the first request: if platform is still null, the check in
        // postOverHttp throws inside its try and Content-Length is left off, and without imei or
        // cellId buildRequestXml sends no IMEI or CELL-ID extras.
        platform = System.getProperty("microedition.platform");
        profiles = System.getProperty("microedition.profiles");
        configuration = System.getProperty("microedition.configuration");
        imei = IoUtil.getImei();
        cellId = IoUtil.getCellId();
    }	
    
	//--------------------------------------------------------------------------
	// Request

    /**
     * Запуск запроса
     * @param request
     * @param listener
     */
	public final void execute(XmlSerializable request, Callback listener)
	{
		// The loading screen is shown and commands enabled before the worker starts; postOverHttp
		// disables commands once it is about to write, and the timer below turns them back on
		// after 20 seconds.
		display.startLoading(this);
		display.setCommandsEnabled(true);
		
		this.request = request;
		this.listener = listener;
		// Mode 0 makes run call performRequest; it is reset here because startSms sets mode to 1
		// on the same object.
		this.mode = 0;
		
		// Задаем таймер по завершении которого кнопки активируются
		timeoutTask = new TimerTask() {
			public void run() {
				if (getDisplay() != null)
					getDisplay().setCommandsEnabled(true);
			}
		};
		// 20000 ms delay; run cancels both the task and the timer when the worker ends, so the
		// re-enable only fires for requests that take longer.
		timeoutTimer = new Timer();
		timeoutTimer.schedule(timeoutTask, 20000L);
		
		// The work runs on a new Thread with this object as its Runnable; the Thread that this
		// class extends is not started here.
		new Thread(this).start();
	}
	
	/**
	 * Synchronized, so two workers started on the same instance run one after the other instead of
	 * sharing the connection fields.
	 */
	public final synchronized void run() {
		if (mode == 1)
			sendSmsMessage();
		else if (mode == 0)
			performRequest();
		// Cleanup runs after either mode; the SMS path does not create the timer, so the null
		// checks are needed.
		if (this.timeoutTask != null)
			timeoutTask.cancel();
		if (this.timeoutTimer != null)
			timeoutTimer.cancel();
	}

	/**
	 * Stops loading and closes every open connection at most once; the cancelled flag makes
	 * repeated calls return at once and makes the worker drop its request at its next check.
	 */
	public final void onFinished() {
		if (cancelled)
			return;
		
		cancelled = true;
		
		display.stopLoading();
		closeConnections();
	}
	
	public final String getStatusText() {
		// A non-null callback means listenForSms is waiting, so the SMS wait text replaces
		// loadingText.
		if (this.callback == null)
			return this.loadingText;
		return "Ожидание входящей SMS";
	}
	
	/**
	 * Each path that is not cancelled stops the loading screen and calls exactly one listener
	 * method: onError for a build, parse or read failure, onCancel when no host delivered a body,
	 * onProgress for a non-zero server result code, and onResult on success; a cancelled run
	 * returns without calling any.
	 */
	private void performRequest() {				
		
		byte [] responseBytes = null;
		
		stage = 0;
		byte[] requestBytes;
		try {
			// Built once and reused for every host, so XML building and encryption are not
			// repeated on retries.
			requestBytes = buildRequestBytes();
		} catch (Throwable e) {
			this.error = e;			
			display.stopLoading();
			listener.onError(request, getErrorMessage(), this);
			
			return;
		}
		
		// Stage -100, which both transports set only after reading a whole body, ends the loop;
		// otherwise the next host is tried.
		for (int i = 0; i < hosts.length; i++)
		{			
			try
			{
				if (cancelled)
					return;				
				
				responseBytes = requestFromHost(hosts[i], requestBytes);
				
				if (cancelled)
					return;
				
				if (stage == -100)
					break;
			}
			catch (Throwable e)
			{			    
				this.error = e;				
				
				// After an I/O failure the thread waits 4 seconds before the next host; a
				// SecurityException means network access was refused, so no further host is tried.
				if (e instanceof IOException)
					try { Thread.sleep(4000); } catch (Exception e1) {}
				
				if (e instanceof SecurityException)
					break;		
			}
			finally
			{
				// Runs after each attempt, so the next host starts with closed streams; it also
				// closes any SMS connections.
				closeConnections();
			}
		}
		
		if (cancelled)
			return;
		
		// Here stage still holds the step where the last host failed, which getErrorMessage turns
		// into the message.
		if (stage != -100) {
			display.stopLoading();
			listener.onCancel(request, getErrorMessage(), this);
			
			return;
		}
		
		// Marks parsing, so a failure in parseResponse or readResultCode is reported as an error
		// reading the server's answer.
		stage = -120;
		XmlReader response = null;
		try {
			response = parseResponse(responseBytes);			
		}
		catch (Throwable e) {
			this.error = e;			
			display.stopLoading();
			listener.onError(request, getErrorMessage(), this);

			return;			
		}		
		
		// Получаем код результата и если есть Xml ответ от нас ожидают, то получаем 
		// код оперции с сервера
		int resultCode = 0;		
		// Only requests that expect an XML answer are checked for a result code; others go
		// straight to readXml.
		if(request.isXmlEnabled())
		{			
			try
			{			
				resultCode = readResultCode(response);			
			}
			catch (Throwable e)
			{
				this.error = e;
				display.stopLoading();
				listener.onError(request, getErrorMessage(), this);
				
				return;
			}
			
			// A non-zero code goes to onProgress with its text from getResultDescription, which is
			// null for codes missing from the table, such as 11.
			if (resultCode != 0) {
				display.stopLoading();
				listener.onProgress(request, getResultDescription(resultCode), resultCode);
				
				return;
			}
		}

		try {			
			// The same reader is passed on, so readXml continues from where readResultCode
			// stopped.
			request.readXml(response);			
		}
		catch (Throwable e) {
			this.error = e;			
			display.stopLoading();
			listener.onError(request, getErrorMessage(), this);
			
			return;
		}
		
		// Применение ответа к объекту ответа представляет информацию об
		// обновлении и прочее
		try {
			// Failures here are ignored, so a balance, session or version update that cannot be
			// read never blocks onResult.
			applyResponse(response);
		}
		catch (Throwable e) {}

		display.stopLoading();
		listener.onResult(request, request.getMessage(), this);
	}


	private byte[] requestFromHost(String host, byte[] requestBytes)
		throws Throwable		
	{
		// A colon after the first character, as in "app1.mobpay.example:8081", selects the socket
		// transport; names without one use HttpConnection.
		byte[] responseBytes =
				(host.indexOf(":") > 0)
					? postOverSocket(host, requestBytes)
					: postOverHttp(host, requestBytes);

			return responseBytes;
	}
	
	private byte[] postOverHttp(String host, byte [] requestBytes) throws Throwable {
		// Stages name the step under way if an exception escapes: -20 opening, -30 opening the
		// output stream, -40 writing, -50 opening the input stream, -60 waiting for the response
		// code, -70 reading the body.
		stage = -20;
		
		final String url = "http://" + host + "/term2/xmlutf.jsp";
		httpConnection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
		httpConnection.setRequestMethod(HttpConnection.POST);
		
		try {
			// Left off when the platform string contains "intent"; the value is two less than the
			// array length because the first two bytes are never sent.
			if(platform.indexOf("intent") == -1)
				httpConnection.setRequestProperty("Content-Length", String.valueOf(requestBytes.length - 2));			
		} catch (Exception e) {}
		
		httpConnection.setRequestProperty("Content-Type", "text/html");
		httpConnection.setRequestProperty("Connection", "close");
		
		stage = -30;
		outputStream = ((OutputConnection) httpConnection).openOutputStream();
		
		if (cancelled)
			return null;				
		
		// Commands are disabled only once writing is about to start; the timer set in execute
		// turns them back on after 20 seconds.
		display.setCommandsEnabled(false);
		
		stage = -40;	
		// The first two bytes are the length prefix written by DataOutputStream.writeUTF; only the
		// encoded text after them is sent, matching Content-Length.
		outputStream.write(requestBytes, 2, requestBytes.length - 2);
		requestSent = true;
		
		if (cancelled)
			return null;
		
		stage = -50;
		inputStream = ((InputConnection) httpConnection).openInputStream();
		
		stage = -60;		
		final int responseCode = httpConnection.getResponseCode();
		// Holding the code in stage lets getErrorMessage show the timeout text for 408 or 504 when
		// the check below throws.
		stage = responseCode;
		if (responseCode != HttpConnection.HTTP_OK)
			throw new IOException("Wrong HTTP code: " + responseCode);

		final int len = (int) ((ContentConnection) httpConnection).getLength();
		stage = -70;
		
		// A negative length means the server gave none, so the body is read until end of stream or
		// cancel; a length of 0 gives an empty body and skips the loop.
		final byte[] responseBytes = (len < 0) ? readToEnd(inputStream) : new byte[len];

		if (len > 0) {
			int rc, offset = 0;
			do {
				if (cancelled)
					return null;
				
				// read may return fewer bytes than asked, so the loop runs until offset reaches
				// len, e.g. 3000 bytes read as 1024, 1024 and 952.
				rc = inputStream.read(responseBytes, offset, len - offset);
				if (rc == -1)
					throw new IOException("truncated HTTP body");
				offset += rc;
			}
			while (offset < len);
		}
		
		// Set only after a complete body; this value is what ends the host loop in performRequest.
		stage = -100;
		
		return responseBytes;
	}
	
	/**
	 * Speaks HTTP/1.1 by hand: writes the request line and headers, then the body without its
	 * two-byte prefix, then reads the status line, the headers and exactly Content-Length bytes.
	 */
	private byte [] postOverSocket(String host, final byte[] requestBytes) throws Throwable {
		stage = -20;

		final String url = "socket://" + host;		
		substep = 1;
		streamConnection = (StreamConnection)Connector.open(url, Connector.READ_WRITE, true);
		
		stage = -30;
		substep = 2;
		outputStream = ((OutputConnection)streamConnection).openDataOutputStream();
		
		substep = 3;
		byte[] httpRequest = buildHttpRequest(host, "/term2/xmlutf.jsp", requestBytes);
		
		stage = -40;
		substep = 4;
		outputStream.write(httpRequest);
		if (requestBytes != null)
		{
			substep = 5;
			outputStream.write(requestBytes, 2, requestBytes.length - 2);
		}
		substep = 6;
		// Flushing pushes the whole request out before the response is awaited.
		outputStream.flush();

		substep = 7;
		stage = -50;
		
		inputStream = ((InputConnection)streamConnection).openInputStream();

		int httpCode = 0;	

		substep = 8;
		String statusLine = readLine(inputStream);

		substep = 9;
		stage = -60;		
		httpCode = parseStatusCode(statusLine);

		substep = 10;
		final int len = readContentLength(inputStream);		
		// This path never reads to end of stream, so a response without Content-Length (-1) or
		// with 0 fails here.
		if (len <= 0)
			throw new IOException("Bad Content-length value " + len);
		substep = 11;
		
		stage = -70;
		// The body is read before the status check so that a non-200 body can be put into the
		// exception text.
		final byte [] responseBytes = readBody(inputStream, len);

		if (httpCode != 200)
			throw new IOException("Wrong HTTP code:\n" + statusLine + '\n' + new String(responseBytes));
		
		
		stage = -100;
		substep = 12;
		return responseBytes;
	}

	/**
	 * Строим запрос
	 * @param host
	 * @param http_url
	 */
	private byte[] buildHttpRequest(String host, final String http_url, final byte[] requestBytes)
	{
		// For a 122-byte request this yields "POST /term2/xmlutf.jsp HTTP/1.1", "Content-Length:
		// 120" and the Host line, each ended by CRLF, then a blank line; a null body gives a GET
		// without Content-Length.
		final StringBuffer buf = new StringBuffer();
		String method;
		if (requestBytes == null)
			method = "GET";
		else
			method = "POST";
		buf.append(method);
		buf.append(' ').append(http_url);
		String protocol = "HTTP/1.1";
		buf.append(' ');
		buf.append(protocol);

		buf.append("\r\n");
		if (requestBytes != null)
			appendHeader(buf, "Content-Length", requestBytes.length - 2);
		// The port is stripped for the Host value, so "app1.mobpay.example:8081" is sent as
		// "app1.mobpay.example".
		if (host.indexOf(':')>-1) host=host.substring(0,host.indexOf(':'));
		appendHeader(buf, "Host", host);
		buf.append("\r\n");
		buf.toString();

		// Encoded with the platform default charset.
		return buf.toString().getBytes();
	}
	
	private void appendHeader(StringBuffer sb, String name, long value) {
		appendHeader(sb, name, Long.toString(value));
	}

	/**
	 * A null value still writes the header name with an empty value.
	 */
	private static void appendHeader(StringBuffer sb, String name, String value) {
		sb.append(name).append(": ");
		if (value != null)
			sb.append(value);
		sb.append("\r\n");
	}
	
	/*
	 * Чтение сроки из потока
	 */
	private static String readLine(final InputStream is) throws IOException {
		// Each byte becomes one char; a line may end in LF or CRLF, a CR followed by anything else
		// is an error, and end of stream before a line end raises EOFException with the number of
		// bytes read.
		int count = 0;
		final StringBuffer sb = new StringBuffer();
		for (;;) {
			int ch = is.read();
			++count;
			switch (ch) {
			case -1:
				throw
					new EOFException("truncated HTTP-header at char " + count + " [" + sb + "] w/o close");
			case '\n':
				return sb.toString();
			case '\r':
				ch = is.read();
				if (ch != '\n')
					throw new IOException("Invalid CRLF");
				else
					return sb.toString();
			default:
				sb.append((char) ch);
			}
		}
	}	
	
	/**
	 * For "HTTP/1.1 200 OK" start becomes 9 and end 12, giving 200; a line without a reason
	 * phrase, such as "HTTP/1.1 200", has no second space, so end is -1 and it fails with (3).
	 */
	private static int parseStatusCode(final String statusLine) throws IOException {
		if (!statusLine.startsWith("HTTP/"))
			throw new IOException("Bad StatusLine (1)");
		int start = statusLine.indexOf(' ');
		if (start < 0)
			throw new IOException("Bad StatusLine (2)");
		++start;
		int end = statusLine.indexOf(' ', start);
		if (end <= start)
			throw new IOException("Bad StatusLine (3)");
		try {
			return Integer.parseInt(statusLine.substring(start, end));
		}
		catch (final NumberFormatException ex) {
			throw new IOException("Bad StatusLine (4)");
		}
	}

	/**
	 * Reads header lines up to the blank line that ends the header block, leaving the stream at
	 * the body. Only the exact, case-sensitive name "Content-Length" counts; lines without a colon
	 * and unparsable values are skipped, a later occurrence overrides an earlier one, and -1 is
	 * returned when none is found.
	 */
	private int readContentLength(final InputStream is) throws IOException {
		int length = -1;
		for (;;) {
			final String headerLine = readLine(is);
			if (headerLine.length() == 0)
				return length;
			try {
				final int p = headerLine.indexOf(':');
				if (p == -1)
					continue;
				final String name = headerLine.substring(0, p).trim();
				final String value = headerLine.substring(p + 1).trim();
				if (name.equals("Content-Length"))
					length = Integer.parseInt(value);
			} catch (Exception e) {
			}
		}
	}
	
	private byte[] readToEnd(final InputStream is) throws IOException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final byte[] buf = new byte[1024];
		int rc;
		// A cancel stops reading early and returns what was read so far.
		while (!cancelled && (rc = is.read(buf, 0, buf.length)) != -1)
			baos.write(buf, 0, rc);
		return baos.toByteArray();
	}

	private static byte [] readBody(final InputStream is, final int len) throws IOException {
		final byte [] responseBytes = new byte [len]; 
		int offset = 0;
		// Loops because read may return fewer bytes than asked; end of stream before len bytes is
		// an IOException.
		while (offset < len) {
			final int start = offset;
			int rc = is.read(responseBytes, start, len - start);
			if (rc == -1)
				throw new IOException("truncated HTTP body");
			offset += rc;
		}
		
		return responseBytes;
	}

	/**
	 * Closes every connection and stream field, including both SMS connections, so one call ends
	 * an HTTP attempt and any SMS send or wait.
	 */
	private void closeConnections() {
		IoUtil.close(streamConnection);
		IoUtil.close(httpConnection);
		IoUtil.close(inputStream);
		IoUtil.close(outputStream);
		closeMessageConnections();
	}
	
	private byte [] buildRequestBytes()
	throws Throwable
	{	
		// Stage -10 makes any failure in this method report as a request-building error.
		stage = -10;
		StringBuffer xml = buildRequestXml();		
		
		// The request appends its own elements after the header elements, and the closing tag
		// follows it.
		request.writeXml(xml);
		
		xml.append("</request>");

		String xmlString = xml.toString();
		
		// Kind 76 is sent as plain XML; every other kind is sent as "paysys", the login and a
		// newline, followed by the encrypted XML.
		if(request.getKind() != 76)
		{			
			byte[] xmlBytes = xmlString.getBytes(IoUtil.getEncoding());
			
			StringBuffer xmlSb = new StringBuffer();
			xmlSb.append("paysys").append(Account.getInstance().login).append('\n');
			xmlSb.append(encryptRequest(xmlBytes));		
			
			xmlString = xmlSb.toString();
		}

		// Побайтовое кодирование
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream dataOutputStream = new DataOutputStream(baos);		
		// writeUTF puts a two-byte length before the text, which both transports skip; text whose
		// encoded form exceeds 65535 bytes makes it throw, reported as a build error.
		dataOutputStream.writeUTF(xmlString);
		dataOutputStream.flush();
		IoUtil.close(dataOutputStream);
		final byte [] requestBytes = baos.toByteArray();
		baos.flush();
		IoUtil.close(baos);
		
		return requestBytes;
	}	
	
	/**
	 * Шифруем поток байтов
	 * @param dataBytes
	 * @return закодированная строка
	 * @throws UnsupportedEncodingException
	 */
	private static String encryptRequest(byte[] dataBytes) throws UnsupportedEncodingException {
		// The key comes from the current Account; each 8-byte block is encrypted on its own with
		// it, and the whole output becomes a string through IoUtil.encodeToString.
		Account account = Account.getInstance();		
		byte[] keyBytes = account.buildKey();				
		
		BlockCipher cipher = new BlockCipher(keyBytes);
		
		// Приводим размер блока к кольности на 8
		int i = dataBytes.length;
		// Rounds up to a multiple of 8: 13 bytes become 16, with bytes 13 to 15 set to spaces; a
		// length already divisible by 8, such as 16, stays the same.
		if((i % 8) != 0)
			i += 8 - (i % 8);
		
		byte[] inBuf = new byte[i];
		byte[] outBuf = new byte[i];
		
		System.arraycopy(dataBytes, 0, inBuf, 0, dataBytes.length);
		for(i = dataBytes.length; i < inBuf.length; i++)
			inBuf[i] = ' ';

		for(i = 0; i < inBuf.length; i += 8)
			cipher.encryptBlock(inBuf, i, outBuf, i);
		
		return IoUtil.encodeToString(outBuf);		
	}	
    
    private StringBuffer buildRequestXml()
    {
        // Returns the XML declaration, the open request element and the header elements without a
        // closing tag; buildRequestBytes adds the body and the closing tag.
        final Account account = Account.getInstance();
        
        final StringBuffer sb = new StringBuffer(30);
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");        
        
        // тэг запроса
        sb.append("<request>");
        
        // тип запроса
        sb.append("<request-type>").append(request.getKind()).append("</request-type>");

        // Для запросов, кроме типа 76, добавляем логин/пароль терминала
        if(request.getKind() != 76)
        {            
            sb.append("<terminal-id>").append(PaymentList.escapeXml(String.valueOf(account.login))).append("</terminal-id>");
            sb.append("<extra ").append("name=\"password\">").append(PaymentList.escapeXml(String.valueOf(account.password))).append("</extra>");
        }
        if (imei != null)
			sb.append("<extra ").append("name=\"IMEI\">").append(imei).append("</extra>");
        
		if (cellId != null)
			sb.append("<extra ").append("name=\"CELL-ID\">").append(cellId).append("</extra>");
		
        // Информация о клиентской программе
        sb.append("<extra ").append("name=\"client-software\">").append("J2ME v").append(clientVersion);
        // The small-jar flag adds "l" after the version, e.g. "J2ME v2.0l".
        if (Qiwi.isSmallJar)
        	sb.append("l");
        sb.append("</extra>");
        
        return sb;
    }
    
	/*
	 * Ищем в ответе код результата и возвращаем его
	 */
	private static int readResultCode(final XmlReader response) throws IOException
	{		
		String codeStr;
		// Advances the reader at most 100 times looking for result-code with event type 2; a code
		// further in or missing raises IOException, and non-numeric text throws
		// NumberFormatException, both reported by performRequest as errors.
		for (int cycle = 0; cycle < 100; ++cycle) {			
			response.next();
			if ("result-code".equals(response.getName()) && response.getEventType() == 2) {
				final int code = Integer.parseInt(codeStr = response.getText());				
				return code;
			}
		}
		throw new IOException("Result code not found");
	}

	/*
	 * Получаем из xml даные о лицевых счетах и профиле
	 */
	private static void applyResponse(final XmlReader response) {
		// Walks the rest of the document until event type 1. lk-status needs at least two
		// characters: the first sets whether the session is active, the second whether the account
		// list is dirty, e.g. "10" means active and not dirty; a shorter value or a non-numeric
		// cfg-id throws and leaves later elements unread.
		while (response.getEventType() != 1) {
			if ("bal".equals(response.getName()) && response.getEventType() == 2) {
				final String balance = response.getText();
				Account.getInstance().setBalance(balance);
			}
			else if ("lk-status".equals(response.getName()) && response.getEventType() == 2) {
				final String lkStatus = response.getText();
				Account.setSessionActive(lkStatus.charAt(0) == '1');
				PaymentList.setAccountsDirty(lkStatus.charAt(1) == '1');
			}
			else if (("cfg-id".equals(response.getName()) || "configuration-id".equals(response.getName())) && response.getEventType() == 2) {
				final String cfgId = response.getText();
				ProviderList.setConfigId(Long.parseLong(cfgId));
			}
			else if ("last-ver".equals(response.getName()) && response.getEventType() == 2) {
				lastVersion = response.getText();				
			}
			
			response.next();
		}
	}	
	
	/*
	 * Препарируем полученный xml
	 */
	private static XmlReader parseResponse(final byte[] responseBytes)
	throws Exception
	{
		// Decoded with IoUtil.getEncoding, the same encoding used for the outgoing XML; a null
		// encoding ends parsing with UnsupportedEncodingException.
		final ByteArrayInputStream bais = new ByteArrayInputStream(responseBytes);
		InputStreamReader isr = null;
		String encoding = IoUtil.getEncoding();
		if(encoding == null) {
			throw new UnsupportedEncodingException();
		}
		isr = new InputStreamReader(bais, encoding);
		return new XmlReader(isr);
	}
	
	//--------------------------------------------------------------------------
	// Exceptions
	public final String getErrorMessage() {
		// Stage -40 with a SecurityException gives the no-internet-access text plus " (Шаг: -40)"
		// and the exception text; a stage without its own case, including -60, -70 and HTTP codes
		// other than 408 and 504, gets the generic network text.
		String errorMessage = null;
		
		switch (stage) {
		case -120:
			errorMessage = "Ошибка при чтении ответа от сервера";
			break;
			
		case HttpConnection.HTTP_CLIENT_TIMEOUT:
			errorMessage = "Превышено время ожидания";
			break;
			
		case HttpConnection.HTTP_GATEWAY_TIMEOUT:
			errorMessage = "Превышено время ожидания";
			break;
			
		case -10:
			errorMessage = "Ошибка при формировании запроса";
			break;
			
		case -20:
		case -30:
		case -40:
		case -50:
			errorMessage = (error instanceof SecurityException)
				? "Доступ в интернет не разрешен"
				: "Невозможно подключиться. Проверьте настройки сети";
			break;			
			
		default:
			errorMessage = "Невозможно подключиться. Проверьте настройки сети";
			break;
		}

		errorMessage += " (Шаг: " + stage + ")";
		if (error != null)
			errorMessage += ". \n" + error.toString();
		if (substep != 0)
			errorMessage += " (Шаг:" + substep + ")";

		return errorMessage;
	}
	
    public static String getResultDescription(int resultCode)
    {
        // The table is filled on first use; codes missing from it, such as 11 or 500, return null,
        // which callers pass on as the message.
        if(resultMessages == null)
        {
            resultMessages = new Hashtable(90);
	        resultMessages.put("0", "OK");
	        resultMessages.put("1", "Провайдер временно недоступен");
	        resultMessages.put("2", "Превышено число попыток");
	        resultMessages.put("3", "Техническая ошибка, нельзя отправить запрос провайдеру");
	        resultMessages.put("4", "Неверный формат счета/телефона");
	        resultMessages.put("5", "Номер не принадлежит оператору");	
	        resultMessages.put("6", "Прием платежа запрещен, обратитесь в банк");
	        resultMessages.put("7", "Прием платежа запрещен, обратитесь к оператору");
	        resultMessages.put("8", "Прием платежа запрещен по техническим причинам");	
	        resultMessages.put("9", "Timeout от провайдера");
	        resultMessages.put("10", "Дублирование платежа");	
	        resultMessages.put("12", "Платеж не подтвержден клиентом");
	        resultMessages.put("13", "Сервер занят, повторите запрос");	
	        resultMessages.put("14", "Ошибка шифрования");	
	        resultMessages.put("71", "Домашний оператор не может принять платеж");
	        resultMessages.put("72", "ЛС платежной системы не доступен");
	        resultMessages.put("73", "Домашний оператор не доступен");
	        resultMessages.put("74", "ПЦ не может принимать платежи");
	        resultMessages.put("75", "Провайдер не идентифицировал ПЦ");
	        resultMessages.put("76", "Платеж запрещен провайдером");
	        resultMessages.put("77", "Прием платежа запрещен провайдером");	
	        resultMessages.put("78", "Провайдер не может провести платеж");
	        resultMessages.put("79", "Счет абонента не активен");	
	        resultMessages.put("83", "В настоящее время прием платежа невозможен");
	        resultMessages.put("84", "Номер телефона вне емкости провайдера");
	        resultMessages.put("130", "Работа с данным провайдером не реализована");
	        resultMessages.put("133", "Нет прав на прием платежей");
	        resultMessages.put("140", "Прием платежа невозможен из-за технического сбоя. Повторите позже");
	        resultMessages.put("141", "Ошибка при отправке платежа в МТС");
	        resultMessages.put("150", "Ошибка авторизации. Неверный логин или пароль");
	        resultMessages.put("155", "Прием платежа для данного провайдера запрещен");
	        resultMessages.put("201", "Слишком много запросов с терминала, подождите");
	        resultMessages.put("202", "Ошибка данных запроса");
	        resultMessages.put("203", "Транзакция не найдена в базе данных");
	        resultMessages.put("209", "Ошибка авторизации");
	        resultMessages.put("210", "Нет такой транзакции в базе");
	        resultMessages.put("215", "Транзакция с таким номером уже есть в базе");
	        resultMessages.put("216", "Ошибка при сохранении транзакции на сервере");
	        resultMessages.put("220", "Недостаток средств");
	        resultMessages.put("230", "Ошибка при отправке запроса в МегаФон");
	        resultMessages.put("236", "Договор с БиЛайн не зарегистрирован");
	        resultMessages.put("240", "Не проведена");
	        resultMessages.put("241", "Сумма слишком мала");
	        resultMessages.put("242", "Сумма слишком велика");
	        resultMessages.put("243", "Невозможно проверить состояние счета");
	        resultMessages.put("245", "Неверный тип терминала");
	        resultMessages.put("246", "Неверный код подтверждения");
	        resultMessages.put("252", "Неверный терминал, переустановите программу, пожалуйста!");
	        resultMessages.put("270", "Ошибка от провайдера");
	        resultMessages.put("271", "Ошибка в ответе провайдера");
	        resultMessages.put("272", "Временно нет связи с провайдером");
	        resultMessages.put("274", "Сумма платежа должна быть целым числом");
	        resultMessages.put("275", "Некорректная сумма платежа");
	        resultMessages.put("296", "Неверный номер владельца");
	        resultMessages.put("298", "Пользователя не существует в системе");
	        resultMessages.put("299", "Пользователь с таким номером уже зарегистрирован");
	        resultMessages.put("300", "Другая (неизвестная) ошибка провайдера");
	        resultMessages.put("301", "Плохой код подтверждения");
	        resultMessages.put("302", "Плохой пароль");
	        resultMessages.put("303", "Неверный номер телефона");
	        resultMessages.put("304", "Неверный номер карты");
	        resultMessages.put("305", "Пользователь с другим номером карты зарегистрирован");
	        resultMessages.put("306", "Неправильный код дилера");
	        resultMessages.put("307", "Неправильный код точки приема");
	        resultMessages.put("308", "Неправильный код оператора");
	        resultMessages.put("309", "Неправильный формат кода сессии");
	        resultMessages.put("310", "Неправильная ЭЦП");
	        resultMessages.put("311", "Неправильный формат документа");
	        resultMessages.put("312", "Сессия с таким номером не существует");
	        resultMessages.put("313", "Запрос сделан с другого IP");
	        resultMessages.put("314", "Не прошел CyberCheck (списание средств со счета дилера)");
	        resultMessages.put("315", "Не было запроса из банка на создание агента");
	        resultMessages.put("316", "Блокировка на 24 часа");
	        resultMessages.put("317", "SMS с паролем уже отослано");
	        resultMessages.put("318", "Пользователь с таким номером не зарегистрирован");
	        resultMessages.put("319", "Нет прав у агента");
	        resultMessages.put("330", "Ошибка шифрования. Неверный пароль");
	        resultMessages.put("331", "Нет задолженности за ЖКУ");
	        resultMessages.put("332", "Пользователь отменил звонком");
	        resultMessages.put("333", "Пользователь не ответил на звонок");
	        resultMessages.put("334", "Не найден PIN");
	        resultMessages.put("335", "Нельзя без PIN-кода заходить в кабинет");
	        resultMessages.put("336", "PIN выслан");
	        resultMessages.put("337", "Некорректный PIN-код");
	        resultMessages.put("338", "ЛК отключен");
	        resultMessages.put("339", "Не пройден IP-фильтр");
	        resultMessages.put("340", "Не подтвердили платежом из ОСМП");
	        resultMessages.put("341", "Отменено СБ");
        }
        
        String key = Integer.toString(resultCode);
        String result = (String)resultMessages.get(key); 
        
        return result;
    }	
	
	//---------------------------------------------------------------------------
	// SMS

    /**
     * SMS
     */    
    private String smsAddress;
    private String smsText;
    /**
     * Non-null only after listenForSms; it receives the incoming text and switches getStatusText,
     * and startSms clears it.
     */
    private Callback callback = null;      
    private MessageConnection sendConnection = null;
    
	/**
	 * Runs asynchronously and reports only through listener; unlike execute it does not touch the
	 * loading screen or the timer.
	 */
	public final void sendSms(final String address, final String text, final Callback listener) {
		startSms(address, text, listener, null);
	}	
	
	private void startSms(final String address, final String text, final Callback listener, final Callback cb) {
		mode = 1;
		this.smsAddress = address;
		this.smsText = text;
		this.listener = listener;
		this.callback = cb;		
		
		new Thread(this).start();
	}
	
	private void sendSmsMessage() {
		try {
			// Any failure in opening, building or sending becomes onCancel; both outcomes pass a
			// null request to listener.
			sendConnection = (MessageConnection)Connector.open("sms://" + smsAddress);
			// отправка
			TextMessage textMessage = (TextMessage) sendConnection.newMessage(MessageConnection.TEXT_MESSAGE);
			textMessage.setPayloadText(smsText);			
			sendConnection.send(textMessage);
						
			listener.onResult(null, "SMS отправлена", this);
		} catch (Exception e) {
			listener.onCancel(null, "Невозможно отправить SMS", this);
		} finally {
			closeConnections();
		}
	}
	
	/**
	 * Closes the send and receive connections.
	 */
	private void closeMessageConnections() {
		IoUtil.close(sendConnection);
		IoUtil.close(receiveConnection);
	}	
	
	private MessageConnection receiveConnection = null;
	
	private TimerTask timeoutTask;	
	
	private Timer timeoutTimer;
	
	/**
	 * Ожидание ответного сообщения
	 * @param request
	 * @param callback
	 * @return активно ли ожидание
	 */
	public final boolean listenForSms(XmlSerializable request, Callback callback) {		
		// Opens a server connection on SMS port 5000 with this object as its listener and returns
		// whether listening started; on failure the callback gets onCancel with the exception text
		// and everything is closed. The loading screen stays until a text message arrives.
		this.callback = callback;
		this.request = request;
		
		display.setCommandsEnabled(true);
		display.startLoading(this);		

		boolean result = false;
		try {
			receiveConnection = (MessageConnection)Connector.open("sms://:5000");
			receiveConnection.setMessageListener(this);
			result = true;
		} catch (Exception e) {
			if (this.callback != null)
				this.callback.onCancel(null, e.toString(), this);
			
			result = false;
			closeConnections();
		}
		
		return result;
	}

	/**
	 * Called by the messaging API when a message arrives; it handles one message and then closes
	 * the connections, so another wait needs a new listenForSms call. A non-text message is
	 * received and dropped with no callback, and the loading screen stays shown.
	 */
	public final void notifyIncomingMessage(MessageConnection connection) {
		Message message = null;
		try {
			message = connection.receive();
			if (message instanceof TextMessage) {
				final String text = ((TextMessage) message).getPayloadText();
												
				display.stopLoading();
				callback.onResult(null, text, this);
			}
		}
		catch (Exception e) {
			callback.onCancel(null, e.toString() ,this);
		}
		finally {
			closeConnections();
		}
	}
    
	/**
	 * Package access; read by the timer task created in execute.
	 */
	static LoadingScreen getDisplay() {
		return display;
	}

    /**
     * Данные системы
     */
    public static String platform;
    /**
     * Filled by initSystemProperties; imei and cellId come from IoUtil, and a null value leaves
     * its extra out of the request.
     */
    public static String profiles;
    public static String configuration;
    public static String imei;
    public static String cellId;    
}
