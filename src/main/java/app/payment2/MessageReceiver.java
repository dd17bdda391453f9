package app.payment2;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * Обработчик событий сообщений
 * Ждет прихода текстовых сообщений и передает их обработчику
 */
final class MessageReceiver implements Runnable, MessageListener
{
	/**
	 * откуда получены сообщения
	 */
	private final AccountRequest owner;
	/**
	* признак завершения работы
	**/
	private volatile boolean stopped;
	/**
	 * счетчик прихода сообщений
	 */
	private int pendingCount;

	/**
	 * @param display  источник сообщений
	 */
	MessageReceiver(final AccountRequest display)
	{
		this.owner = display;
	}

	/**
	 * основной цикл ожидания сообщений
	 */
	public final void run()
	{
		while (!stopped)
		{
			synchronized (this)
			{
				// ждем уведомления о новом сообщении
				if (pendingCount==0)
				{
					try
					{
						this.wait();
					}
					catch (final Exception e)
					{}
				}
				if (stopped)
				{
					break;
				}
				pendingCount--;
			}
			try
			{
				final Message message =AccountRequest.getConnection(owner).receive();
				if (message instanceof TextMessage)
				{
					final String payload =((TextMessage)message).getPayloadText();
					if (AccountRequest.getMessageBox()!=null)
					{
						AccountRequest.getMessageBox().finish();
					}
					AccountRequest.getListener(owner).checkPayment(null, payload, owner,0);
				}
			}
			catch (final IOException e1)
			{
				if (AccountRequest.getListener(owner)!=null)
				{
					AccountRequest.getListener(owner).checkService(null, e1.toString(), owner);
				}
			}
		}
	}

	/**
	 * остановка обработки сообщений
	 */
	public final synchronized void stop()
	{
		stopped =true;
		this.notify();
	}

	/**
	 * увеличить счетчик сообщений
	 */
	private synchronized void wakeUp()
	{
		pendingCount++;
		this.notify();
	}

	/**
	 * увеличить счетчик сообщений
	 * @param connection
	 */
	public final void notifyIncomingMessage(final MessageConnection connection)
	{
		wakeUp();
	}
}
