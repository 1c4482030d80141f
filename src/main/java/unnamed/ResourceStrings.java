/*
 * Holds the client's user-interface texts as static string fields that other code reads directly
 * by name, plus one lookup that turns presence status codes into display text. The fields are
 * public and not final, so the compiler does not inline their values into callers. Any class can
 * assign a field a new value, and code that reads it later sees the new text. The seven status
 * texts are private and can be reached only through getStatusText, which builds its lookup table
 * on the first call and reuses it after that.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Final, and has only a private constructor, so it cannot be subclassed or instantiated; every
 * member is static.
 */
public final class ResourceStrings
{
	/**
	 * Never called inside the class; it exists so that no instance can be created, since no member
	 * depends on instance state.
	 */
	private ResourceStrings()
	{
	}

	/**
	 * Non-final public fields act as mutable global settings: reassigning one changes the text for
	 * every reader that fetches it afterwards. A final compile-time constant would instead be
	 * copied into each caller.
	 */
	public static java.lang.String addressHint = "Адрес (e-mail или jid)";
	public static java.lang.String refresh = "Обновить";
	public static java.lang.String connectionEstablished = "Соединение установлено";
	/**
	 * Ends with a space so that the text appended after it is separated from the word.
	 */
	public static java.lang.String connectingTo = "Соединение с ";
	public static java.lang.String notifications = "Оповещения";
	public static java.lang.String ok = "ОК";
	public static java.lang.String minimize = "Свернуть";
	public static java.lang.String messages = "Сообщения";
	public static java.lang.String checkMail = "Проверить почту";
	public static java.lang.String password = "Пароль";
	public static java.lang.String contactLabel = "Контакт";
	public static java.lang.String connection = "Соединение";
	public static java.lang.String choose = "Выбрать";
	public static java.lang.String exit = "Выход";
	/**
	 * Ends with a colon and a space, so concatenating it with a message text, for example "x",
	 * gives the prefix followed directly by "x".
	 */
	public static java.lang.String errorPrefix = "Ошибка: ";
	/**
	 * The angle brackets mark this as a placeholder entry rather than a real group name.
	 */
	public static java.lang.String newGroupPlaceholder = "<Новая группа>";
	public static java.lang.String send = "Отправить";
	public static java.lang.String sentShort = "Отправ.";
	public static java.lang.String noConnection = "Нет соединения";
	public static java.lang.String loadingContacts = "Загрузка контактов";
	public static java.lang.String name = "Имя";
	public static java.lang.String login = "Логин";
	public static java.lang.String clientVersion = "Версия клиента";
	public static java.lang.String resetResults = "Сбросить результаты";
	public static java.lang.String searchResults = "Результаты поиска";
	public static java.lang.String mainGroup = "Основная группа";
	public static java.lang.String newContact = "Новый контакт";
	public static java.lang.String status = "Статус";
	public static java.lang.String view = "Вид";
	public static java.lang.String delete = "Удалить";
	public static java.lang.String deleteContact = "Удалить контакт";
	public static java.lang.String authorize = "Авторизовать";
	public static java.lang.String back = "Назад";
	public static java.lang.String group = "Группа";
	public static java.lang.String no = "Нет";
	public static java.lang.String compose = "Написать";
	public static java.lang.String connect = "Подключить";
	/**
	 * Holds the same text as contactLabel but is a separate field, so reassigning one leaves the
	 * other unchanged. The same applies to authorizeCommand and authorize, contactsTitle and
	 * contacts, closeAction and close, saveAction and save, and reconnectingAgain and
	 * reconnecting.
	 */
	public static java.lang.String contactItem = "Контакт";
	public static java.lang.String showOffline = "Показывать отключенных";
	public static java.lang.String smileys = "Смайлы";
	public static java.lang.String notInList = "Не в списке";
	public static java.lang.String disconnect = "Отключить";
	public static java.lang.String cancelAuth = "Отменить авторизацию";
	public static java.lang.String soundTest = "Тест звука";
	public static java.lang.String cancel = "Отмена";
	public static java.lang.String close = "Закрыть";
	public static java.lang.String clearHistory = "Очистить историю";
	public static java.lang.String quote = "Цитировать";
	public static java.lang.String contacts = "Контакты";
	public static java.lang.String showSmileys = "Показывать смайлы";
	public static java.lang.String about = "О программе";
	public static java.lang.String resource = "Ресурс";
	public static java.lang.String connectionLost = "Соединение разорвано";
	public static java.lang.String followLink = "Перейти по ссылке";
	public static java.lang.String yes = "Да";
	public static java.lang.String saveDraft = "Сохранить в черновиках";
	public static java.lang.String services = "Сервисы";
	public static java.lang.String ownContacts = "свои контакты";
	public static java.lang.String info = "Информация";
	public static java.lang.String setTheme = "Установить тему";
	public static java.lang.String settings = "Настройки";
	public static java.lang.String clear = "Очистить";
	public static java.lang.String requestAuth = "Запросить авторизацию";
	public static java.lang.String authorizeCommand = "Авторизовать";
	public static java.lang.String confirmClearMessages = "Вы уверены, что хотите очистить список сообщений?";
	public static java.lang.String clientVersionUnavailable = "Версия клиента недоступна";
	public static java.lang.String connecting = "Подключение";
	public static java.lang.String loggingIn = "Вход...";
	public static java.lang.String reply = "Ответить";
	public static java.lang.String reject = "Отклонить";
	/**
	 * Wrapped in square brackets, so it reads as an annotation added beside other text.
	 */
	public static java.lang.String autoAuthorized = "[авторизован автоматически]";
	public static java.lang.String vibrationAndSound = "Вибр. и звук";
	public static java.lang.String vibration = "Вибрация";
	public static java.lang.String sound = "Звук";
	public static java.lang.String noSignals = "Без сигналов";
	public static java.lang.String yaOnline = "Я.Онлайн";
	public static java.lang.String contactRequestedAuth = "Контакт запросил авторизацию";
	public static java.lang.String contactAuthorizedYou = "Контакт авторизовал вас";
	public static java.lang.String contactCancelledAuth = "Контакт отменил вашу авторизацию";
	public static java.lang.String findMail = "Найти письмо";
	public static java.lang.String showGroups = "Показывать группы";
	/**
	 * A language code rather than display text, matching the language that all the other strings
	 * here are written in.
	 */
	public static java.lang.String localeCode = "ru";
	public static java.lang.String mail = "Почта";
	public static java.lang.String folders = "Папки";
	public static java.lang.String windows = "Окна";
	public static java.lang.String sendMail = "Отправить письмо";
	public static java.lang.String addressPicker = "Выбор адресов";
	public static java.lang.String contactsTitle = "Контакты";
	public static java.lang.String closeAction = "Закрыть";
	/**
	 * fromPrefix, toPrefix, subjectPrefix and datePrefix each end with a colon and a space, so the
	 * caller only appends the value.
	 */
	public static java.lang.String fromPrefix = "От: ";
	public static java.lang.String toPrefix = "Кому: ";
	public static java.lang.String subjectPrefix = "Тема: ";
	/**
	 * subjectHint, recipientHint and bodyHint use angle brackets like newGroupPlaceholder, which
	 * sets them apart as prompts rather than entered content.
	 */
	public static java.lang.String subjectHint = "<Укажите тему письма>";
	public static java.lang.String recipientHint = "<Адрес получателя>";
	public static java.lang.String bodyHint = "<Введите текст письма>";
	public static java.lang.String loading = "Загрузка...";
	public static java.lang.String datePrefix = "Дата: ";
	public static java.lang.String functions = "Функции";
	public static java.lang.String attachmentList = "Список вложений";
	public static java.lang.String save = "Сохранить";
	public static java.lang.String saving = "Сохранение";
	/**
	 * bytes, kilobytes, megabytes and gigabytes are bare unit labels with no number or spacing.
	 * The caller must add a separator between the number and the unit.
	 */
	public static java.lang.String bytes = "Байт";
	public static java.lang.String kilobytes = "Кб";
	public static java.lang.String megabytes = "Мб";
	public static java.lang.String gigabytes = "Гб";
	public static java.lang.String saveAttachmentFailed = "Не удалось сохранить вложение.";
	public static java.lang.String deleteMail = "Удалить письмо";
	public static java.lang.String yandex = "Яндекс";
	/**
	 * versionPrefix ends with a space, and buildSuffix has spaces on both sides. Concatenating
	 * versionPrefix, "1.0", buildSuffix and "42" therefore gives the two words and two numbers
	 * evenly spaced.
	 */
	public static java.lang.String versionPrefix = "Версия ";
	public static java.lang.String buildSuffix = " сборка ";
	/**
	 * Declared as Object although it holds a String. String concatenation still produces the text
	 * through toString, but a caller that needs a String variable must cast it.
	 */
	public static java.lang.Object fromPrefixLower = "от ";
	public static java.lang.String insertSymbol = "Вставить символ";
	/**
	 * The seven private status texts are read in only one place: when getStatusText first fills
	 * its table. Reassigning one of them after that first call would not change what the table
	 * returns, because the table keeps the values it was given.
	 */
	private static java.lang.String statusOnline = "Подключен";
	private static java.lang.String statusChat = "Готов поболтать";
	private static java.lang.String statusAway = "Нет на месте";
	private static java.lang.String statusXa = "Недоступен";
	private static java.lang.String statusInvisible = "Невидим";
	private static java.lang.String statusDnd = "Занят";
	private static java.lang.String statusUnavailable = "Отключен";
	
