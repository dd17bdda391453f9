/*
 * Runs one network job on its own thread and reports the outcome to a PaymentValidator. In mode 0,
 * send builds an XML request and posts it to each known host in turn, over HTTP(S) or a raw
 * socket, until one answers. It then reads the result code, lets the request parse its own data,
 * and calls checkPayment, checkLimit, checkService or checkAccount. Modes 1 and 2 send an SMS or
 * wait for one. errorCode records the phase reached: -10 building, -20 to -70 connecting and
 * reading, -100 for a full response, -120 parsing. Static state (host list, UI callback, error
 * texts, phone data) is shared by all tasks, and init must run before the first send.
 */
package app.payment2;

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

import app.ParseResult;
import app.dialog.Form2;
import app.util.Encoder;
import app.util.XmlParser;
import platform.Qiwi;

/**
 * Сетевая задача. Загрузка и передача данных происходит в отдельном потоке, за
 * ходом выполнения можно следить с помощью метода getStatusText().
 */
public final  class AccountRequest extends Thread implements Named {
	/** Список адресов хостов. */
	private static Vector hosts = new Vector();
	/** Ссылка на файл JAD. */
	public static String jadUrl = "http://w.wallet.example/wallet.jad";
	/** Запрос, отправленный последним. */
	private static AccountRequest current;
	/** Код последней ошибки. */
	public int errorCode = 0;
	/** Шаг выполнения задания. */
	private String stepTag = "0";
	/** Взводится после отправки запроса. */
	public boolean noResponse = false;
	/** Последнее исключение. */
	public Throwable lastError = null;

	/** Выставляется в true при отмене задания. */
	private volatile boolean cancelled = false;

	/** Запрос. */
	private ExtraSource request = null;
	/** Слушатель результата. */
	private PaymentValidator listener = null;
	/**
	 * Этот слушатель извещает окно об изменении состояния сетевой задачи.
	 */
	private static ProgressDisplay uiCallback = null;

	// Ресурсы, созданные при подключении. При закрытии соединения все они
	// должны быть освобождены.
	private HttpConnection httpConnection;
	private InputStream inputStream;
	private OutputStream outputStream;
	private TimerTask timeoutTask;
	private Timer timeoutTimer;

	/** Операционный режим: 0 - запрос, 1 - отправка SMS, 2 - ожидание SMS. */
	public short mode = 0;
	/** Тип телефона. */
	public static String platform, profile, configuration;
	/** Серийный номер телефона. */
	private static String imei;
	/** Идентификатор ячейки сота. */
	private static String cellId;

	
	/**
	 * Opened only by postSocket, for hosts with a non-standard port, and closed with the other
	 * resources.
	 */
	private SocketConnection socketConnection;

	/** Текст состояния при загрузке. */
	private String loadingText = "Загрузка";

	/** Описания кодов ошибок. */
	private static Hashtable errorMessages;

	/** Номер получателя (для отправки SMS). */
	private String smsAddress;
	/** Текст SMS (для отправки SMS). */
	private String smsText;
	/** Слушатель прихода SMS (для ожидания SMS). */
	private MessageReceiver smsListener;

	/** Соединение для приема SMS. */
	private MessageConnection smsReceiver = null;
	/** Слушатель обработки полученного SMS. */
	private PaymentValidator incomingListener = null;
	/** Соединение для отправки SMS. */
	private MessageConnection smsSender = null;

	/**
	 * A single static callback shared by all tasks. When it is null, progress and busy notices are
	 * skipped.
	 */
	public static void show(ProgressDisplay callback) {
		uiCallback = callback;
	}

	/** Запрос, отправленный последним, или null. */
	public static AccountRequest getCurrent() {
		return current;
	}

	// ***************************************************************
	// Параметры для исходящих запросов
	// ***************************************************************
	/** Инициализировать данные платформы. */
	public static void init() {
		// Fixes the starting host order; sendRequest may later move the last working host to the
		// front. init must precede send, because sendRequest reads hosts.firstElement() and
		// postHttp reads platform.
		hosts.addElement("w.wallet.example");
		hosts.addElement("app1.backend.example:8081");

		platform = System.getProperty("microedition.platform");
		profile = System.getProperty("microedition.profiles");
		configuration = System.getProperty("microedition.configuration");
		// Получить IMEI и CellID.
		imei = Form2.imei;
		cellId = Encoder.getCellId();
	}

