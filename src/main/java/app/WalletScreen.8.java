/*
 * Builds and handles the wallet's settings and messaging screens: entering a password changed
 * elsewhere, changing the password, a startup secret code, interface options, a communication
 * menu, the message list, a message view and a new-message form. Each private form method works in
 * two modes. Given a null form, it creates a ui.Form with a numeric id, fills it, registers this
 * object as its listener and shows it. Given an existing form, it reads the fields back and acts
 * on the command or state passed in. Password and secret-code changes go into the shared
 * AccountSession singleton, interface options into AppSettings, and messages come from the static
 * SmsRequest list. The message screens chain together: the menu opens the list, the list opens a
 * message view, and the view or list opens the new-message form.
 */
package app;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

// Wallet screen: password, security, interface, messaging and SMS forms and their commands.
public final class WalletScreen implements Callback, ui.CommandListener, Runnable
{
    /**
     * Besides going back, this command is the save action of the security form. Its button and
     * soft key both carry it, and securityForm applies the code only when this command arrives.
     */
    public static final Command BACK_COMMAND;
    public static final Command DELETE_COMMAND;

    private static Command SELECT_COMMAND;
    private static Command DETAILS_COMMAND;
    private static Command CLOSE_COMMAND;
    
    private static Command SUBMIT_COMMAND;
    private static Command callCommand;
    private static Command confirmCommand;
    private static Command changePasswordCommand;
    private static Command sendCommand;
    private static Command newMessageCommand;
    private static Command replyCommand;
    private static Command cardListCommand;
    private static Command savePasswordCommand;
    public static Image PROVIDER_IMAGE; 
    
    /**
     * Icons for menu entries and the message list; dotBlueIcon marks new messages and chatIcon the
     * others.
     */
    private static Image dotBlueIcon, chatIcon, itemIcon, backgroundIcon, smsIcon;

    /**
     * Screen shown once the security settings are applied, before the confirmation alert appears
     * over it.
     */
    public ui.Form mainForm;
    private boolean busy = false;
    /**
     * Stores a password changed in another interface. The text field is item 1, after the
     * explanatory text at 0. On save, the text replaces AccountSession's password and savePassword
     * is called with this object.
     */
    private void newPasswordForm(ui.Form f, Command c) {
	    if (f == null) {
		f = new ui.Form(95, "Новый пароль");
		f.append(new ui.FormItem("Если Вы изменили (или восстановили забытый) пароль в другом интерфейсе, введите его здесь:", 0));
		f.append(new ui.InputField());
		f.append(ui.FormItem.createButton(savePasswordCommand));
		f.current.addCommand(ui.Commands.BACK);
		f.current.addListener(this);
		ui.Form.show(f);
	    } else {
                if (c == savePasswordCommand)
                {
                    busy = true;
                    ui.InputField password = (ui.InputField) f.getItem(1);                    
                    // Empty input returns at once, so the stored password is never replaced by an
                    // empty string here.
                    if (password.getText().length() == 0) return;
                    AccountSession.getInstance().password = password.getText();
                    AccountSession.getInstance().savePassword(this);
                }
	    }
	}

