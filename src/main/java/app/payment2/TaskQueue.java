package app.payment2;

import java.util.Vector;

/**
 *  Набор задач, выполняемый в отдельном потоке
 *  Применяется для выполнения нагруженных задач, например загрузки
 */
public final class TaskQueue implements Runnable
{
	/**
	 * Список задач
	 */
	private final Vector tasks = new Vector();
	/**
	 * Обработчик после выполнения всех задач
	 * @see java.lang.Runnable
	 */
	private final Runnable callback;
	/**
	 * Набор выполняется
	 */
	public boolean running = false;
	/**
	 * Оповещаемый об изменениях
	 */
	private ProgressDisplay listener;

	/**
	 * Конструктор
	 * @param callback
	 */
	public TaskQueue(final Runnable callback)
	{
		this.callback = callback;
	}

	/**
	 * Добавление задачи
	 * @param o
	 */
	public final void add(final PaymentCallback o)
	{
		tasks.addElement(o);
	}

	/**
	 * Выполнение задач
	 * @see app.payment2.TaskQueue#start(app.payment2.ProgressDisplay) 
	 */
	public final void run()
	{
		// выполняем задачи по очереди
		for (int i = 0; i < tasks.size(); i++)
		{
			((PaymentCallback)tasks.elementAt(i)).onResult(listener);
			if(i!=tasks.size()-1)
			{
				if (listener!=null&&listener instanceof Screen)
				{
					((Screen)listener).advance();
				}				
			}
		}
		tasks.removeAllElements();
		if (callback !=null)
		{
			callback.run();
		}
		if (listener !=null)
		{
			listener.finish();
		}
		running=false;
	}
	/**
	 * Вызов выполнения набора задач
	 * @param listener
	 */
	public synchronized final void start(final ProgressDisplay listener)
	{
		running=true;
		this.listener =listener;
		if (listener!=null)
		{
			listener.showResult(null);
			if (listener instanceof Screen)
			{
				((Screen)listener).setStepCount(tasks.size());
			}
		}
		final Thread thread = new Thread(this);
		thread.start();
	}
}
