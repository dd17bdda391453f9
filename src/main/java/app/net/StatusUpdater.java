package app.net;

final class StatusUpdater implements Runnable {
    /**
     * Источник состояния.
     */
    private final ResponseSource response;
    /**
     * Учетная запись.
     */
    private final Account account;

    /**
     * Constructs status updater.
     *
     * @param account учетная запись.
     * @param response источник состояния.
     */
    StatusUpdater(Account account, ResponseSource response) {
        this.account = account;
        this.response = response;
    }

    public final void run() {
        Account.setStatus(account, response.getValue());
        System.out.println(account.getTerminalId() + " - " + String.valueOf(Account.getStatus(account)));
    }
}