    private void changePasswordForm(ui.Form f, Command c) {
        if (f == null) {
            f = new ui.Form(87, "Изменить пароль");
            // The input encoding depends on whether util.TextEncoder is supported. When it is not,
            // the other value is used and a note is added warning that Cyrillic characters cannot
            // be used.
            int textEncoding = 65535;
            if (!util.TextEncoder.isSupported())
                textEncoding = 63999;

            ui.InputField oldPassword = new ui.InputField(textEncoding);
            // Ids 10, 20 and 30 let the handler find the three fields with getItemById, because
            // the optional note shifts the positions of every later item.
            oldPassword.id = 10;

            ui.InputField newPassword = new ui.InputField(textEncoding);
            newPassword.id = 20;

            ui.StrengthBar complexityBar = new ui.StrengthBar(70);
            complexityBar.setStyle(ui.StrengthBar.LINEAR);

            ui.FormItem complexityNote = new ui.FormItem("Сложность пароля");
            // The listener is given the new-password field, the strength bar and its caption. The
            // text is set to empty only after the listener is attached.
            newPassword.addListener(new PasswordStrengthListener(this, newPassword, complexityBar, complexityNote));
            newPassword.setText("");

            ui.InputField repeatPassword = new ui.InputField(textEncoding);
            repeatPassword.id = 30;

            repeatPassword.mask = newPassword.mask = oldPassword.mask = '*';

            f.addText("Здесь Вы можете поменять текущий пароль на Ваш собственный.\nВведите текущий пароль:");
            f.append(oldPassword);

            f.addText("Введите новый пароль:");
            f.append(newPassword);

            if (!util.TextEncoder.isSupported())
                f.append(ui.FormItem.createNote("Пароль не может содержать символы кириллицы"));

            f.append(complexityNote);
            f.append(complexityBar);

            f.addText("Повторите новый пароль:");
            f.append(repeatPassword);

            f.append(ui.FormItem.createButton(changePasswordCommand));
            f.current.addCommand(ui.Commands.BACK);
            f.current.addCommand(changePasswordCommand);
            f.current.addListener(this);
            ui.Form.show(f);
        } else if (c == changePasswordCommand) {
            ui.InputField oldPassword = (ui.InputField) f.getItemById(10);
            ui.InputField newPassword = (ui.InputField) f.getItemById(20);
            ui.InputField repeatPassword = (ui.InputField) f.getItemById(30);

            // Checks run in order and stop at the first failure, each focusing the offending field
            // and showing an error. The old password must equal the session's current one. The new
            // one must score at least 70 by complexityScore, the same value the strength bar was
            // built with. Both new entries must match, and the new password must be non-empty and
            // differ from the current one. Only when every check passes is changePassword called
            // with this object.
            if (!oldPassword.getText().equals(AccountSession.getInstance().password)) {
                f.setFocus(oldPassword);
                ui.Form.showAlert("QIWI", AlertType.ERROR, "Текущий пароль введен неверно");
            } else if (util.TextEncoder.complexityScore(newPassword.getText()) < 70) {
                f.setFocus(newPassword);
                ui.Form.showAlert("QIWI", AlertType.ERROR, "Пароль простой.\nНадежный пароль должен содержать цифры, символы в верхнем и нижнем регистрах");
            } else if (!newPassword.getText().equals(repeatPassword.getText())) {
                // On a mismatch both fields are cleared, so the pair has to be typed again from
                // scratch.
                newPassword.setText("");
                repeatPassword.setText("");
                f.setFocus(newPassword);
                ui.Form.showAlert("QIWI", AlertType.ERROR, "Пароли не совпадают");
            } else if (newPassword.getText().length() == 0) {
                f.setFocus(newPassword);
                ui.Form.showAlert("QIWI", AlertType.ERROR, "Пароль не может быть пустым");
            } else if (AccountSession.getInstance().password.equals(newPassword.getText())) {
                f.setFocus(newPassword);
                ui.Form.showAlert("QIWI", AlertType.ERROR, "Старый и новый пароль совпадают");
            } else {
                AccountSession.getInstance().changePassword(newPassword.getText(), this);
            }
        }
    }

