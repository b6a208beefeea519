import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Singleton holding settings, vibration, loading sequences, localized strings and the resource
 * table of /res.dat.
 */
public final class GameManager  {

	public static int volume;
	public static boolean paused;
	public static boolean vibrationOn;
	public static boolean vibrationPaused;
	private int vibrationTime;
	public static Player[] players;
	public static int selectedIndex=-1; 
	private ResourceLoader loader = null;
	private static GameManager instance;
	public static int maxStrings = 255;
	private static String[] strings;
	private static int stringSet;
	public static int[] resourceTable; // offset table of resources
	private static int resourceCount; // holds the count of resources in the
												// resources and in the resource
												// table
	private GameManager(int language) {
		initStrings(language);
	}

	/**
	 * Only the first call creates the instance; later calls ignore both arguments.
	 */
	public static GameManager getInstance(GameState gs,
			int language) {
		if (instance == null) {
			instance = new GameManager(language);
		}
		return instance;

	}

	public static void reset() {
		paused = false;
		selectedIndex=-1;
	}

	public final void update() throws Throwable { 
		if (GameState.stopped)
			return;
		// process user input

		handleInput();
	}

	private void handleInput() throws Throwable {
		if(GameState.loadProgress==100){
			return;
		}

		// vibration toggle
		if ((GameState.inputFlags & 0x800) != 0) 
		{
		
			if (vibrationOn)
			{
				stopVibration();		
			}
			else 
			{
				allowVibration();
				vibrate(5);
			}
			GameState.dirty = true;
		}
		// pause toggle
		if ((GameState.inputFlags & 0x400) != 0) 
		{
			paused = !paused;
			GameState.dirty = true;
			
			if (paused){
				GameState.soundPlayer.pause();
				return;
			}
			if (GameState.soundPlayer.isPaused())
			{
				if ((GameState.stateFlags & 1) == 0)
				{
					GameState.soundPlayer.resume();
					return;
				}
			}
			else
			{
				if (GameState.screenState == 0 && GameState.subState == 0)
				{
					GameState.soundPlayer.play(0, -1);
					return;
				}
				if ((GameState.stateFlags & 1) == 0)
					GameState.soundPlayer.resume();
			}
		}
	}

	// VIBRATION
	
	public final void enableVibration() {
		vibrationTime=0;
		vibrationOn=true;
		vibrationPaused=false;
	}
	public static void allowVibration() {
		vibrationOn=true;
	}

	public final void stopVibration() {
		vibrationOn = false;
		vibrationTime = 0;
		GameState.vibrator.vibrate(0);
	}

	public final void vibrate(int duration) {
		if (!vibrationOn)
			return;
		vibrationTime = duration;
		if (vibrationTime != 0){
			GameState.vibrator.vibrate(vibrationTime);
		} else {
			GameState.vibrator.vibrate(0);		
		}
	}
	

	
	public final void setVibrationPaused(boolean pause) {
		if (pause){
			
			GameState.vibrator.vibrate(0);		
		} else {
			
			if (vibrationTime!=0)
			GameState.vibrator.vibrate(vibrationTime );		
		}
		vibrationPaused = pause;
	}

	/**
	 * Called once per tick. A nonzero vibrationTime counts down and the vibration is renewed with
	 * the remaining count until it reaches 0.
	 */
	public final void tickVibration() {
		if (GameState.stopped){
			GameState.vibrator.vibrate(0);		
		return;
		}
if (!vibrationPaused && vibrationTime>0){
		vibrationTime--;
		if (  vibrationTime == 0) {
			GameState.vibrator.vibrate(0);
		} else {
			GameState.vibrator.vibrate(vibrationTime);		
		}
		} else {
			GameState.vibrator.vibrate(0);
		}
	}

