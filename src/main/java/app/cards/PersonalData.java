package app.cards;

/**
 * The holder's data of an earlier card: full name ("First Last"), passport number and address,
 * offered again when a new card is issued.
 */
public final class PersonalData {
    public final String fio;
    public final String documentNumber;
    public final String address;

    PersonalData(final String fio, final String documentNumber, final String address) {
        this.fio = fio;
        this.documentNumber = documentNumber;
        this.address = address;
    }
}