    private void securityForm(ui.Form f, Command c) {
        if (f == null) {
            f = new ui.Form(85, "Безопасность");
            // The code counts as in use whenever the session's secretCode is non-empty; the field
            // pair is then appended and prefilled with it.
            boolean useCode = AccountSession.getInstance().secretCode.equals("") == false;
            ui.FormItem useCodeCheckbox = ui.FormItem.createCheckBox("Использовать защитный код", useCode, true);
            f.append(useCodeCheckbox);
            ui.InputField secretCode;
            (secretCode = new ui.InputField(10, 1)).mask = '*';
            ui.FormItem confirmNote = new ui.FormItem("Подтверждение:");
            ui.InputField confirmation;
            (confirmation = new ui.InputField(10, 1)).mask = '*';
            // The checkbox listener receives the code field, caption and confirmation. They are
            // appended here only when a code is already in use.
            useCodeCheckbox.setItemListener(new CodeToggleListener(this, useCodeCheckbox, secretCode, confirmNote, confirmation));

            if (useCode) {
                f.append(secretCode);
                f.append(confirmNote);
                f.append(confirmation);
                secretCode.setText(AccountSession.getInstance().secretCode);
                confirmation.setText(AccountSession.getInstance().secretCode);
            }

            f.append(ui.FormItem.createNote("Защитный код необходимо вводить при каждом запуске этого приложения"));
            f.append(ui.FormItem.createButton(BACK_COMMAND));
            f.current.addCommand(BACK_COMMAND);
            f.current.addCommand(ui.Commands.BACK);
            f.current.addListener(this);
            ui.Form.show(f);
        } else if (c == BACK_COMMAND) {
            // Positions follow the build order: checkbox at 0, code at 1, caption at 2 and
            // confirmation at 3. These reads assume the three code items sit directly after the
            // checkbox.
            ui.FormItem useCode = (ui.FormItem) f.getItem(0);
            if (useCode.isChecked()) {
                ui.InputField secretCode = (ui.InputField) f.getItem(1);
                ui.InputField confirmation = (ui.InputField) f.getItem(3);
                String code = secretCode.getText();

                // A mismatch clears both entries and stays on the form, and so does a matching but
                // empty code. Example: entering 1234 and 1243 clears both fields. Entering 1234
                // twice shows mainForm, stores the code and reloads the session's refresher.
                if (!code.equals(confirmation.getText())) {
                    secretCode.setText("");
                    confirmation.setText("");
                    f.setFocus(secretCode);
                    ui.Form.showAlert("QIWI", AlertType.INFO, "Защитные коды не совпадают");
                    return;
                }
                if (code.equals("")) {
                    ui.Form.showAlert("QIWI", AlertType.INFO, "Защитный код не может быть пустым");
                } else {
                    ui.Form.showDisplayable(mainForm);
                    ui.Form.showAlert("QIWI", AlertType.INFO, "Защитный код установлен");
                    AccountSession.getInstance().secretCode = code;
                    AccountSession.getInstance().getRefresher().reload();
                }
            } else {
                ui.Form.showDisplayable(mainForm);
                ui.Form.showAlert("QIWI", AlertType.INFO, "Защитный код не используется");
                AccountSession.getInstance().secretCode = "";
                AccountSession.getInstance().getRefresher().reload();
            }
        }
    }

    private void interfaceForm(ui.Form f, int state) {
        if (f == null) {
            f = new ui.Form(86, "Интерфейс");

            // In compact mode both back-button toggles are left out, so getItemById(0) later
            // returns null and leftBackButton keeps its value.
            if (!ui.Form.compact) {
                ui.CommandEvent commandLeft = ui.FormItem.createToggle("Кнопка \"Назад\" слева", AppSettings.getInstance().leftBackButton, 1);
                commandLeft.id = 0;
                commandLeft.addListener(this);
                f.append(commandLeft);

                // The right toggle starts as the inverse of leftBackButton; only the left toggle
                // (id 0) is read back when the settings are applied.
                ui.CommandEvent commandRight = ui.FormItem.createToggle("Кнопка \"Назад\" справа", AppSettings.getInstance().leftBackButton == false, 1);
                commandRight.id = 1;
                commandRight.addListener(this);
                f.append(commandRight);
            }

            ui.CommandEvent showBalance = ui.FormItem.createCheckBox("Отображать баланс в заголовке", AppSettings.getInstance().showBalance, true);
            showBalance.id = 2;
            showBalance.addListener(this);
            f.append(showBalance);

            String autoUpdateProvidersText = "Автоматически обновлять список провайдеров";

            ui.CommandEvent autoUpdateProviders = ui.FormItem.createCheckBox(autoUpdateProvidersText, AppSettings.getInstance().autoUpdateProviders, true);
            autoUpdateProviders.id = 3;
            autoUpdateProviders.addListener(this);
            f.append(autoUpdateProviders);

            f.current.addCommand(ui.Commands.BACK);
            f.current.addListener(this);
            ui.Form.show(f);
        } else if (state == 1) {
            // apply the settings from the form
            AccountSession acc = AccountSession.getInstance();
            ui.FormItem commandLeft;
            if ((commandLeft = (ui.FormItem) f.getItemById(0)) != null)
                AppSettings.getInstance().leftBackButton = commandLeft.isChecked();

            AppSettings.getInstance().showBalance = ((ui.FormItem) f.getItemById(2)).isChecked();
            // The ticker changes only when a phone number is set. It shows the session's ticker
            // when the balance option is on and is cleared with null otherwise.
            if (acc.phoneNumber != null && acc.phoneNumber.length() != 0)
                ui.Form.setTicker(AppSettings.getInstance().showBalance ? acc.getTicker() : null);

            AppSettings.getInstance().autoUpdateProviders = ((ui.FormItem) f.getItemById(3)).isChecked();
            // After the refresh, control returns to whatever screen the navigator currently holds.
            f.refresh();
            AppSettings.navigator.getScreen().show();
        }
    }    

