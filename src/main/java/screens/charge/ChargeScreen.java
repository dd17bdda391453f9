package screens.charge;

import app.payment2.PaymentScreen;

/**
 * Details view of a payment to provider 1715: it shows what every payment shows.
 */
public final class ChargeScreen extends PaymentScreen {
}
