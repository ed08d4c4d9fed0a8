/*
 * Supplies the localized words used by the download and subscription screens, all chosen by one
 * language code fixed when the object is built. from() finds a host word object and a language
 * setting by reflection, and falls back to null and "en" on any failure. get() reads a named
 * string from that word object. Subscription and download labels come from built-in tables
 * searched by case-insensitive language code, with English defaults when nothing matches.
 * applyDirection uses the same code to set a view's left-to-right or right-to-left layout.
 */
package com.lantenex.player.eagle;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

final class EagleWords {
    /**
     * Column positions for downloadWord. Each constant is read from the table at index + 1 because
     * column 0 holds the language code; for example PAUSED (5) with "de" reads column 6,
     * "Pausiert".
     */
    static final int DOWNLOADS = 0;
    static final int DOWNLOAD = 1;
    static final int EMPTY = 2;
    static final int DOWNLOADING = 3;
    static final int COMPLETED = 4;
    static final int PAUSED = 5;
    static final int FAILED = 6;
    static final int QUEUED = 7;
    static final int PLAY = 8;
    static final int DELETE = 9;
    static final int CANCEL = 10;
    static final int RETRY = 11;
    static final int STARTED = 12;
    static final int ALREADY_EXISTS = 13;
    static final int UNSUPPORTED_FORMAT = 14;
    static final int MISSING_FILE = 15;
    static final int BACK = 16;
    static final int MOVIE = 17;
    static final int EPISODE = 18;

    /**
     * Object returned by the reflective lookup in from(), or null when that lookup failed; get()
     * calls no-argument methods on it by name.
     */
    private final Object words;
    /**
     * Compared case-insensitively with the first column of every table; never null after
     * construction.
     */
    private final String languageCode;

    private EagleWords(Object words, String languageCode) {
        this.words = words;
        // A null code becomes "en", so every table lookup always has a code to compare against.
        this.languageCode = languageCode == null ? "en" : languageCode;
    }

    /**
     * The two reflective lookups are independent, so a failure in one still keeps the result of
     * the other.
     */
    static EagleWords from(Context context) {
        Object words = null;
        String language = "en";
        // The host app's word table and settings are resolved reflectively; failures keep the defaults.
        try {
            // Calls the static method j on P3.a with the context; any exception, such as a missing
            // class or method, leaves words null, so get() then always returns its fallbacks.
            words = Class.forName("P3.a").getMethod("j", Context.class).invoke(null, context);
        } catch (Exception ignored) {
        }
        try {
            // Builds a P3.s instance from the context and takes the result of n() as the language
            // code only when it is a non-blank String, trimmed; any other result or exception
            // keeps "en".
            Class<?> settingsClass = Class.forName("P3.s");
            Object settings = settingsClass.getConstructor(Context.class).newInstance(context);
            Object value = settingsClass.getMethod("n").invoke(settings);
            if (value instanceof String && !((String) value).trim().isEmpty()) {
                language = ((String) value).trim();
            }
        } catch (Exception ignored) {
        }
        return new EagleWords(words, language);
    }

    /**
     * Invokes the public no-argument method with the given name on words and returns its trimmed
     * text. A null words, a missing method, a non-String or blank result, or any thrown exception
     * all return fallback unchanged.
     */
    String get(String method, String fallback) {
        if (words != null) {
            try {
                Object value = words.getClass().getMethod(method).invoke(words);
                if (value instanceof String && !((String) value).trim().isEmpty()) {
                    return ((String) value).trim();
                }
            } catch (Exception ignored) {
            }
        }
        return fallback;
    }

    String subscriptionTitle() {
        return custom(0, "Subscription Information");
    }