    private void fillMessagesMenu(ui.Form f) {
	if (f == null) {
	    f = new ui.Form(170, "Общение");
	    ui.CommandEvent messages = ui.FormItem.createItem("Мои сообщения", chatIcon);
	    if (AccountSession.isAuthorized())
		messages.layout = ui.CommandEvent.RIGHT;
	    f.append(messages);
	    f.append(ui.FormItem.createItem("Звонок", backgroundIcon));
	    f.append(ui.FormItem.createItem("Розыгрыш", itemIcon));
	    f.append(ui.FormItem.createItem("Отправить SMS", smsIcon));
	    f.current.addCommand(ui.Commands.BACK);
	    f.current.setDefaultCommand(ui.Commands.OK);
	    f.current.setListener(this);
	    ui.Form.show(f);
	} else {
	    // getCommandIndex follows the append order: 0 messages, 1 call, 2 the entry handled by
	    // handleGame, 3 send SMS.
	    switch (f.getCommandIndex()) {
	    case 0:
		// Without authorization, a list already held in SmsRequest.messages is shown directly. In
		// every other case the list is requested through SmsRequest.instance.loadMessages with
		// this object.
		if (!AccountSession.isAuthorized() && SmsRequest.messages != null)
		    messagesForm(null, null);
		else
		    SmsRequest.instance.loadMessages(this);
		break;
	    case 1:
		handleCall(null, null);
		break;
	    case 2:
		handleGame(null, null);
		break;
	    case 3:
		// The casts select the handleSmsForm overload that takes a form, a command and an int.
		handleSmsForm((ui.Form) null, (Command) null, -1);
		break;
	    }
	}
    }

    private void messagesForm(ui.Form f, Command c) {
        ui.CommandEvent form = null;
        if (f == null) {
            f = new ui.Form(180, "Мои сообщения");
            fillMessageList(f);
            f.current.addCommand(ui.Commands.BACK);
            f.current.addCommand(cardListCommand);
            f.current.addCommand(newMessageCommand);
            f.current.addListener(this);
            ui.Form.show(f);
        } else {
            // Each list item carries its SmsRequest in data, set by fillMessageList. OK and DELETE
            // do nothing when no item is selected.
            form = f.getCurrentItem();
            // Here cardListCommand requests the message list again instead of acting on the
            // selected item.
            if (c == cardListCommand) {
                SmsRequest.instance.loadMessages(this);
            } else if (c == ui.Commands.OK) {
                if (form != null)
                    showMessageDetail(null, null, (SmsRequest) form.data);
            } else if (c == DELETE_COMMAND) {
                if (form != null)
                    ((SmsRequest) form.data).deleteMessage(this);
            } else if (c == newMessageCommand) {
                newMessageForm((ui.Form) null, (Command) null, (SmsRequest) null);
            }
        }
    }