	 /**
	  * Record 1 of "Config" holds 11 bytes: [0] paused, [1..4] volume big-endian, [5] vibration,
	  * [6..9] score big-endian, [10] save slot.
	  */
	 public final boolean loadSettings() throws Throwable {
	 
         RecordStore db=  RecordStore.openRecordStore("Config",true);
         boolean loaded=false;
         try {
        	 byte[] bytes= db.getRecord(1);
        	 db.closeRecordStore();
        	 paused= (bytes[0]==0)?false:true;
       	  volume=(int) ((bytes[1] & 0xFF)<<24 | (bytes[2] & 0xFF)<<16  | (bytes[3] & 0xFF)<<8 | (bytes[4] & 0xFF));
       	  // The stored volume is scaled by 20 for the player, so a stored 5 becomes 100.
       	  GameState.soundPlayer.setVolume(volume*20);
       	  vibrationOn=(bytes[5]==0)?false:true ;
       	  GameState.score=(int)((bytes[6] & 0xFF)<<24 | (bytes[7] & 0xFF)<<16  | (bytes[8] & 0xFF)<<8 | (bytes[9] & 0xFF));
       	  GameState.saveSlot=bytes[10];
       	
          loaded = true;
        } catch (Throwable t) 
        {
         // On any failure, such as a missing record, the save slot becomes -1 and the current
         // values are written back as defaults.
         GameState.saveSlot=-1;
       	  db.closeRecordStore();
          saveSettings();
        }      
        return loaded;
    }
       
       public static void saveSettings() throws Throwable {
    	   			 
    	    byte[] bytes = new byte[ 11];
    	    bytes[0]= (byte) ( paused ? 1 : 0) ;
    	    bytes[1] = (byte) (( volume >> 24 ) & 0xFF);
    	    bytes[2] = (byte) (( volume >> 16 ) & 0xFF);
    	    bytes[3] = (byte) (( volume >> 8 ) & 0xFF);
    	    bytes[4] = (byte) (( volume ) & 0xFF);
    	    bytes[5]= (byte) ( vibrationOn ? 1 : 0) ;
    	    bytes[6] = (byte) (( GameState.score >> 24 ) & 0xFF);
    	    bytes[7] = (byte) (( GameState.score >> 16 ) & 0xFF);
    	    bytes[8] = (byte) (( GameState.score >> 8 ) & 0xFF);
    	    bytes[9] = (byte) (( GameState.score ) & 0xFF);
    	    bytes[10]= (byte)  (GameState.saveSlot & 0xFF);
         RecordStore db=  RecordStore.openRecordStore("Config",true);
         try {
           // setRecord throws if record 1 does not exist yet; addRecord then creates it, and the
           // first record of a new store gets id 1.
           db.setRecord( 1, bytes, 0, bytes.length);
         } catch (Throwable t) {
           db.addRecord(bytes, 0, bytes.length);
         } finally {
           db.closeRecordStore();
         }
  
       }
       
    
	// LOADING

	// adds a sequence of resource ids to be loaded; at most 4 sequences
	// are kept
	public static void addSequence(short[] sequence) {
		// Only 4 sequence slots exist; further sequences are ignored.
		if (GameState.sequenceCount < 4) {
			// assign the sequence
			GameState.sequences[GameState.sequenceCount] = sequence;
			// update the total length
			GameState.totalLength += sequence.length;
			GameState.sequenceCount++;
		}
	}

	public static void addSequences(short[][] sequences) {
		for (int i = 0; i < sequences.length; i++) {
			if (GameState.sequenceCount >= 4)
				return;
			// assign the sub sequence
			GameState.sequences[GameState.sequenceCount] = (short[]) sequences[i];
			// update the total length
			GameState.totalLength += sequences[i].length;
			GameState.sequenceCount++;
		}
	}

	public static void clearSequences() {
		// removes the pointers to the sequences of resources
		// and calls the garbage collection thread
		for (int i = 0; i < 4; i++) {
			GameState.sequences[i] = null;
		}
		GameState.refresh();
		GameState.sequenceCount = 0;
		GameState.totalLength = 0;
		GameState.readPosition = 0;
	}