	/**
	 * Отправить запрос. Запрос выполняется в отдельном потоке, управление
	 * немедленно возвращается из метода. Для возвращения из ошибок используется
	 * слушатель.
	 * 
	 * @param pr
	 *            запрос.
	 * @param resultListener
	 *            слушатель.
	 */
	public final void send(ExtraSource pr, PaymentValidator resultListener) {
		// The UI is told about this task and marked busy before the thread starts. postHttp clears
		// busy once the output stream is open.
		if (uiCallback != null) {
			uiCallback.showResult(this);
			uiCallback.setBusy(true);
		}
		current = this;
		this.request = pr;

		this.listener = resultListener;
		mode = 0;
		// "Сторож"
		timeoutTask = new LogoutTask();
		timeoutTimer = new Timer();
		timeoutTimer.schedule(timeoutTask, 20 * 1000l);
        
        
		// Runs this object's run() on a fresh thread. This Thread object is itself never started
		// here, so startSession can still call start() on it.
		new Thread(this).start();
	}

	/** Точка входа. */
	public final synchronized void run() {
		// run is synchronized on the task, so two modes of one task never run at the same time.
		if (mode == 1) {
			// Отправка SMS
			try {
				smsSender = (MessageConnection) Connector.open("sms://"
						+ smsAddress);
				TextMessage m = (TextMessage) smsSender
						.newMessage(MessageConnection.TEXT_MESSAGE);
				m.setPayloadText(smsText);
				smsSender.send(m);

				// A sent SMS is reported through checkPayment with code 0, and a failure through
				// checkService.
				if (listener != null)
					listener.checkPayment(request, "SMS отправлена", this, 0);
			} catch (Exception e) {
				if (listener != null) {
					listener.checkService(request,
							"Невозможно отправить SMS", this);
				}
			} finally {
				closeConnections();
			}
		} else if (mode == 0) {
			sendRequest();
		} else if (mode == 2) {
			// Ожидание входящей SMS
			try {
				// The receiver stays open after this method returns. Only cancel or release closes
				// it, because this branch has no finally.
				smsListener = new MessageReceiver(this);
				smsReceiver = (MessageConnection) Connector.open("sms://:5000");
				smsReceiver.setMessageListener(smsListener);
				(new Thread(smsListener)).start();
			} catch (Exception e) {
				if (incomingListener != null) {
					incomingListener.checkService(null,
							e.toString(), this);
				}
				closeConnections();
			}
		}
		// Задание выполнено. Сбросить "сторожа" на случай, если отправка прошла
		// быстро.
		if (timeoutTask != null) {
			// The watchdog is stopped after every mode. In mode 2 this happens once the listener
			// starts, not when a message arrives.
			timeoutTask.cancel();
		}
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
	}

	/**
	 * Отменить выполнение задания. Задание нельзя повторно использовать.
	 */
	public final void cancel() {
		// The volatile flag makes cancel run once. sendRequest and the post methods poll it and
		// return without calling the listener.
		if (this.cancelled)
			return;
		this.cancelled = true;
		// Закрыть окно контроля передачи
		if (uiCallback != null) {
			uiCallback.finish();
		}
		// Закрыть соединения.
		closeConnections();
		// В режиме ожидания SMS известить слушателя
		if (mode == 2 && incomingListener != null)
			incomingListener.checkService(request, null, this);
	}

	// ***************************************************************
	// Обработчики сетевых запросов
	// ***************************************************************

	/**
	 * Получить строку с текущим статусом выполнения запроса.
	 * 
	 * @return текст.
	 */
	public final String getLabel() {
		// An incoming listener is set only by startSession, so its text takes priority over the
		// loading text.
		if (incomingListener != null)
			return "Ожидание входящей SMS";
        
        
		return loadingText;
	}

