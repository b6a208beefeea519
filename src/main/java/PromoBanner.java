/**
 * Collects up to eight ad banners from application properties and supplies localized labels for
 * the ad screen. Each property is looked up in a language-qualified form first, then without the
 * language, using the code that toLanguageCode derives from a display name. The key codes,
 * language, banners and host midlet sit in static fields set by the constructor, so getString,
 * hasBanners and getProperty rely on a PromoBanner having been built. start then opens an
 * AdScreen, installs it as SceneRenderer.screenHook and runs it on the calling thread.
 */
final class PromoBanner {

    public static int backKey;
    public static int fireKey;
    public static int selectKey;
    public static String language;
    public static String[][] banners;
    public static Thread thread;
    public static mazingerz game;
    public static boolean loadPending = true;
    public AdScreen view;
    /**
     * Rows of five: language code, then four labels; getString indexes into them.
     */
    protected static final String[] strings = {
        "en", "Get More Games", "Get it", "Back", "A browser will be launched and the current game will exit.__Exiting the current game may lose current game progress.",
        "de", "Weitere Spiele erhalten", "Hol's dir", "Zurück", "Das aktuelle Spiel wird beendet und ein Browser wird geöffnet.__Durch das Beenden des aktuellen Spiels geht der aktuelle Spielstand verloren!",
        "fr", "Plus de jeux", "Télécharger", "Retour", "Un navigateur sera lancé et la partie en cours abandonnée.__En quittant la partie en cours, la progression sera perdue.",
        "it", "Scopri nuovi giochi", "Scarica", "Indietro", "Sar\u0155 lanciato un browser e dovrai lasciare la partita in corso.__Se lasci la partita in corso, perderai i progressi di gioco.",
        "es", "Más juegos", "Descargar", "Volver", "Si se inicia un buscador, saldrás de la partida actual.__Es posible que al salir de la partida actual se pierda el progreso."
    };

    public PromoBanner(mazingerz game2, int backKey2, int selectKey, int fireKey2, int minImages, int minDesc, int minUrls, int checkInterval, String language2, SceneRenderer displayCanvas) {
        backKey = backKey2;
        fireKey = fireKey2;
        PromoBanner.selectKey = selectKey;
        // Banners are read after the language is set, since getProperty builds its keys from it.
        language = toLanguageCode(language2);
        game = game2;
        banners = readBanners();
    }

    /**
     * Case-insensitive match on display names; anything else, including unknown languages, gives
     * "en".
     */
    static String toLanguageCode(String display) {
        if (display.toLowerCase().equals("Italiano".toLowerCase())) {
            return "it";
        }
        if (display.toLowerCase().equals("Espanol".toLowerCase())) {
            return "es";
        }
        if (display.toLowerCase().equals("Deutsch".toLowerCase())) {
            return "de";
        }
        if (display.toLowerCase().equals("Francais".toLowerCase())) {
            return "fr";
        }
        return "en";
    }

    public static boolean hasBanners() {
        return banners.length > 0;
    }

    /**
     * An unknown code falls back to the first row. Example: "fr" starts at 10, so column 2 returns
     * entry 12; column 0 returns the code itself.
     */
    public static String getString(String languageCode, int column) {
        int languageIndex = 0;
        for (int i = 0; i < strings.length; i += 5) {
            if (strings[i].equals(languageCode)) {
                languageIndex = i;
                break;
            }
        }
        return strings[languageIndex + column];
    }

    private static String getProperty(String propertyName) {
        String property = game.getAppProperty(new StringBuffer().append("NAMCO-AD-").append(language).append("-").append(propertyName).toString());
        if (property == null) {
            property = game.getAppProperty(new StringBuffer().append("NAMCO-AD-").append(propertyName).toString());
        }
        return property;
    }

    public final void start(GameScreen returnCanvas) {
        try {
            view = new AdScreen(returnCanvas);
            SceneRenderer.screenHook = view;
            view.run();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private String[][] readBanners() {
        String[][] foundBanners = new String[8][3];
        int count = 0;
        while (count < foundBanners.length) {
            foundBanners[count][0] = getProperty(new StringBuffer().append("Img").append(count).toString());
            foundBanners[count][1] = getProperty(new StringBuffer().append("Desc").append(count).toString());
            foundBanners[count][2] = getProperty(new StringBuffer().append("URL").append(count).toString());
            // A slot with neither image nor description ends the scan; a URL alone does not keep
            // it.
            if (foundBanners[count][0] == null && foundBanners[count][1] == null) {
                break;
            }
            count++;
        }

        // Copied into an exact-size array so banners.length is the count hasBanners tests.
        String[][] validBanners = new String[count][3];
        for (int i = 0; i < count; i++) {
            validBanners[i][0] = foundBanners[i][0];
            validBanners[i][1] = foundBanners[i][1];
            validBanners[i][2] = foundBanners[i][2];
        }
        return validBanners;
    }
}
