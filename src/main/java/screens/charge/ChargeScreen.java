package screens.charge;

import app.payment2.PaymentScreen;

/**
 * Details view of a payment to provider 1715. No version holds its own items for this provider
 * (the WS twin WalletDetailsForm is missing too), so it shows what every payment shows.
 */
public final class ChargeScreen extends PaymentScreen {
}