	/**
	 * Отправить запрос на сервер (внутренний обработчик).
	 */
	private void sendRequest() {
		this.errorCode = 0;
		byte[] responseData = null;
		byte[] requestData;

		// ***********************************************************
		// Фаза 1. Формирование запроса
		try {
			// Any failure while building the request, including OutOfMemoryError, is reported with
			// code -10.
			this.errorCode = -10;
			final UserAccount account = UserAccount.getInstance();
			StringBuffer req = new StringBuffer(30);
			req
					.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			req.append("<request>");
			req.append("<request-type>").append(request.getType())
					.append("</request-type>");

			boolean addTerminalId = true, addToken = true;
			// Types 491 and 487 send neither terminal id nor token, and type 459 sends no token.
			if (request.getType() == 491) {
				addTerminalId = false;
				addToken = false;
			}
			if (request.getType() == 487) {
				addTerminalId = false;
				addToken = false;
			}
			if (request.getType() == 459) {
				addToken = false;
			}

			if (addTerminalId) {
				req.append("<terminal-id>").append(
						Encoder.encode(account.getPhone()))
						.append("</terminal-id>");
			}
			if (addToken) {
				req.append(tag("token", Encoder
						.encode(account.accessToken)));
			}
			// The phone serial and cell id are added only when init found them.
			if (imei != null)
				req.append(tag("imei", Encoder
						.encode(imei)));
			if (cellId != null)
				req.append(tag("CELL-ID", Encoder
						.encode(cellId)));

			// Type 491 gets a client-id tag. Every other type except 459 gets a client-software
			// extra of the form "J2ME v" plus currentVersion, with "l" or "m" added for the Lite
			// and Medium editions.
			if (request.getType() == 491) {
				String clientId = "j2me";
				if (Form2.platform == 4) {
					clientId = "blackberry";
				}

				req.append("<client-id>").append(clientId).append(
						"</client-id>");
			} else if (request.getType() != 459) {
				String ver = "J2ME v";
				if (Form2.platform == 4) {
					ver = "BlackBerry v";
				}

				req.append("<extra ").append("name=\"client-software\">")
						.append(ver).append(
								AppConfig.getInstance().currentVersion);
				if ("Lite".equals(Qiwi.edition))
					req.append("l");
				else if ("Medium".equals(Qiwi.edition))
					req.append("m");

				req.append("</extra>");

			}

			// The request writes its own body tags between the common header tags and the closing
			// tag.
			request.appendXml(req);

			req.append("</request>");
			String xml = req.toString();

			ByteArrayOutputStream bais = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bais);
			// writeUTF prefixes a two-byte length, so a body of 100 encoded bytes becomes 102.
			// Both post methods skip those two bytes and send 100. A body over 65 535 encoded
			// bytes makes writeUTF throw, which is reported as -10.
			dos.writeUTF(xml);
			dos.flush();
			Encoder.close(dos);
			requestData = bais.toByteArray();
			bais.flush();
			Encoder.close(bais);
		} catch (Throwable ex) { // OutOfMemory
			makeErrorText(ex);
			return;
		}

		// Предпочтительный хост переставить в начало списка
		String currentHost = AppConfig.getInstance().getLastHost();
		// The last working host is moved to the front. A stored host not yet in the list is
		// inserted, which makes the list longer.
		if (currentHost != null && currentHost.length() != 0 && !hosts.firstElement().equals(currentHost)) {
			hosts.removeElement(currentHost);
			hosts.insertElementAt(currentHost, 0);
		}

		// Перебрать все адреса сервера, пытаясь подключиться
		int size = hosts.size();
		for (int i = 0; i < size; i++) {
			try {
				if (cancelled)
					return;
				String host = (String) hosts.elementAt(i);

				// Хост с нестандартным портом - через сокет
				responseData = (host.indexOf(":") > 0 && 
						!host.endsWith(":80") && !host.endsWith(":8080"))
						? postSocket(host, requestData)
								: postHttp(host, requestData);

				if (cancelled)
					return;
				// Only a full response sets -100. Anything else moves on to the next host. The
				// finally block still closes this attempt's resources.
				if (this.errorCode != -100)
					continue;
				AppConfig.getInstance().setLastHost(host);
			} catch (Throwable ex) {
				lastError = ex;
				// After an IOException the loop waits three seconds before the next host. Other
				// errors move on at once.
				if (ex instanceof IOException)
					try {
						Thread.sleep(3000);
					} catch (Exception ee) {
					}
				continue;
			} finally {
				closeConnections();
			}
			// все хорошо
			break;
		}
        
