/*
 * Handles messages that arrive for an account request. checkPayment looks for a keyword in the
 * text and takes what follows it, up to the first '.', as the new password; it stores and saves
 * the password, then opens either the main menu or the password screen. checkService and
 * checkLimit only open the password screen, and checkAccount does nothing. Every method returns
 * false, and all but checkAccount show the received text in an info alert.
 */
package app.payment2;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

import app.dialog.Form2;

/**
 * Обработка полученных сообщений:
 * извлекает из текста пароль и показывает сообщение пользователю
 */
public final class SmsPasswordHandler implements PaymentValidator
{
	public static final SmsPasswordHandler INSTANCE=new SmsPasswordHandler();

	/**
	 * MessageReceiver calls this with a null source and id 0.
	 */
	public final boolean checkPayment(final ExtraSource source, final String text, final AccountRequest display, final int id)
	{
		boolean newPassport=false;		
		try
		{
			final int start=text.indexOf("\u043f\u0430\u0440\u043e\u043b\u044c");
			if (start<0) throw new IllegalArgumentException();
			// One character after the keyword is skipped. Example: if the keyword ends at index 15
			// and the first '.' is at 24, the password is the text at indexes 17 to 23. A missing
			// '.', or one before that start, throws and leaves newPassport false.
			final String password=text.substring(start+"\u043f\u0430\u0440\u043e\u043b\u044c".length()+1,text.indexOf('.'));
			// The flag is set before storing, so it stays true even if setPassword or save throws.
			newPassport=true;
			UserAccount.getInstance().setPassword(password);
			UserAccount.getInstance().getController().save();
		}
		catch (Exception ignored){}
		Form2.reset();
		if (newPassport)
		{
			// Level 5 is set only after a password was taken from the text, and the main menu
			// opens afterwards.
			UserAccount.getInstance().setLevel(5);
			AppController.instance.mainMenu(null,null);
		}
		else
		{
			AppController.instance.passwordScreen((Form2)null,(Command)null);
		}
		Form2.showAlert("Monetra",AlertType.INFO,text);
        return false;
	}

	public final boolean checkService(final ExtraSource source, final String text, final AccountRequest display)
	{
		// MessageReceiver calls this with the IOException text when receiving fails.
		AppController.instance.passwordScreen((Form2)null,(Command)null);
		Form2.showAlert("Monetra",AlertType.INFO,text);
		return false;
	}

	public final boolean checkLimit(final ExtraSource source, final String text, final int limt)
	{
		AppController.instance.passwordScreen((Form2)null,(Command)null);
		Form2.showAlert("Monetra",AlertType.INFO,text);
		return false;
	}

	public final boolean checkAccount(final ExtraSource account, final String message, final AccountRequest display)
	{
		return false;
	}
}
