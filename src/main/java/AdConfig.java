/**
 * Loads up to eight promotional entries (image, description, URL) from application properties and
 * keeps them in static fields, along with the chosen language and a five-language string table.
 * The constructor has to run before any static method, because it sets the language, the MIDlet
 * and the entries, and each new instance overwrites them. start() then puts an AdScreen over a
 * canvas as ScreenRenderer.overlay and runs one update.
 */
final class AdConfig
{
  public AdScreen adScreen;
  public static int screenWidth;
  public static int screenHeight;
  public static int gameType;
  public static String language;
  public static String[][] adItems;
  public static Thread worker = null;
  public static mazingerz midlet = null;
  public static boolean needsReload = true;
  protected static final String[] translations = { "en", 
    "Get More Games", 
    "Get it", 
    "Back", 
    "A browser will be launched and the current game will exit.__Exiting the current game may lose current game progress.", 
    "de", 
    "Weitere Spiele erhalten", 
    "Hol's dir", 
    "Zurück", 
    "Das aktuelle Spiel wird beendet und ein Browser wird geöffnet.__Durch das Beenden des aktuellen Spiels geht der aktuelle Spielstand verloren!", 
    "fr", 
    "Plus de jeux", 
    "Télécharger", 
    "Retour", 
    "Un navigateur sera lancé et la partie en cours abandonnée.__En quittant la partie en cours, la progression sera perdue.", 
    "it", 
    "Scopri nuovi giochi", 
    "Scarica", 
    "Indietro", 
    "Sarŕ lanciato un browser e dovrai lasciare la partita in corso.__Se lasci la partita in corso, perderai i progressi di gioco.", 
    "es", 
    "Más juegos", 
    "Descargar", 
    "Volver", 
    "Si se inicia un buscador, saldrás de la partida actual.__Es posible que al salir de la partida actual se pierda el progreso." };

  public AdConfig(mazingerz midlet, int screenWidth, int screenHeight, int gameType, int totalGames, int freeGames, int style1, int style2, String languageName, ScreenRenderer renderer)
  {
    AdConfig.screenWidth = screenWidth;
    AdConfig.screenHeight = screenHeight;
    AdConfig.gameType = gameType;
    // Must come before loadAdItems(), because getProperty() builds its keys from language and
    // reads them through midlet.
    language = toLanguageCode(languageName);

    AdConfig.midlet = midlet;

    adItems = loadAdItems();
  }

  static String toLanguageCode(String name)
  {
    // Case is ignored, so "DEUTSCH" gives "de"; every other name gives "en", and a null name
    // throws.
    if (name.toLowerCase().equals("Italiano".toLowerCase())) {
      return "it";
    }
    if (name.toLowerCase().equals("Espanol".toLowerCase())) {
      return "es";
    }
    if (name.toLowerCase().equals("Deutsch".toLowerCase())) {
      return "de";
    }
    if (name.toLowerCase().equals("Francais".toLowerCase())) {
      return "fr";
    }
    return "en";
  }

  public static boolean hasAds() {
    if (adItems.length > 0) {
      return true;
    }
    return false;
  }

  public static String lookupString(String key, int offset)
  {
    int index = 0;
    // The table is in blocks of five, a language code followed by four strings, so stepping by 5
    // visits only codes. An unknown key keeps index 0, which is English. For "fr" and offset 2 the
    // result is translations[12], "Télécharger".
    for (int i = 0; i < translations.length; i += 5) {
      if (translations[i].equals(key)) {
        index = i;
        break;
      }
    }
    return translations[(index + offset)];
  }

  
  public static String getString(int offset)
  {
    return lookupString(language, offset);
  }

  private static String getProperty(String name) {
    String value = null;
    if ((value = midlet
      .getAppProperty("NAMCO-AD-" + language + "-" + name)) == null) {
      value = midlet.getAppProperty("NAMCO-AD-" + name);
    }
    return value;
  }
  
  public final void start(GameState canvas)
  {
    try
    {      
      adScreen = new AdScreen(canvas);
      ScreenRenderer.overlay = adScreen;
      adScreen.run();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private String[][] loadAdItems()
  {
    // The first slot with neither image nor description ends the scan, even if that slot has a
    // URL. With Img0, Desc0 and Img1 set and slot 2 empty, count stops at 2 and two rows are
    // copied.
    String[][] items = new String[8][3];
    int count = 0;
    for (count = 0; count < items.length; count++)
    {
      items[count][0] = getProperty("Img" + count);
      items[count][1] = getProperty("Desc" + count);
      items[count][2] = getProperty("URL" + count);
      if ((items[count][0] == null) && (items[count][1] == null)) {
        break;
      }
    }
    String[][] result = new String[count][3];
	for (int i = 0; i < count; i++) {
		result[i][0] = items[i][0];
		result[i][1] = items[i][1];
		result[i][2] = items[i][2];
	}
    return result;
  }
}