		if (cancelled)
			return;

		// When every host fails, errorCode holds the last failing phase or HTTP code. For example,
		// 504 from every host yields the timeout text.
		if (this.errorCode != -100) {
			// Нет соединения ни с одним сервером
			if (uiCallback != null) {
				uiCallback.finish();
			}
			listener.checkService(request, errorMessage(), this);
			return;
		}

		XmlParser responseReader = null;
		// From here, failures to set up the reader or parse the reply are reported as -120.
		this.errorCode = -120;
		try {
			// ***********************************************************
			// Фаза 2. Разбор ответа
			ByteArrayInputStream bais = new ByteArrayInputStream(responseData);
			String charset = Encoder.getEncoding();
			// A null charset from Encoder is turned into an exception, so it is reported like any
			// other setup failure.
			if (charset == null)
				throw new UnsupportedEncodingException();
			InputStreamReader utf8Reader = new InputStreamReader(bais, charset);

			responseReader = new XmlParser(utf8Reader);
		} catch (Throwable ex) {
			// OutOfMemory
			makeErrorText(ex);
			return;
		}
		ParseResult resultInfo = null;

		// Разобрать результат (только для запроса)
		if (request.isSupported()) {
			try {
				resultInfo = parseResult(responseReader);
			} catch (Throwable ex) {
				makeErrorText(ex);
				return;
			}
			if (resultInfo != null && resultInfo.resultCode != 0) {
				switch (resultInfo.resultCode) {
				// Code 354 falls through to normal processing. Code 888 passes the server's msg
				// text to checkLimit. Other codes are looked up with errorText.
				case 354:
					// Код 354 не считается ошибкой
					break;
				case 888:
					// Текст ошибки передан сервером
					if (uiCallback != null) {
						uiCallback.finish();
					}
					listener.checkLimit(request, resultInfo.message,
									resultInfo.resultCode);
					return;
				default:
					if (uiCallback != null) {
						uiCallback.finish();
					}
					listener.checkLimit(request,
							errorText(resultInfo.resultCode),
							resultInfo.resultCode);
					return;
				}
			}
		}

		try {
			// The request reads its own data from the point where the result-code scan stopped.
			request.parse(responseReader);
		} catch (Throwable e) {
			makeErrorText(e);
			return;
		}

		// Errors while reading balance, configuration id or version are ignored, so they never
		// stop a successful reply from being delivered.
		try {
			applyResponse(responseReader);
		} catch (Throwable e) {
		}

