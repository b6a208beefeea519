/*
 * Holds the game's settings and loading state, mostly in static fields, behind a single lazily
 * built instance. update turns two key flags into vibration and pause toggles, and the pause
 * toggle pauses or resumes GameState.sound. loadSettings and saveSettings keep the settings in an
 * 11-byte record in the "Config" record store. The segment queue, writeNextChunk and
 * updateProgress feed queued entries to a ResourceLoader one at a time and report progress, and
 * the string methods read a strings file found through offsets in /list.res.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public final class GameConfig {

	private static GameConfig instance;

	private GameConfig(int i){
		loadStrings(i);
	}
	
	/**
	 * Only the first call builds the instance and loads strings; later calls return it whatever
	 * their arguments.
	 */
	public static GameConfig getInstance(GameState dump, int i) { 
		if (instance == null) 
			instance = new GameConfig(i);
		return instance;
	}

	//--
	public static int level;
		
	public static boolean paused;
	
	public static int  lastIndex = -1, lastEvent = -1;

	private ResourceLoader decoder = null;

	private int vibrateTimeLeft;
	public static boolean vibrateOn;
	public static boolean vibrateMuted;

	public static void resetState() {
		paused = false;
		lastIndex = -1;
		lastEvent = -1;
	}
	
	public void update() throws Throwable {
			if (GameState.suspended)
			return;
		processInput(); 
	}
	
	private void processInput() throws Throwable {
		if (GameState.state == 100) return;

		// Key bit 0x800 toggles vibration: when on, startVibration switches it off and stops the
		// motor; when off, it is enabled and vibrate(5) confirms it.
		if ((GameState.keyFlags & 0x800) != 0) {
			if (vibrateOn)
				startVibration();
			else {
				enableVibration();
				vibrate(5);
			}
			GameState.redraw = true;
		}
		
		if ((GameState.keyFlags & 0x400) != 0) {
			paused = !paused;
			GameState.redraw = true;
			
			// On unpause, a paused sound resumes unless GameState.flags bit 0x01 is set; if
			// nothing was paused, menu state 0/0 starts sound 0 looping indefinitely (-1 loops),
			// and other states resume under the same flag rule.
			if (paused) {
				GameState.sound.pause();
			} else {
				if (GameState.sound.paused) {
					if ((GameState.flags & 0x01) == 0x00) GameState.sound.resume();
				} else {
					if (GameState.menuState == 0 && GameState.menuSubState == 0) 
						GameState.sound.playSound(0, -1);
					else if ((GameState.flags & 0x01) == 0x00) GameState.sound.resume();
				}
			}
		}
	}
	
  public void resetVibration() {
	  vibrateTimeLeft = 0;
		vibrateOn = true;
		vibrateMuted = false;
	}
	
	public static void enableVibration() {
		vibrateOn = true;
	}
	
	public void startVibration() {
		vibrateOn = false;
		vibrateTimeLeft = 0;
		GameState.display.vibrate(0);
	}
	
	/**
	 * Sets the countdown and starts the motor; tickVibration decrements it once per call. Does
	 * nothing while vibration is off.
	 */
	public void vibrate(int msecs) {
		if (vibrateOn) {
			vibrateTimeLeft = msecs;
			if (msecs != 0) GameState.display.vibrate(5);
			else GameState.display.vibrate(0);
		}
	}
	
	public void setVibrationMuted(boolean muted) {
		if (muted) GameState.display.vibrate(0);
		else if (vibrateTimeLeft != 0) GameState.display.vibrate(vibrateTimeLeft);
		vibrateMuted = muted;
	}
	
	/**
	 * Renews the vibration with the remaining count on each call until it reaches 0; while
	 * suspended or muted the motor is stopped and the count is kept for setVibrationMuted.
	 */
	public void tickVibration()	{		
		if (GameState.suspended) {
				GameState.display.vibrate(0);
				return;
		}
		if (!vibrateMuted && vibrateTimeLeft > 0) {
			vibrateTimeLeft--;
			if (vibrateTimeLeft==0) GameState.display.vibrate(0);
			else GameState.display.vibrate(vibrateTimeLeft);
		}
		else GameState.display.vibrate(0);
	}
	
	/**
	 * Record 1 layout: byte 0 paused, bytes 1-4 level as a big-endian int, byte 5 vibrateOn, bytes
	 * 6-9 bestScore big-endian, byte 10 savedLevel. Any failure, such as a missing or short
	 * record, returns false, sets savedLevel to -1 and writes the current values back.
	 */
	public boolean loadSettings() throws Throwable {
		boolean f = true;
		RecordStore reader = RecordStore.openRecordStore("Config", true);
		try {
			byte input[] =  reader.getRecord(1);
			
			reader.closeRecordStore();
			paused = (input[0] == 0) ? false : true;
			
			level = ((input[1] & 0xFF) << 24 | (input[2] & 0xFF) << 16 | (input[3] & 0xFF) << 8 | (input[4] & 0xFF));
			
			// Level times 20, so level 3 gives volume 60.
			GameState.sound.setVolume(level*(100 / 5));
			vibrateOn = (input[5] == 0) ? false : true;
			GameState.bestScore = ((input[6] & 0xFF) << 24 | (input[7] & 0xFF) << 16 | (input[8] & 0xFF) << 8 | (input[9] & 0xFF));
			
			// Read as a signed byte, so the 0xFF written for -1 comes back as -1.
			GameState.savedLevel = (input[10]);
			
		} catch(Throwable th) {
			f = false;
			GameState.savedLevel = -1;
			reader.closeRecordStore();
			saveSettings();
		}
		return f;
	}
	
	public static void saveSettings() throws Throwable {
		
		byte data[] =  new byte[11];
		
		data[0] = (byte) ((paused) ? 1 : 0);
			
		data[1] = (byte) ((level >> 24) & 0xFF);
		data[2] = (byte) ((level >> 16) & 0xFF);
		data[3] = (byte) ((level >> 8) & 0xFF);
		data[4] = (byte) (level & 0xFF);
		
		data[5] = (byte) ((vibrateOn)  ? 1 : 0);
		
		data[6] = (byte) ((GameState.bestScore >> 24) & 0xFF);
		data[7] = (byte) ((GameState.bestScore >> 16) & 0xFF);
		data[8] = (byte) ((GameState.bestScore >> 8) & 0xFF);
		data[9] = (byte) (GameState.bestScore & 0xFF);

		data[10] = (byte) (GameState.savedLevel & 0xFF);
		
		RecordStore writer = RecordStore.openRecordStore("Config", true);
		try {
			// setRecord throws while record 1 does not exist, so the record is added instead; in a
			// new store the first added record gets ID 1.
			writer.setRecord(1, data, 0, data.length);
		} catch (Throwable th) {
			writer.addRecord(data, 0, data.length);
		} finally {
			writer.closeRecordStore();
		}
	}
	
	//-- queued segments
	
	public static void queueSegment(short[] ray) {
		// At most four segments are kept; further ones are dropped silently.
		if (GameState.segmentCount < 4) {
			GameState.segments[GameState.segmentCount] = ray;
			GameState.totalLength += ray.length; 
			GameState.segmentCount++;
		}
	}
	public static void queueSegments(short[][] rays) {
		for (int i = 0; i < rays.length; i++) {
			if (GameState.segmentCount >= 4) return;
			GameState.segments[GameState.segmentCount] = rays[i];
			GameState.totalLength += rays[i].length; 
			GameState.segmentCount++;
		}
	}

	public static void clearQueue() {
		for (int i = 0; i < 4; i++)
				GameState.segments[i] = null;
		GameState.cleanup();
		
		GameState.segmentCount = 0;
		GameState.totalLength = 0;
		GameState.position = 0;
	}	
	
	public static void clearCache() {GameState.cache.clear();}
	
	/**
	 * Loads the entry at GameState.position, which must be below totalLength, with at least one
	 * segment queued. Position 0 starts a new loader and a position on a segment boundary reopens
	 * it. Position itself is not advanced here.
	 */
	public boolean writeNextChunk() {
		
			int arraysTotal = 0; 
			int i = 0;
			GameState.cleanup();
			// Sums the segments up to the one that holds position, so the stream is reopened
			// where a segment ends: each segment's entries ascend on their own.
			do {
				arraysTotal += GameState.segments[i].length;
				i++;
			} while (i < GameState.segmentCount && arraysTotal < GameState.position);
		
		if (GameState.position == 0) {
			
			GameState.progress = 0;
			decoder = new ResourceLoader();
			
		} else if (GameState.position == arraysTotal) {
					
			ResourceLoader.close();
			decoder = new ResourceLoader();

		}

		int arraysLeft = 0, count = 0; int index = 0; 
		
		// find the segment holding the current position
		for (; index < GameState.segments.length; index++) {
			// arraysLeft counts entries in earlier segments. With segments of 3 and 5 entries and
			// position 4, the first ends at 3 and the second at 8, so index is 1, currentSegment 2
			// and the entry is segments[1][1].
			count += GameState.segments[index].length;
			arraysLeft = 0;
			for (int j = 0; j < index; j++) arraysLeft += GameState.segments[j].length;
			if (GameState.position < count) {
				GameState.currentSegment = index + 1;
				break;
			}
		}
		
		decoder.loadEntry(GameState.segments[index][GameState.position - arraysLeft]);
	
	return true;
	}
	
	public void updateProgress() {
		if (decoder == null) {
			GameState.progress = 100;	
			GameState.currentSegment = GameState.segmentCount;
		} else {
			if (!GameState.loadFinished) {
				// Percent of entries reached: position 4 of 8 gives 50. Once loadFinished is set
				// the loader is dropped and 100 reported.
				GameState.progress = GameState.totalLength > 0 ? 100 * GameState.position / GameState.totalLength : 0;
			} else {
				decoder = null;
				GameState.progress = 100;
				GameState.currentSegment = GameState.segmentCount;
			}
		}
	}

	public static int stringCount = 257;
	private static String[] strings;
	private static int stringSet;
	public static int offsets[];
	
	
	public void loadStrings(int initValue) {
		strings = new String[stringCount];
		stringSet = initValue;
		readStringTable();
	}

	/**
	 * Entry 157 plus stringSet (0 to 4) in /list.res names the strings file; any other set uses
	 * 157. UTF strings are read until stringCount or end of file, and errors are only logged.
	 */
	private static void readStringTable() {
		try	{
			int listiCount;
			if(stringSet >= 0 && stringSet < 5)
				listiCount = 157 + stringSet;
			else listiCount = 157;

			if (offsets == null) readOffsets();

	        DataInputStream listi = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/list.res"));
	        listi.skipBytes((int) getOffset(listiCount));
	        String fileName = listi.readUTF();
	        listi.close();

			DataInputStream dis = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/"+fileName));
			int c = 0;
			boolean h = false;
			while (c < stringCount) {
					try { strings[c++] = dis.readUTF(); }
						catch (EOFException eof) { h = true; }
					if (h) break; // end of the strings file reached
			}
			dis.close();
		}
		catch(Exception e){
			System.out.println("load strings exception");
		}

	}
	

	/**
	 * Out-of-range numbers give "NOT FOUND"; in-range entries the file did not reach give null.
	 */
	public static String getString(int num) {
		return ((num >= 0) && (num < stringCount)) ?(strings[num]) : "NOT FOUND";
	}
	
		/**
		 * /list.res starts with an int count and that many int offsets; each offset is skipped
		 * from the start of the file to reach a UTF file name.
		 */
		public static void readOffsets() throws IOException {
	        DataInputStream listi = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/list.res"));
	        offsets = new int[listi.readInt()];
	        for (int r = 0; r < offsets.length; r++)
	        	offsets[r] = listi.readInt();
	        listi.close();
	        GameState.cleanup();
		}
		
		// negative indices come from byte values and wrap to 128..255
		public static long getOffset(int offset) {
			return offsets[(offset < 0) ? 256 + offset : offset];
		}
	}