    /**
     * Uses its own one-column table rather than custom(), so the button label is looked up
     * separately from the subscription title; a code with no exact row, such as "en-US", gets
     * "Account".
     */
    String subscriptionButtonTitle() {
        String[][] labels = new String[][]{
                {"en","Account"},{"br","Conta"},{"ar","الحساب"},{"fr","Compte"},{"es","Cuenta"},
                {"pt","Conta"},{"tr","Hesap"},{"gr","Λογαριασμός"},{"sk","Účet"},{"da","Konto"},
                {"it","Account"},{"sr","Nalog"},{"hi","खाता"},{"de","Konto"},{"pl","Konto"},
                {"th","บัญชี"},{"sq","Llogaria"},{"sl","Račun"},{"bg","Профил"},{"ukr","Акаунт"},
                {"nl","Account"},{"hr","Račun"},{"ru","Аккаунт"}};
        for (String[] row : labels) {
            // The first row whose code matches, ignoring case, wins.
            if (row[0].equalsIgnoreCase(languageCode)) return row[1];
        }
        return "Account";
    }

    String subscriptionStatus() {
        return custom(1, "Subscription status");
    }

    String connections() {
        return custom(2, "Connections");
    }

    String activationCode() {
        return custom(3, "Activation code");
    }

    /**
     * Maps a raw status to a column of custom(): 4 for active, 5 for expired, 6 for suspended, and
     * -1 for unknown. The expired flag or "expired" wins over everything else, "suspended" and
     * "disabled" both give 6, and null, blank or "active" give 4. For example, ("disabled", false)
     * gives "Suspended" in English, (null, true) gives "Expired", and ("trial", false) returns
     * "trial" untranslated.
     */
    String status(String rawStatus, boolean expired) {
        final int index = expired || "expired".equalsIgnoreCase(rawStatus) ? 5
                : "suspended".equalsIgnoreCase(rawStatus) || "disabled".equalsIgnoreCase(rawStatus) ? 6
                : rawStatus == null || rawStatus.trim().isEmpty() || "active".equalsIgnoreCase(rawStatus) ? 4 : -1;
        // Unrecognized statuses are shown exactly as received, with their original case and
        // spacing; " active " with spaces also lands here because only blank strings are trimmed
        // before the test.
        if (index < 0) return rawStatus;
        // The fallback text is picked by the same index, so an unmatched language still gets the
        // matching English word.
        return custom(index, index == 4 ? "Active" : index == 5 ? "Expired" : "Suspended");
    }

    /**
     * Returns column index + 1 from the row whose code matches. Valid indexes are 0 to 6: title,
     * status label, connections, activation code, active, expired and suspended. An unknown code
     * returns fallback, which every caller passes as the English text of that column.
     */
    private String custom(int index, String fallback) {
        String[][] rows = new String[][]{
                {"en","Subscription Information","Subscription status","Connections","Activation code","Active","Expired","Suspended"},
                {"br","Informações da assinatura","Status da assinatura","Conexões","Código de ativação","Ativo","Expirado","Suspenso"},
                {"ar","معلومات الاشتراك","حالة الاشتراك","عدد الاتصالات","كود التفعيل","فعال","منتهي","موقوف"},
                {"fr","Informations sur l’abonnement","État de l’abonnement","Connexions","Code d’activation","Actif","Expiré","Suspendu"},
                {"es","Información de la suscripción","Estado de la suscripción","Conexiones","Código de activación","Activo","Vencido","Suspendido"},
                {"pt","Informações da subscrição","Estado da subscrição","Ligações","Código de ativação","Ativo","Expirado","Suspenso"},
                {"tr","Abonelik Bilgileri","Abonelik durumu","Bağlantılar","Aktivasyon kodu","Aktif","Süresi doldu","Askıya alındı"},
                {"gr","Πληροφορίες συνδρομής","Κατάσταση συνδρομής","Συνδέσεις","Κωδικός ενεργοποίησης","Ενεργή","Έληξε","Σε αναστολή"},
                {"sk","Informácie o predplatnom","Stav predplatného","Pripojenia","Aktivačný kód","Aktívne","Vypršalo","Pozastavené"},
                {"da","Abonnementsoplysninger","Abonnementsstatus","Forbindelser","Aktiveringskode","Aktiv","Udløbet","Suspenderet"},
                {"it","Informazioni sull’abbonamento","Stato dell’abbonamento","Connessioni","Codice di attivazione","Attivo","Scaduto","Sospeso"},
                {"sr","Informacije o pretplati","Status pretplate","Veze","Aktivacioni kod","Aktivna","Istekla","Suspendovana"},
                {"hi","सदस्यता जानकारी","सदस्यता की स्थिति","कनेक्शन","सक्रियण कोड","सक्रिय","समाप्त","निलंबित"},
                {"de","Abonnementinformationen","Abonnementstatus","Verbindungen","Aktivierungscode","Aktiv","Abgelaufen","Gesperrt"},
                {"pl","Informacje o subskrypcji","Status subskrypcji","Połączenia","Kod aktywacyjny","Aktywna","Wygasła","Zawieszona"},
                {"th","ข้อมูลการสมัครสมาชิก","สถานะการสมัครสมาชิก","การเชื่อมต่อ","รหัสเปิดใช้งาน","ใช้งานอยู่","หมดอายุ","ถูกระงับ"},
                {"sq","Informacionet e abonimit","Statusi i abonimit","Lidhjet","Kodi i aktivizimit","Aktiv","Ka skaduar","Pezulluar"},
                {"sl","Podatki o naročnini","Stanje naročnine","Povezave","Aktivacijska koda","Aktivna","Potekla","Začasno ustavljena"},
                {"bg","Информация за абонамента","Състояние на абонамента","Връзки","Код за активиране","Активен","Изтекъл","Спрян"},
                {"ukr","Інформація про підписку","Статус підписки","Підключення","Код активації","Активна","Термін минув","Призупинена"},
                {"nl","Abonnementsinformatie","Abonnementsstatus","Verbindingen","Activeringscode","Actief","Verlopen","Opgeschort"},
                {"hr","Informacije o pretplati","Status pretplate","Veze","Aktivacijski kod","Aktivna","Istekla","Obustavljena"},
                {"ru","Информация о подписке","Статус подписки","Подключения","Код активации","Активна","Истекла","Приостановлена"}};
        for (String[] row : rows) {
            // The table is rebuilt on every call, and the first case-insensitive code match is
            // used.
            if (row[0].equalsIgnoreCase(languageCode)) return row[index + 1];
        }
        return fallback;
    }