	public static java.lang.String copyright = "(c) 2008-2009, «Яндекс»";
	public static java.lang.String loadImages = "Загружать картинки";
	public static java.lang.String loadingMails = "Загрузка писем...";
	public static java.lang.String searching = "Поиск...";
	public static java.lang.String loadingMail = "Загрузка письма...";
	public static java.lang.String loadingImages = "Загрузка изображений...";
	/**
	 * Contains HTML anchor markup, so the tags show up literally unless the text goes to a view
	 * that renders simple HTML. The link target uses a scheme of the application's own rather than
	 * a web address.
	 */
	public static java.lang.String authPromptHtml = "<a href='yaonline::auth'>Авторизуйтесь</a> для доступа к почте и сообщениям.";
	/**
	 * Also embeds an anchor tag with an external address, so it needs the same HTML-capable
	 * rendering as authPromptHtml.
	 */
	public static java.lang.String registerPromptHtml = "<a href='http://pda-passport.yandex.ru/passport?mode=register'>Зарегистрируйтесь</a>, если вы никогда ещё не регистрировались ни на одном проекте Яндекса.";
	public static java.lang.String open = "Открыть";
	public static java.lang.String letter = "Письмо";
	public static java.lang.String enterGroupName = "введите имя группы";
	public static java.lang.String forward = "Переслать";
	public static java.lang.String originalMessage = "Исходное сообщение";
	public static java.lang.String newMail = "Новое письмо";
	public static java.lang.String help = "Справка";
	public static java.lang.String assistance = "Помощь";
	public static java.lang.String statistics = "Статистика";
	public static java.lang.String language = "Язык";
	public static java.lang.String saveAction = "Сохранить";
	public static java.lang.String loadingData = "Загрузка данных...";
	public static java.lang.String noData = "Нет данных";
	public static java.lang.String links = "Ссылки";
	public static java.lang.String reconnecting = "Повторное подключение...";
	public static java.lang.String reconnectingAgain = "Повторное подключение...";
	public static java.lang.String wrongCredentials = "неверное имя пользователя или пароль";
	public static java.lang.String tooManyAuthAttempts = "превышено число попыток авторизации";
	public static java.lang.String update = "Обновление";
	public static java.lang.String newVersionAvailable = "Вышла новая версия приложения - Я.Онлайн.";
	public static java.lang.String updateRequiredMessage = "Для продолжения работы необходимо обновить версию приложения.";
	/**
	 * yourVersion and newVersion end with a colon and no space, so the caller has to supply any
	 * gap before the version number.
	 */
	public static java.lang.String yourVersion = "Ваша версия:";
	public static java.lang.String newVersion = "Новая версия:";
	public static java.lang.String updateQuestion = "Обновить?";
	public static java.lang.String search = "Поиск";
	public static java.lang.String sendHint = "Для ввода сообщения нажмите ОК или цифровую кнопку";
	public static java.lang.String invalidAddress = "Некорректный адрес";
	public static java.lang.String invalidAddressChars = "Введенный адрес содержит недопустимые символы";
	public static java.lang.String inbox = "Входящие";
	public static java.lang.String map = "Карта";
	public static java.lang.String mapLoadFailed = "Не удалось загрузить карту.";
	public static java.lang.String loadingMap = "Загрузка карты...";
	public static java.lang.String sendMyLocation = "Отправить, где я";
	/**
	 * Ends with a trailing space, ready for the contact's name to be appended.
	 */
	public static java.lang.String locationShareWarning = "Вы действительно хотите показать свое местоположение контакту ";
	public static java.lang.String locationUnknown = "Местоположение не определено. Попробуйте еще раз позже.";
	public static java.lang.String locating = "Определение...";
	public static java.lang.String startChat = "Начать разговор";
	public static java.lang.String changeMood = "Сменить настроение";
	public static java.lang.String additional = "Дополнительно";
	public static java.lang.String male = "мужской";
	public static java.lang.String female = "женский";
	public static java.lang.String networkForbidden = "Доступ к сети запрещён. Проверьте настройки и разрешения для приложения.";
	public static java.lang.String noConnectionRetry = "Нет соединения. Попытайтесь подключиться позже.";
	public static java.lang.String rename = "Переименовать";
	public static java.lang.String moveToGroup = "Перенести в группу";
	public static java.lang.String mails = "Письма";
	public static java.lang.String allContactsDisabled = "Все ваши контакты отключены";
	public static java.lang.String notConnected = "Вы не подключены";
	public static java.lang.String invalidLogin = "Неверный логин";
	public static java.lang.String loginIncorrect = "Логин введен неверно";
	public static java.lang.String noContacts = "Нет контактов";
	public static java.lang.String noMails = "Нет писем";
	public static java.lang.String contactsFromMail = "Контакты из Яндекс.Почты";
	public static java.lang.String friendsFromYaru = "Друзья из Я.ру";
	/**
	 * backToPrefix and backInPrefix are two forms of the same phrase, and both end with a space.
	 * The caller picks one and appends a destination name.
	 */
	public static java.lang.String backToPrefix = "Назад во ";
	public static java.lang.String backInPrefix = "Назад в ";
	public static java.lang.String internalServiceError = "Внутренняя ошибка сервиса.";
	public static java.lang.String folderForbidden = "Доступ к папке запрещён";
	public static java.lang.String phoneFsDenied = "Нет доступа к файловой системе телефона";
	public static java.lang.String spam = "Спам";
	/**
	 * sessionPrefix, totalLabel, sentLabel and receivedLabel end with a colon and no space, like
	 * yourVersion.
	 */
	public static java.lang.String sessionPrefix = "За сеанс:";
	public static java.lang.String totalLabel = "Всего:";
	public static java.lang.String sentLabel = "Отправлено:";
	public static java.lang.String receivedLabel = "Получено:";
	public static java.lang.String reset = "Сброс";
	public static java.lang.String mark = "Пометить";
	/**
	 * markRead, markUnread, markSpam and markNotSpam start in lower case and read as continuations
	 * of the mark label above, not as standalone phrases. markAsSpam and markAsNotSpam are the
	 * complete forms.
	 */
	public static java.lang.String markRead = "как прочитанное";
	public static java.lang.String markUnread = "как непрочитанное";
	public static java.lang.String markSpam = "как спам";
	public static java.lang.String markNotSpam = "как не спам";
	public static java.lang.String moveToFolder = "Переместить в папку";
	public static java.lang.String loadMore = "Загрузить еще";
	/**
	 * A lower-case word form written to follow a number in running text.
	 */
	public static java.lang.String mailsGenitive = "писем";
	public static java.lang.String unauthorized = "Неавторизован";
	public static java.lang.String coordinatesSent = "Отправлены координаты пользователя";
	public static java.lang.String coordinatesSentShort = "Отправлены координаты";
	public static java.lang.String deliveryPriority = "Приоритет доставки";
	public static java.lang.String importantMobile = "важнее мобильный";
	public static java.lang.String importantComputer = "важнее компьютер";
	public static java.lang.String markAsSpam = "Пометить письмо как спам";
	public static java.lang.String markAsNotSpam = "Пометить письмо как не спам";
	public static java.lang.String setTime = "Установить время";
	public static java.lang.String website = "Сайт";
	
    /**
     * Stays null until the first call to getStatusText. After that it maps each status code key to
     * the display string, and nothing else in this class changes it. Declared as a raw Hashtable,
     * so values come back as Object and are cast on lookup.
     */
    private static Hashtable statusTexts;

    // Maps a presence status code to its display text; the table is built on first use.
    public static String getStatusText(String status)
    {
        // Only the first call builds the table, with seven entries, one for each status code;
        // every later call skips this block and reuses the same table.
        if (statusTexts == null) {
            statusTexts = new Hashtable();
            statusTexts.put("online", statusOnline);
            statusTexts.put("chat", statusChat);
            statusTexts.put("away", statusAway);
            statusTexts.put("xa", statusXa);
            statusTexts.put("invisible", statusInvisible);
            statusTexts.put("dnd", statusDnd);
            statusTexts.put("unavailable", statusUnavailable);
        }
        // Exact, case-sensitive lookup: "away" returns the statusAway text, while "Away" or an
        // unknown code such as "busy" returns null, and callers must handle that. A null argument
        // throws NullPointerException, because Hashtable does not accept null keys.
        return (String)statusTexts.get(status);
    }
}
