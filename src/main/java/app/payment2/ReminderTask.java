package app.payment2;

import java.util.TimerTask;

import app.dialog.Form2;

final class ReminderTask extends TimerTask
{
	public final void run()
	{
		if (Form2.getCurrent().screenId==25)
		{
			return;
		}		
		// после минуты бездействия авторизованного пользователя возвращаемся на главный экран
		if (Form2.getIdleTime()>60000&&!UserAccount.getInstance().token.equals(""))
		{
			AppController.showHomeScreen(AppController.instance);
		}
	}
}