    /**
     * Returns the word for one of the constants above in the current language. index is expected
     * to be one of those constants, 0 to 18; the English row supplies the word when no row
     * matches.
     */
    String downloadWord(int index) {
        String[][] rows = new String[][]{
                {"en","Downloads","Download","No downloads yet","Downloading","Completed","Paused","Failed","Queued","Play","Delete","Cancel","Retry","Download started","This item is already in downloads","This stream format cannot be downloaded","The downloaded file is missing","Back","Movie","Episode"},
                {"br","Downloads","Baixar","Nenhum download ainda","Baixando","Concluído","Pausado","Falhou","Na fila","Reproduzir","Excluir","Cancelar","Tentar novamente","Download iniciado","Este item já está nos downloads","Este formato não pode ser baixado","O arquivo baixado não foi encontrado","Voltar","Filme","Episódio"},
                {"ar","التنزيلات","تنزيل","لا توجد تنزيلات حتى الآن","جارٍ التنزيل","مكتمل","متوقف مؤقتًا","فشل","في الانتظار","تشغيل","حذف","إلغاء","إعادة المحاولة","بدأ التنزيل","هذا المحتوى موجود في التنزيلات","لا يمكن تنزيل صيغة البث هذه","ملف التنزيل غير موجود","رجوع","فيلم","حلقة"},
                {"fr","Téléchargements","Télécharger","Aucun téléchargement","Téléchargement","Terminé","En pause","Échec","En attente","Lire","Supprimer","Annuler","Réessayer","Téléchargement démarré","Cet élément est déjà téléchargé","Ce format ne peut pas être téléchargé","Le fichier téléchargé est introuvable","Retour","Film","Épisode"},
                {"es","Descargas","Descargar","Aún no hay descargas","Descargando","Completado","Pausado","Error","En cola","Reproducir","Eliminar","Cancelar","Reintentar","Descarga iniciada","Este elemento ya está en descargas","Este formato no se puede descargar","No se encuentra el archivo descargado","Volver","Película","Episodio"},
                {"pt","Transferências","Transferir","Ainda não há transferências","A transferir","Concluído","Pausado","Falhou","Na fila","Reproduzir","Eliminar","Cancelar","Tentar novamente","Transferência iniciada","Este item já está nas transferências","Este formato não pode ser transferido","O ficheiro transferido não foi encontrado","Voltar","Filme","Episódio"},
                {"tr","İndirilenler","İndir","Henüz indirme yok","İndiriliyor","Tamamlandı","Duraklatıldı","Başarısız","Sırada","Oynat","Sil","İptal","Yeniden dene","İndirme başladı","Bu içerik zaten indirilenlerde","Bu yayın biçimi indirilemez","İndirilen dosya bulunamadı","Geri","Film","Bölüm"},
                {"gr","Λήψεις","Λήψη","Δεν υπάρχουν λήψεις","Γίνεται λήψη","Ολοκληρώθηκε","Σε παύση","Απέτυχε","Σε αναμονή","Αναπαραγωγή","Διαγραφή","Ακύρωση","Δοκιμή ξανά","Η λήψη ξεκίνησε","Υπάρχει ήδη στις λήψεις","Δεν είναι δυνατή η λήψη αυτής της μορφής","Το αρχείο λείπει","Πίσω","Ταινία","Επεισόδιο"},
                {"sk","Stiahnuté","Stiahnuť","Zatiaľ žiadne stiahnutia","Sťahovanie","Dokončené","Pozastavené","Zlyhalo","Vo fronte","Prehrať","Odstrániť","Zrušiť","Skúsiť znova","Sťahovanie začalo","Položka už je v stiahnutých","Tento formát nemožno stiahnuť","Stiahnutý súbor chýba","Späť","Film","Epizóda"},
                {"da","Downloads","Download","Ingen downloads endnu","Downloader","Fuldført","Sat på pause","Mislykkedes","I kø","Afspil","Slet","Annuller","Prøv igen","Download startet","Findes allerede i downloads","Formatet kan ikke downloades","Den downloadede fil mangler","Tilbage","Film","Episode"},
                {"it","Download","Scarica","Nessun download","Download in corso","Completato","In pausa","Non riuscito","In coda","Riproduci","Elimina","Annulla","Riprova","Download avviato","Elemento già presente nei download","Questo formato non può essere scaricato","Il file scaricato non è disponibile","Indietro","Film","Episodio"},
                {"sr","Preuzimanja","Preuzmi","Još nema preuzimanja","Preuzimanje","Završeno","Pauzirano","Neuspešno","Na čekanju","Pusti","Obriši","Otkaži","Pokušaj ponovo","Preuzimanje je počelo","Već je u preuzimanjima","Ovaj format se ne može preuzeti","Preuzeta datoteka nedostaje","Nazad","Film","Epizoda"},
                {"hi","डाउनलोड","डाउनलोड करें","अभी कोई डाउनलोड नहीं","डाउनलोड हो रहा है","पूर्ण","रुका हुआ","विफल","कतार में","चलाएँ","हटाएँ","रद्द करें","फिर प्रयास करें","डाउनलोड शुरू हुआ","यह पहले से डाउनलोड में है","यह प्रारूप डाउनलोड नहीं हो सकता","डाउनलोड की गई फ़ाइल नहीं मिली","वापस","फ़िल्म","एपिसोड"},
                {"de","Downloads","Herunterladen","Noch keine Downloads","Wird heruntergeladen","Abgeschlossen","Pausiert","Fehlgeschlagen","In Warteschlange","Abspielen","Löschen","Abbrechen","Erneut versuchen","Download gestartet","Bereits in den Downloads","Dieses Format kann nicht geladen werden","Die Datei fehlt","Zurück","Film","Episode"},
                {"pl","Pobrane","Pobierz","Brak pobranych plików","Pobieranie","Ukończono","Wstrzymano","Niepowodzenie","W kolejce","Odtwórz","Usuń","Anuluj","Spróbuj ponownie","Rozpoczęto pobieranie","Element jest już pobierany","Nie można pobrać tego formatu","Brakuje pobranego pliku","Wstecz","Film","Odcinek"},
                {"th","ดาวน์โหลด","ดาวน์โหลด","ยังไม่มีรายการดาวน์โหลด","กำลังดาวน์โหลด","เสร็จสิ้น","หยุดชั่วคราว","ล้มเหลว","อยู่ในคิว","เล่น","ลบ","ยกเลิก","ลองใหม่","เริ่มดาวน์โหลดแล้ว","รายการนี้อยู่ในการดาวน์โหลดแล้ว","ไม่สามารถดาวน์โหลดรูปแบบนี้ได้","ไม่พบไฟล์ที่ดาวน์โหลด","กลับ","ภาพยนตร์","ตอน"},
                {"sq","Shkarkimet","Shkarko","Nuk ka shkarkime","Duke shkarkuar","Përfunduar","Në pauzë","Dështoi","Në radhë","Luaj","Fshi","Anulo","Provo përsëri","Shkarkimi filloi","Është tashmë te shkarkimet","Ky format nuk mund të shkarkohet","Skedari i shkarkuar mungon","Mbrapa","Film","Episod"},
                {"sl","Prenosi","Prenesi","Ni prenosov","Prenašanje","Končano","Začasno ustavljeno","Neuspešno","V čakalni vrsti","Predvajaj","Izbriši","Prekliči","Poskusi znova","Prenos se je začel","Vsebina je že med prenosi","Te oblike ni mogoče prenesti","Prenesena datoteka manjka","Nazaj","Film","Epizoda"},
                {"bg","Изтегляния","Изтегли","Все още няма изтегляния","Изтегляне","Завършено","На пауза","Неуспешно","На опашка","Пусни","Изтрий","Отказ","Опитай пак","Изтеглянето започна","Вече е в изтеглянията","Този формат не може да се изтегли","Изтегленият файл липсва","Назад","Филм","Епизод"},
                {"ukr","Завантаження","Завантажити","Завантажень ще немає","Завантаження","Завершено","Призупинено","Помилка","У черзі","Відтворити","Видалити","Скасувати","Повторити","Завантаження почалося","Уже є в завантаженнях","Цей формат не можна завантажити","Завантажений файл відсутній","Назад","Фільм","Серія"},
                {"nl","Downloads","Downloaden","Nog geen downloads","Downloaden","Voltooid","Gepauzeerd","Mislukt","In wachtrij","Afspelen","Verwijderen","Annuleren","Opnieuw","Download gestart","Dit item staat al in downloads","Dit formaat kan niet worden gedownload","Het gedownloade bestand ontbreekt","Terug","Film","Aflevering"},
                {"hr","Preuzimanja","Preuzmi","Još nema preuzimanja","Preuzimanje","Dovršeno","Pauzirano","Neuspješno","Na čekanju","Pokreni","Izbriši","Odustani","Pokušaj ponovno","Preuzimanje je počelo","Već je u preuzimanjima","Ovaj se format ne može preuzeti","Preuzeta datoteka nedostaje","Natrag","Film","Epizoda"},
                {"ru","Загрузки","Скачать","Загрузок пока нет","Загрузка","Завершено","Приостановлено","Ошибка","В очереди","Воспроизвести","Удалить","Отмена","Повторить","Загрузка началась","Уже есть в загрузках","Этот формат нельзя скачать","Загруженный файл отсутствует","Назад","Фильм","Эпизод"}
        };

        for (String[] row : rows) {
            // The bounds test applies only to the row whose code matches. When the test fails or
            // no code matches, the loop ends without returning.
            if (row[0].equalsIgnoreCase(languageCode) && index >= 0 && index + 1 < row.length) return row[index + 1];
        }
        // rows[0] is the English row, so an unknown code such as "en-US" still gets English words.
        return rows[0][index + 1];
    }

    /**
     * Sets the view's layout direction from the language code: a right-to-left language such as
     * "ar" gives right-to-left, and others give left-to-right. A null view is ignored.
     */
    void applyDirection(View view) {
        if (view == null) return;
        Locale locale;
        try {
            locale = new Locale(languageCode);
        } catch (Exception exception) {
            // If building the Locale throws, English is used, which gives left-to-right.
            locale = Locale.ENGLISH;
        }
        view.setLayoutDirection(TextUtils.getLayoutDirectionFromLocale(locale));
    }
}