	public static void clearImages() {
		GameState.images.clear();
	}

	
	public final boolean streamNext(){ 

	
		// get the current sequence and resource index from the readposition
		// if it is at the end of the sequence
		
		int idx = 0;
		int offset = 0;
		GameState.refresh();
		do {
			offset += GameState.sequences[idx].length;
			idx++;
		} while (idx == GameState.sequences.length);
		if (GameState.readPosition == 0) { 
			// this means the array is being read for the first time,
			// create input stream
			GameState.progressPercent = 0;
			loader = new ResourceLoader();
		} else {
			if (GameState.readPosition == offset) {
				// all indexes in the current sequence have been read, close
				// stream
				// and open new
				loader.close();
				loader = new ResourceLoader();
			}
		}
		// find the active sequence index from the readposition
		// by looping through the sequences and comparing to
		// the current read position
		idx = 0;
		offset = 0;
		int s;
		// Finds the sequence containing readPosition and the position inside it. For lengths 3 and
		// 5 with readPosition 4, s is 1, offset is 3, and entry 1 is loaded.
		for (s = 0; s < GameState.sequences.length; s++) {
			// add the length of the current sequence to idx
			idx += GameState.sequences[s].length;
			// add the length of the previous sequences to offset
			offset = 0;
			for (int j = 0; j < s; j++) {
				offset += GameState.sequences[j].length;
			}
			// if the read position is less than the result of now added
			// sequence, this is the active sequence
			if (GameState.readPosition < idx) {
				GameState.sequenceIndex = s;
				break;
			}
		}
		loader.loadEntry(GameState.sequences[s][GameState.readPosition
				- offset]);


		return true;
	}

	public final void updateProgress() {
		// update the progress variables of the analysis state
		if (loader != null){
			if (!GameState.sequencesDone) {
				// Percent uses integer division; for example, 7 of 20 read gives 35.
				GameState.progressPercent = (GameState.totalLength > 0) ? ((GameState.readPosition * 100) / GameState.totalLength) : 0;
			} else {
				loader = null;
				GameState.progressPercent = 100;
				GameState.sequenceIndex = GameState.sequenceCount;
			}
		} else {
			GameState.progressPercent = 100;
			GameState.sequenceIndex = GameState.sequenceCount;
		}	
	}

	/*
	 * This method is used for loading a number of unicode global text messages
	 * from the resources file. First the String array is prepared to allocate
	 * enough room for all the strings that will be loaded from the resource
	 * file.
	 */
	public final void initStrings(int language) {
		strings = new String[maxStrings];
		stringSet = language;
		loadStrings();
	} // end method initStrings

	private static void loadStrings() {
		try {

			
			// Languages 0 to 4 use string resources 157 to 161; any other value falls back to 157.
			int offset = (stringSet >= 0 && stringSet < 5)?157+stringSet:157;
			DataInputStream dataInputStream = new DataInputStream(
					openResource(offset));
			boolean endOfFile = false;
			int counter = 0;
			// Reads UTF strings until end of file or 255 entries; slots not read stay null.
			while (counter < maxStrings) // read all strings until end of file
			{
				try {

					strings[counter++] = dataInputStream.readUTF();

				} catch (EOFException e) {
					endOfFile = true;
				}

				if (endOfFile)
					break;
			}
			dataInputStream.close();
		} catch (Exception e) {
		}
	} // end loadStrings

	public static String getString(int id) {
		// In-range ids that were never loaded return null, not "NOT FOUND".
		if (id >= 0 && id < maxStrings) {
			return strings[id];
		}
		return "NOT FOUND";
	}

	public static InputStream openResource(int index) throws IOException {
		// create input stream
		if (resourceTable == null)
			GameManager.loadResourceTable();
		InputStream stream = null;

		stream = Runtime.getRuntime().getClass().getResourceAsStream(
				"/res.dat");
		// Each table entry is 3 ints, and (index << 1) + index equals index * 3, so element +1 is
		// the offset and +2 is the size.
		new DataInputStream(stream).skipBytes(resourceTable[(index << 1) + index + 1]);

		return stream;
	}
	
	public static void loadResourceTable() throws IOException {
		DataInputStream input= new DataInputStream( Runtime.getRuntime().getClass().getResourceAsStream(
				"/res.dat"));
		
		// The file starts with the entry count, followed by count * 3 ints.
		resourceCount =input.readInt();

		resourceTable = new int[resourceCount*3];

		for (int i = 0; i < resourceCount*3; i++)
			resourceTable[i] =input.readInt();
		input.close();
		GameState.refresh();
	}


	// get resource size
	public static int getResourceSize(int index) {
		try {
			if (resourceTable == null)
				loadResourceTable();
		} catch (IOException ioe) {}
		return resourceTable[index * 3 + 2];
	}

	// get resource offset
	public static long getResourceOffset(int index) {
		// load if packed by the RC
		if (index < 0)
			index += 256;
		return resourceTable[(index << 1) + index + 1];
	}

} // end class
