package app.cards;

/**
 * Questions and answers about the plastic card, shown by the card section's help; the answer at an
 * index belongs to the question at the same index.
 */
public final class QvcFaq {
    public static final String[] questions = {
        "Сколько стоит выпуск карты?",
        "Какие данные нужны для выпуска?",
        "Как перевыпустить карту?",
        "Как закрыть карту?"
    };

    public static final String[] answers = {
        "Выпуск карты стоит 10 рублей, платежи по карте - 1,5% от суммы платежа.",
        "Фамилия и имя латинскими буквами, номер паспорта и адрес.",
        "Выберите карту в списке карт и команду \"Перевыпустить карту\".",
        "Выберите карту в списке карт и команду \"Закрыть карту\"."
    };
}