		if (uiCallback != null) {
			uiCallback.finish();
		}
		// A request that skipped the result-code scan reports code 0.
		listener.checkPayment(request, request.getValue(), this,
				resultInfo == null ? 0 : resultInfo.resultCode);
	}

	/** Сообщить слушателю об ошибке. */
	private void makeErrorText(Throwable ex) {
		// Build and parse failures reach the listener through checkAccount, with the text for the
		// current errorCode.
		lastError = ex;
		if (uiCallback != null) {
			uiCallback.finish();
		}
		listener.checkAccount(request, errorMessage(), this);
	}

	// ***************************************************************
	// Собственно соединение
	// ***************************************************************
	
	private byte[] postHttp(String host, byte[] data) throws IOException {
		this.errorCode = -20;

		
		String connString = "http";
		// Devices whose profiles mention MIDP-2 or MIDP 2 use https; the rest use plain http.
		String prof=Encoder.normalize(System.getProperty("microedition.profiles"));
		if (prof.indexOf("MIDP-2") != -1
				|| prof.indexOf("MIDP 2") != -1) {
			connString = "https";
		}
		connString = connString + "://" + host + "/term2/xmlutf.jsp";
		System.out.println("Connect string: " + connString);

		try {
			Class.forName("net.rim.device.api.ui.Color");
			connString = connString + "";
		} catch (Exception e) {
		}

		// Соединение открывается для чтения и записи.
		httpConnection = (HttpConnection) Connector.open(
				connString,
				Connector.READ_WRITE, true);
		
		httpConnection.setRequestMethod("POST");
		// Установка заголовков может вызвать исключение, оно игнорируется
		try {
			// The keep-alive and Content-Length headers are skipped when platform contains
			// "intent". Errors while setting them are ignored. The length excludes the two-byte
			// prefix.
			if (platform.indexOf("intent") == -1) {
				httpConnection.setRequestProperty("Connection", "keep-alive");
				httpConnection.setRequestProperty("Content-Length", String
						.valueOf(data.length - 2));
			}
		} catch (Exception ex) {
		}

		httpConnection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");

		// Записать данные в поток. На уровне приложения используется
		// кодировка UTF-8, но здесь мы оперируем бинарными данными.
		this.errorCode = -30;
		outputStream = ((OutputConnection) httpConnection)
				.openOutputStream();

		if (cancelled)
			return null;

		if (uiCallback != null) {
			uiCallback.setBusy(false);
		}

		this.errorCode = -40;

		// Первые два байта - длина строки от writeUTF, они не передаются
		outputStream.write(data, 2, data.length - 2);
		outputStream.flush();
		// Set once the body is written, meaning the request has left but no reply has been read
		// yet.
		noResponse = true;

		if (cancelled)
			return null;

		// Получить данные ответа
		this.errorCode = -50;
		inputStream = ((InputConnection) httpConnection)
				.openInputStream();

		this.errorCode = -60;
		// The HTTP status replaces the phase code. A non-200 status throws, so errorCode keeps
		// that status for errorMessage.
		this.errorCode = httpConnection.getResponseCode();
		if (this.errorCode != HttpConnection.HTTP_OK)
			throw new IOException("Wrong HTTP code: " + this.errorCode);

		int len = (int) ((ContentConnection) httpConnection)
				.getLength();
		this.errorCode = -70;

		// With a known length the loop reads exactly len bytes in chunks of at most 4096 and fails
		// if the stream ends early. With length -1 it reads until the end of the stream.
		if (len > 0) {
			ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(
					len, 4096));
			byte[] buf = new byte[Math.min(len, 4096)];
			int bytesread = 0;
			do {
				if (cancelled)
					return null;
				int n = inputStream.read(buf, 0, Math.min(buf.length, len
						- bytesread));
				if (n == -1)
					throw new IOException("truncated HTTP body");
				body.write(buf, 0, n);
				bytesread += n;
			} while (bytesread < len);
			data = body.toByteArray();
		} else {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = inputStream.read(buf, 0, buf.length)) != -1) {
				if (cancelled)
					return null;
				body.write(buf, 0, n);
			}
			data = body.toByteArray();
		}
		// -100 marks a complete body. sendRequest treats only this value as success.
		this.errorCode = -100;
		return data;
	
	}

	private byte[] postSocket(String host, byte[] data) throws IOException {
		this.errorCode = -20;

		String connString = "socket://" + host;
		// stepTag records how far the socket exchange got, and errorMessage appends it. For
		// example, code -50 with step 7 is shown as "-50/7".
		stepTag="1";
		
		try {
			Class.forName("net.rim.device.api.ui.Color");
			connString = connString + "";
			
		} catch (Exception e) {
		}
		socketConnection = (SocketConnection) Connector.open(connString,
				Connector.READ_WRITE, false);
		stepTag="100";
		socketConnection.setSocketOption(SocketConnection.LINGER, 0);
		this.errorCode = -30;
		stepTag="2";
		outputStream =
				((OutputConnection) socketConnection).openDataOutputStream();
		stepTag="3";
		StringBuffer ostr = new StringBuffer();
		// РЕКВЕСТ-лайн
		ostr.append(data == null ? "GET" : "POST");
		ostr.append(' ').append("/term2/xmlutf.jsp");
		ostr.append(" HTTP/1.1");
		ostr.append("\r\n");
		// РЕКВЕСТ-хидерс

		if (data != null) {
			// Content-Length leaves out the two-byte writeUTF prefix, just as the write below
			// does.
			final long len = -2 + data.length;
			appendHeader(ostr, "Content-Length", Long.toString(len));
		}

		// The Host header drops the port, so "name:8081" becomes "name".
		if (host.indexOf(':') >= 0)
			host = host.substring(0, host.indexOf(':'));
		appendHeader(ostr, "Host", host);
		ostr.append("\r\n");
		byte[] hdrs = ostr.toString().getBytes();
		// ушло
		this.errorCode = -40;
		stepTag="4";
		outputStream.write(hdrs);
		if (data != null) {
			stepTag="5";
			outputStream.write(data, 2, -2 + data.length);
		}
		stepTag="6";
		outputStream.flush();
		// The output stream is closed before the reply is read.
		outputStream.close();
		// надо ждать ответ
		stepTag="7";
		this.errorCode = -50;
		inputStream =
				((InputConnection) socketConnection).openInputStream();
		stepTag="8";
		String statusLine = readLine(inputStream);
		stepTag="9";
		this.errorCode = -60;
		// The status is parsed first but checked only after the body is read, so the error text
		// can include the body.
		int code = parseStatusCode(statusLine);
		stepTag="10";
		// вычитываем контент лен, если >0
		final int contentLength = readContentLength(inputStream);
		if (contentLength <= 0) {
			throw new IOException("Bad Content-length value "
					+ contentLength);
		}
		// читаем ответ
		stepTag="11";
		this.errorCode = -70;
		byte[] body  = readBody(inputStream, contentLength);
		stepTag="111";
		if (code != 200) {
			stepTag="112"+code;
			// errorCode is still -70 here, so errorMessage shows the generic connection text for
			// this failure.
			throw new IOException("Wrong HTTP code:\n" + statusLine
					+ '\n' + new String(body));
		}
		stepTag="113";
		this.errorCode = -100;
		stepTag="12";

		return body;
	}

	/**
	 * A null value gives an empty header value.
	 */
	private static void appendHeader(StringBuffer ostr, String header,
			String value) {
		ostr.append(header);
		ostr.append(':');
		ostr.append(' ');
		if (value != null)
			ostr.append(value);
		ostr.append("\r\n");
	}

	/**
	 * Reads byte by byte and casts each byte to a char, so multi-byte characters are not decoded.
	 * A CR must be followed by LF, and the CR case falls through to return the line. A bare LF
	 * also ends the line.
	 */
	private static String readLine(InputStream is)
			throws IOException {
		int char_count = 0;
		StringBuffer line = new StringBuffer();
		while (true) {
			int ch = is.read();
			char_count++;
			switch (ch) {
			case -1:
				throw new EOFException("truncated HTTP-header at char " + 
						char_count + " [" + line + "]" + " w/o close");
			case 13:
				if ((ch = is.read()) != 10)
					throw new IOException("Invalid CRLF");
			case 10:
				return line.toString();
			}
			line.append((char) ch);
		}
	}

	/**
	 * "HTTP/1.1 200 OK" gives start 9 and end 12, so the code is "200". A status line with no text
	 * after the code has no second space and fails with (3).
	 */
	private static int parseStatusCode(String statusLine)
			throws IOException {

		if (!statusLine.startsWith("HTTP/"))
			throw new IOException("Bad StatusLine (1)");

		int start = statusLine.indexOf(' ');
		if (start < 0)
			throw new IOException("Bad StatusLine (2)");

		start++;
		int end = statusLine.indexOf(' ', start);
		if (end <= start)
			throw new IOException("Bad StatusLine (3)");

		try {
			return Integer.parseInt(statusLine.substring(start, end));
		} catch (NumberFormatException ex) {
			throw new IOException("Bad StatusLine (4)");
		}
	}

	private int readContentLength(InputStream is) throws IOException {
		int contentLength = -1;
		String line;
		// Lines without a colon and values that are not numbers are skipped. A later
		// Content-Length overrides an earlier one, and -1 means none was found.
		while ((line = readLine(is)).length() != 0) {
			try {
				int posColon = line.indexOf(':');
				if (posColon == -1)
					continue;
				String hdrName = line.substring(0, posColon).trim();
				String hdrValue = line.substring(posColon + 1).trim();
				if (hdrName.equalsIgnoreCase("Content-Length")) {
					contentLength = Integer.parseInt(hdrValue);
				}
			} catch (Exception e) {
			}
		}
		return contentLength;
	}

	private static byte[] readBody(InputStream is, int len) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(len,
				4096));
		byte buf[] = new byte[Math.min(len, 4096)];
		int total = 0;
		// The caller guarantees len > 0. Reads stop at exactly len bytes, and an early end of
		// stream throws.
		while (total < len) {
			int avail = is.read(buf, 0, Math.min(buf.length, len - total));
			if (avail == -1)
				throw new IOException("truncated HTTP body");
			body.write(buf, 0, avail);
			total += avail;
		}
		return body.toByteArray();
	}

	/**
	 * Закрыть все соединения. Используется для освобождения ресурсов.
	 */
	private void closeConnections() {
		// Runs after every host attempt, after an SMS send, and on cancel or release. The SMS
		// listener is detached and stopped before its connection is closed.
		Encoder.close(socketConnection);
		Encoder.close(httpConnection);
		Encoder.close(inputStream);
		Encoder.close(outputStream);
		if (smsReceiver != null) {
			try {
				smsReceiver.setMessageListener(null);
			} catch (Exception e) {
			}
		}
		if (smsListener != null)
			smsListener.stop();
		Encoder.close(smsReceiver);
		Encoder.close(smsSender);
	}

	/** Сформировать дополнительный тег для запроса. */
	public static String tag(String name, String value) {
		// The value is inserted as given, so callers encode it first, as the token and phone tags
		// do.
		return "<extra name=\"" + name + "\">" + value + "</extra>";
	}

	// ***************************************************************
	// Внутренние методы класса
	// ***************************************************************
	private static ParseResult parseResult(XmlParser XML)
			throws IOException {
		// Просмотреть не более 100 тегов
		for (int tagCount = 0; tagCount < 100; tagCount++) {

			// Only the first 100 parser events are searched for a result-code start tag. If it is
			// not found, an IOException is thrown.
			XML.next();

			// 2 - начальный тег
			if ("result-code".equals(XML.getName())
					&& (XML.getEventType() == XmlParser.START_TAG)) {
				ParseResult res = new ParseResult();
				res.message = XML.getAttribute("msg");
				String text = XML.getText();
				res.resultCode = Integer.parseInt(text);

				return res;
			}
		}
		throw new IOException("Result code not found");
	}

	/** Обработать остальные теги ответа. */
	private static void applyResponse(XmlParser XML) {
		// 1 - конец документа, 2 - начальный тег
		while (XML.getEventType() != XmlParser.END_DOCUMENT) {
			// Walks to the end of the document. bal updates the account balance, a configuration
			// id is only checked to be a number, and last-ver is stored as the latest version.
			if ("bal".equals(XML.getName())
					&& (XML.getEventType() == XmlParser.START_TAG)) {
				String bal = XML.getText();
				UserAccount.getInstance().setBalance(bal);

			} else if (("cfg-id".equals(XML.getName()) || "configuration-id"
					.equals(XML.getName()))
					&& (XML.getEventType() == XmlParser.START_TAG)) {
				// Идентификатор конфигурации только проверяется на формат
				Long.parseLong(XML.getText());
			} else if ("last-ver".equals(XML.getName())
					&& (XML.getEventType() == XmlParser.START_TAG)) {
				// Обновленная версия программы
				AppConfig.getInstance().latestVersion = XML
						.getText();
			}

			XML.next();
		}
	}

	// ***************************************************************
	// ***************************************************************

	/** Преобразовать код ошибки в текстовое описание. */
	private String errorMessage() {
		String text = null;

		// Network phase codes map to a connection or permission text, and 408 or 504 map to a
		// timeout text. The code, plus "/stepTag" once a socket step was recorded, is appended
		// after a newline.
		switch (errorCode) {
		case -120:
			text = "Ошибка при чтении ответа от сервера";
			break;
		case -50:
		case -40:
		case -30:
		case -20:
			if (lastError instanceof SecurityException) {
				text = "Доступ в интернет не разрешен";
			} else {
				text = "Невозможно подключиться. Проверьте настройки сети";
			}
			break;
		case -10:
			text = "Ошибка при формировании запроса";
			break;
		case 408:
		case 504:
			text = "Превышено время ожидания";
			break;
		default:
			text = "Невозможно подключиться. Проверьте настройки сети";
		}
		text = text + "\n" +"Код: " + errorCode;
		if(!stepTag.equals("0")){
			text = text +"/"+stepTag;
		}
		return text;
	}

	// ***************************************************************
	// Вспомогательные методы
	// ***************************************************************

	/** Создать загрузчик описаний кодов ошибок. */
	public static PaymentCallback getDisplay() {
		return new ErrorCodeLoader();
	}

	/**
	 * Получить текстовое описание кода ошибки.
	 * 
	 * @param code
	 *            код.
	 * @return текстовое описание.
	 */
	public static String errorText(int code) {
		// errorMessages must have been set through setTable first. A code with no entry, such as
		// 777, is returned as its digits, "777".
		Integer key = new Integer(code);
		String result = (String) errorMessages.get(key);
		if (result == null) {
			result = key.toString();
		}
		return result;
	}

	// ***************************************************************
	// SMS-транспорт
	// ***************************************************************

	/**
	 * Отпрвить SMS на заданный номер. Отправка производится в отдельном
	 * потоке, извещение об окончании происходит с помощью слушателя, если
	 * он задан.
	 * 
	 * @param pr
	 *            объект запроса.
	 * @param number
	 *            номер телефона.
	 * @param text
	 *            текст SMS.
	 * @param listener
	 *            слушатель.
	 */
	public final void sendSms(ExtraSource pr,
			String number, String text, PaymentValidator listener) {
		// Unlike send, this path starts no watchdog and does not notify the UI. Only the listener
		// hears the result.
		this.request = pr;
		this.mode = 1;
		this.smsAddress = number;
		this.smsText = text;
		this.listener = listener;

		(new Thread(this)).start();
	}

	/**
	 * Ожидать входящей SMS. Ожидание происходит в отдельном потоке, извещение
	 * об окончании происходит с помощью слушателя, если он задан.
	 * 
	 * @param pr
	 *            объект запроса.
	 * @param resultListener
	 *            слушатель.
	 */
	public final void startSession(ExtraSource pr, PaymentValidator resultListener) {
		this.incomingListener = resultListener;
		this.request = pr;
		this.mode = 2;

		// Starts this Thread object itself. Thread.start works only once per object, so each task
		// can enter this mode once.
		this.start();
	}

	/**
	 * Время ожидания ответа истекло: окно контроля передачи снова
	 * разрешает (или запрещает) отмену.
	 */
	public final void onTimeout(boolean cancellable) {
		// Passes the watchdog's decision on to the UI's busy state.
		if (uiCallback != null) {
			uiCallback.setBusy(cancellable);
		}
	}

	/**
	 * Закрыть все соединения.
	 */
	public final void release() {
		closeConnections();
	}

	/**
	 * These package-level accessors expose the shared UI callback, the error table, and a task's
	 * SMS connection and incoming listener to other classes of this package.
	 */
	static ProgressDisplay getMessageBox() {
		return uiCallback;
	}

	static Hashtable getTable() {
		return errorMessages;
	}

	static Hashtable setTable(Hashtable messages) {
		errorMessages = messages;
		return messages;
	}

	static MessageConnection getConnection(AccountRequest task) {
		return task.smsReceiver;
	}

	static PaymentValidator getListener(AccountRequest task) {
		return task.incomingListener;
	}
}