    /**
     * Rebuilds the list in place, so it can also refresh a form already on screen. A null form is
     * ignored, and SmsRequest.messages must not be null since its size is read.
     */
    private static void fillMessageList(ui.Form f) {
        if (f == null)
            return;

        f.clear();

        int messageCount = SmsRequest.messages.size();
        for (int i = 0; i < messageCount; ++i) {
            SmsRequest message = (SmsRequest) SmsRequest.messages.elementAt(i);
            // Each item stores its message in data so the list handlers can reach it later.
            ui.CommandEvent it = ui.FormItem.createItem(message.sender, message.isNew ? dotBlueIcon : chatIcon);
            f.append(it);
            it.data = message;
        }

        // With at least one message, OK opens the selected message and DELETE is offered. With
        // zero messages, no default command is set and DELETE is removed, so an empty list offers
        // no item actions.
        if (messageCount != 0) {
            f.current.setDefaultCommand(ui.Commands.OK);
            f.current.addCommand(DELETE_COMMAND);
        } else {
            f.current.setDefaultCommand((Command) null);
            f.current.removeCommand(DELETE_COMMAND);
        }

        f.refresh();
    }

    private void showMessageDetail(ui.Form f, Command c, SmsRequest message) {
        if (f == null) {
            f = new ui.Form(190, message.sender);
            f.visible = false;
            f.append(new ui.FormItem(message.text));
            f.current.addCommand(ui.Commands.BACK);

            // Reply is offered for any sender other than the fixed name used as the alerts' title.
            if (!"QIWI".equals(message.sender))
                f.current.addCommand(replyCommand);

            f.current.setListener(this);
            ui.Form.show(f);
        } else if (c == replyCommand) {
            // The reply target is read from the current item of the message-list form (id 180),
            // not from the message parameter.
            ui.Form form = ui.Form.findById(180);
            newMessageForm(null, null, (SmsRequest) form.getCurrentItem().data);
        }
    }

    private void newMessageForm(ui.Form f, Command c, SmsRequest reply) {
        if (f == null) {
            f = new ui.Form(200, "Новое сообщение");
            f.append(new ui.FormItem("Номер телефона:"));

            // The pattern holds ten digits, 3+3+2+2, matching the field length of 10.
            ui.PatternField recipient = new ui.PatternField("(\\d{3})\\d{3}-\\d{2}-\\d{2}", 10);
            // When replying, the sender is put into the recipient field. A value that setValue
            // rejects is dropped and the field stays empty; focus then moves to the message text.
            if (reply != null && reply.sender != null && reply.sender.length() != 0)
                try {
                    recipient.setValue(reply.sender);
                } catch (Exception e) {
                }

            f.append(recipient);

            f.append(new ui.FormItem("Текст сообщения"));
            ui.InputField messageText = new ui.InputField(300, 65535);
            f.append(messageText);
            f.append(ui.FormItem.createButton(sendCommand));

            if (reply != null && reply.sender != null && reply.sender.length() != 0)
                f.setFocus(messageText);

            f.current.addCommand(ui.Commands.BACK);
            f.current.addCommand(sendCommand);
            f.current.setListener(this);
            ui.Form.show(f);
        } else if (c == sendCommand) {
            // Positions follow the build order: label 0, recipient 1, label 2, text 3, button 4.
            ui.PatternField recipient = (ui.PatternField) f.getItem(1);
            // An invalid number stops with an error alert, and nothing is sent.
            if (!recipient.isValid()) {
                ui.Form.showAlert("Ошибка", AlertType.ERROR, "Номер телефона указан неверно");
                return;
            }

            ui.InputField messageText = (ui.InputField) f.getItem(3);
            // An empty or blank text is dropped silently, with no alert. The text is trimmed
            // before this check and again when the request is built.
            if (messageText.getText().trim().length() == 0)
                return;

            // The request is filled with the recipient value and the trimmed text, then sendSms is
            // called with this object.
            SmsRequest sms = new SmsRequest();
            sms.recipient = recipient.getValue();
            sms.text = messageText.getText().trim();
            sms.sendSms(this);
        }
    }

   
}
