/*
 * Reads up to eight ad entries from application properties and keeps key codes, language and the
 * MIDlet in statics that AdCanvas reads, so it must be constructed before any ad screen runs. The
 * properties are looked up language-specific first, then generic. showAds runs an AdCanvas on its
 * own thread and polls every 5 ms until that thread dies. It then restores the caller's canvas and
 * destroys the MIDlet if a launch was requested. A table of localized strings supplies the texts.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

final class AdManager {

	/**
	 * Starts true; AdCanvas clears it on each loop pass, and pauseAd returns early while it is
	 * true.
	 */
	public static boolean paused = true;

	public AdCanvas adCanvas;
	public static mazingerz midlet;
	public static int keyBack;
	public static int keySelect;
	public static int keyFire;
	public static String language;
	private String[][] adEntries;
	/**
	 * Set by AdCanvas to its exit thread; AdCanvas.run compares the current thread against it.
	 */
	public Thread thread;
    /**
     * Records of five strings: a two-letter code, then strings 1–4.
     */
    protected static final String[] localizedStrings =
    { //<language code>(2 char's), "Get More Games", "Get it", "Back", <launch warning>, <language code>......
    	"en", "Get More Games", "Get it", "Back", "A browser will be launched and the current game will exit.__Exiting the current game may lose current game progress.",
    	"de", "Weitere Spiele erhalten", "Hol's dir", "Zurück", "Das aktuelle Spiel wird beendet und ein Browser wird geöffnet.__Durch das Beenden des aktuellen Spiels geht der aktuelle Spielstand verloren!",
    	"fr", "Plus de jeux", "Télécharger", "Retour", "Un navigateur sera lancé et la partie en cours abandonnée.__En quittant la partie en cours, la progression sera perdue.",
    	"it", "Scopri nuovi giochi", "Scarica", "Indietro", "Sarà lanciato un browser e dovrai lasciare la partita in corso.__Se lasci la partita in corso, perderai i progressi di gioco.",
    	"es", "Más juegos", "Descargar", "Volver", "Si se inicia un buscador, saldrás de la partida actual.__Es posible que al salir de la partida actual se pierda el progreso.",
    	
    };
    public ScreenRenderer listener;
    
    /**
     * Matches four language names case-insensitively and maps anything else to "en"; a null
     * argument throws from toLowerCase.
     */
    static String languageCode(String a)
    {
        if (a.toLowerCase().equals("Italiano".toLowerCase()))
        {return "it";}
        if (a.toLowerCase().equals("Espanol".toLowerCase()))
        {return "es";}
        if (a.toLowerCase().equals("Deutsch".toLowerCase()))
        {return "de";}
        if (a.toLowerCase().equals("Francais".toLowerCase()))
        {return "fr";}
        return "en";
    }
	public AdManager(mazingerz midlet, int keyBack, int keySelect, int keyFire, int backColor, int titleColor, int listColor, int accentColor, String language, ScreenRenderer listener)
	{
		this.listener = listener;
		
		AdManager.keyBack = keyBack;
		AdManager.keySelect = keySelect;
		AdManager.keyFire = keyFire;
        AdManager.language = languageCode(language);
		

		AdManager.midlet = midlet;
		this.adEntries = this.loadAdEntries();
	}

	public final boolean hasAds()
	{
		return (this.adEntries.length > 0);
	}

	/**
	 * Scans every fifth element for the code; an unknown code keeps base 0, which is English. For
	 * example, "fr" has base 10, so stringID 2 gives index 12, "Télécharger".
	 */
	public static String lookupString(String languageCode, int stringID)
    {
        //Search for language choice above in the array and store in localizedStrings_Base
        int localizedStrings_Base = 0;
        for (int i = 0; i < localizedStrings.length; i += 5)
            if (AdManager.localizedStrings[i].equals(languageCode))
            {
                //language choice found and parsing iteration can continue.
                localizedStrings_Base = i;
                break;
            }
        //Return localized string
        return AdManager.localizedStrings[localizedStrings_Base + stringID];
    }
	public static String localizedString(int stringID)
    {
        return lookupString(AdManager.language, stringID);
    }
	/**
	 * Tries the prefixed key with the language inserted, then the prefixed key without it.
	 */
	private static String getAdProperty(String key)
	{
		String val = AdManager.midlet.getAppProperty("NAMCO-AD-" + language + "-" + key);

		if (val == null)
		{
			val = AdManager.midlet.getAppProperty("NAMCO-AD-" + key);

		}//if
		

		return val;
	}//getAdProperty

	/**
	 * Blocks the caller until the ad thread ends.
	 */
	public final void showAds(Canvas c)
	{
		this.adCanvas = new AdCanvas(this, this.adEntries, this.listener);
		Thread adCanvasThread = new Thread(this.adCanvas);
		adCanvasThread.start();

		while (adCanvasThread.isAlive())
			try { Thread.sleep(5); } catch (InterruptedException e) { }

		Display.getDisplay(midlet).setCurrent(c);


		if (this.adCanvas.launchRequested)
		{
			midlet.destroyApp(false);
            midlet.notifyDestroyed();
		}
	}
	/**
	 * Reads the Img, Desc and URL properties for slots 0–7 and stops at the first slot with
	 * neither image nor description. For example, if slots 0 and 1 are filled and 2 is empty, the
	 * count is 2. The entries are copied into an array of exactly that size.
	 */
	private String[][] loadAdEntries()
	{
		String[][] adNums = new String[8][3];
        int count= 0;
		for (count = 0; count < adNums.length; count++)
		{
			adNums[count][0] = AdManager.getAdProperty("Img" + count);
			adNums[count][1] = AdManager.getAdProperty("Desc" + count);
			adNums[count][2] = AdManager.getAdProperty("URL" + count);

			if (adNums[count][0] == null && adNums[count][1] == null)
			{
				break;
			}
		}

		String[][] adEntries = new String[count][3];
		for (int i = 0; i < count; i++)
		{
			adEntries[i][0] = adNums[i][0];
			adEntries[i][1] = adNums[i][1];
			adEntries[i][2] = adNums[i][2];
		}
		return adEntries;

	}

}//AdManager
