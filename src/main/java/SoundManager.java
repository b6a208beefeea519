/*
 * Plays game sounds through up to six MMAPI players, one per slot, each slot typed from
 * ConstantTables.soundFormats. loadSound reads a sound file named in /list.res into memory and,
 * for MIDI or WAV slots, builds a realized, prefetched player. playSound starts a slot unless
 * playback is paused, muted, already running or the slot has no type, and in those cases records
 * the request so resume can replay it. isPlaying treats a finite-loop sound as finished once its
 * duration has passed, and a sound's level is its own volume scaled by the master volume.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener {
 
 static final int PLAYER_MAX = 6;

 private boolean playing = false;

 // sound types
 private static final int MIDI = 2;
 private static final int WAV = 3;
 private static final int OTA = 6;
 private static final int NONE = 7;
 
 /**
  * Static, so all instances share these players; index n of each per-slot array belongs to the
  * same sound.
  */
 private static Player[]      players;
 private byte[]            soundTypes;
 private int[] volumes;
 private int[] durations;
 private int   playerCount;

 public static int    currentSound;

 private int loopCount;
 /**
  * Truncated to int; isPlaying subtracts a time truncated the same way, so the elapsed time stays
  * correct.
  */
 private int startTime = 0;
 private int masterVolume;

 private int loadedCount = 0;

 private boolean useMidiMime = false;

 /**
  * Last requested slot and loop count, replayed by resume.
  */
 private int lastSoundId = -100;
 private int lastLoops = -1;
 public boolean paused = false;
 
//------------------------------------------------------------------------------
 
public SoundManager() {
  
  int tempType = NONE;
  int i = 0;
  currentSound = -1;
  playerCount = 6;

  if (playerCount > PLAYER_MAX) playerCount = PLAYER_MAX;
  soundTypes = new byte[playerCount];
  durations = new int[playerCount];
  volumes = new int[playerCount];
  players = new Player[playerCount];

  for (i = 0; i < playerCount; i++) volumes[i] = 100;
  
  masterVolume = 60;
  
  i = 0;
  try {
   do {
    // Slot types follow ConstantTables.soundFormats by position. An unrecognised name repeats the previous
    // slot's type, and an exception stops filling, leaving later slots at 0, which matches no
    // type.
    if (ConstantTables.soundFormats[i].toLowerCase().equals("mid") || ConstantTables.soundFormats[i].toLowerCase().equals("mid2"))
     tempType = MIDI;
    else if (ConstantTables.soundFormats[i].toLowerCase().equals("wav")) 
     tempType = WAV;
    else if (ConstantTables.soundFormats[i].toLowerCase().equals("ota")) 
     tempType = OTA;
    
    volumes[i] = 100;  
    soundTypes[i] = (byte) tempType;
    i++;  
    
   } while (i != playerCount);
  } catch (Throwable g) {
  }
 } //constructor

//------------------------------------------------------------------------------

public final void release()
/* Zamyka wszystkie playery. */
{
 // Closes and drops every player, so slots need loadSound again before they can play.
 if (playing) {
	 stopCurrent();}

 if (players != null) {
  for (int i = 0; i < players.length; i++)
   if (players[i] != null) {
    try {
    	players[i].close();
    	players[i] = null;
     Log.debug("player " + i + " closed");
    } catch (Exception ex) {}
   }
 }

 loadedCount = 0;
 GameScreen.collectGarbage();
}

//------------------------------------------------------------------------------

public final void loadSound(int soundId)
{
 Log.debug("loading sound id = " + soundId);

 // Byte-valued IDs arrive negative and wrap to 128..255: (byte)151 is -105 and becomes 151.
 // Resource IDs 151..156 map to slots 0..5, and 157 and above load nothing.
 int index = soundId;
 if (soundId < 0) index = 256 + soundId;

 int resourceIndex = index - 151;
 if (index >= 157) return ;

 InputStream is = null;
 byte[] buf = null;
 
 try {
  InputStream listres = Runtime.getRuntime().getClass().getResourceAsStream("/list.res");
  DataInputStream listres2 = new DataInputStream(listres);
  listres2.skipBytes((int) ConfigStore.getOffset(index));
  String resFileName = listres2.readUTF();
  listres2.close();

  is = Runtime.getRuntime().getClass().getResourceAsStream("/" + resFileName);
  // available() is taken as the whole resource size, which is then read in full.
  final int size1 = is.available();
  Log.debug("rozmiar:  " + size1);
  Log.debug("buf = " + buf);
  buf = new byte[size1];
  Log.debug("buf = " + buf);
  Log.debug("buf.len = " + buf.length);
  new DataInputStream(is).readFully(buf, 0, size1);
  is.close();
  Log.debug("read");
} catch (Exception g) {}
             
 // If reading failed, buf is null and building the player throws, which sets err. OTA and untyped
 // slots build no player but still count as loaded.
 boolean err = false;
 switch (soundTypes[resourceIndex]) {
  case MIDI:
   try {
    Log.debug("loading midi");
    String mime = "audio/midi";
    if (useMidiMime) 
     mime = "audio/x-mid";
    
    players[resourceIndex] = Manager.createPlayer(new ByteArrayInputStream(buf),mime);
    durations[resourceIndex] = 10000;
    players[resourceIndex].realize();
    players[resourceIndex].prefetch();
    Log.debug("sound " + resourceIndex + "loaded");

   } catch (Exception e) {
    err = true;
   }
   break;
  case WAV:
   try {
    players[resourceIndex] = Manager.createPlayer(new ByteArrayInputStream(buf),"audio/x-wav");
    durations[resourceIndex] = 10000;
    players[resourceIndex].realize();
    players[resourceIndex].prefetch();
   } catch (Exception e) {
    err = true;
   }
   break;
  case OTA:
   
   break;
  default:
   break;
 }

 if(!err) {
   loadedCount++;
   GameScreen.collectGarbage();
 }
 GameScreen.collectGarbage();
} //loadSound

//------------------------------------------------------------------------------

public final void playSound(int soundId, int loops)
{
 // Scene state 43 drops the request unrecorded. soundId here is a slot number 0..5, not the
 // resource ID given to loadSound.
 if (GameScreen.sceneState == 43) return;
 
 Log.debug("trying to play id = " + soundId);

 if (soundId >= 0 && soundId < playerCount) {

  if (paused) {
   Log.debug("play - paused");
   lastLoops = loops;
   lastSoundId = soundId;
   return;
  }
  if (ConfigStore.muted || isPlaying() || soundTypes[soundId] == NONE) {
   Log.debug("play - muted");   
   Log.debug("1 "+ConfigStore.muted);
   Log.debug("2 "+isPlaying());
   Log.debug("3 "+(soundTypes[soundId] == NONE));
   lastLoops = loops;
   lastSoundId = soundId;   
   return;
  }

  boolean err = false;
  try {
   if (players[soundId] == null) err = true;
   if (!err)      
    switch (soundTypes[soundId]) {
     case MIDI:       
      if (soundTypes[soundId] != MIDI) break;
      players[soundId].setLoopCount(loops);      
      setVolume(masterVolume);
      players[soundId].start();
      playing = true;
      loopCount = loops;
      break;
     case WAV:
      // The loop count is set only when a different slot plays; replaying the same slot keeps its
      // earlier count.
      if (lastSoundId != soundId)
       players[soundId].setLoopCount(loops);
      players[soundId].prefetch();
      players[soundId].start();
      playing = true;
      loopCount = loops;
      break;
     case OTA:
      break;
     default:
      break;
    }
  } catch (Exception g) {
   err = true;
  }
  
  // The start time taken here drives the timeout in isPlaying.
  if (!err) {
   currentSound = soundId;
   lastSoundId = currentSound;
   lastLoops = loopCount;
   if (soundTypes[currentSound] != OTA) applyVolume(currentSound);
   startTime = (int) System.currentTimeMillis();
  }
 }
} //playSound
    
//------------------------------------------------------------------------------

private void stopCurrent() {
 Log.debug("stopping sound!");
 if (currentSound < 0) {
  Log.debug("m_cud < 0 return");
  return;
 }
 try {
  // MIDI players are stopped and rewound with setMediaTime(0); WAV players and types 4 and 5 are
  // only stopped.
  switch (soundTypes[currentSound]) {
   case MIDI:
    if (players[currentSound] != null) {
     players[currentSound].stop();
     try {
	players[currentSound].realize();
     } catch (Exception g) {
      System.out.println("Exception while stopping player");
      System.out.println("class = " + g.getClass());
      System.out.println("msg = " + g.getMessage());
     }
     players[currentSound].setMediaTime(0);
    }
    break;
   case OTA:
    break;
   case WAV:
   case 4:
   case 5:
    int cid = currentSound;
    if (players[cid] != null) {
     players[cid].stop();
    } 
    break;
  }
 } catch (Exception g) {}

 // 300 is Player.PREFETCHED, the state a stopped player returns to; only then is the sound marked
 // as no longer playing.
 if (players[currentSound].getState() == 300) {
    currentSound = -1;
  playing = false;
 }
}

//------------------------------------------------------------------------------

public final void resume() {
 Log.debug("resuming sound");
 paused = false;
 // After stopAndForget lastSoundId is -1, which playSound ignores.
 playSound(lastSoundId, lastLoops);
}

//------------------------------------------------------------------------------

public final void pause() {
 // paused is set first, so playSound calls during the pause are stored for resume instead of
 // starting.
 paused = true;
 stopCurrent();
}

//------------------------------------------------------------------------------

public final void stopAndForget() {/* Stops playback and forgets the last requested sound. */
 stopCurrent();
 lastLoops = -1;
 lastSoundId = -1;
 paused = false;
}

//------------------------------------------------------------------------------

public final void clearPause() {
 paused = false;
}

//------------------------------------------------------------------------------

public final boolean isPlaying() {
 // Only loop counts other than -1 and below 255 time out: a sound started 12000 ms ago with the
 // 10000 ms duration set by loadSound is stopped here, while one looping with -1 stays playing
 // until stopped.
 if (currentSound == -1) 
  playing = false;
 else if (loopCount != -1 && loopCount < 255)
  if ((int) System.currentTimeMillis() - startTime > durations[currentSound]) {
   stopCurrent();
   playing = false;

   currentSound = -1;
  }
 return playing;
}

//------------------------------------------------------------------------------

public final void setVolume(int vol)
/* Sets the master volume, applied proportionally to each sound's own volume. */
{
 // Clamps to 0..100, so 150 becomes 100; the level changes at once only while a sound is playing.
 if (vol < 0) {
  vol = 0;
 } else if (vol > 100) {
  vol = 100;
 }
 masterVolume = vol;

 if (isPlaying()) applyVolume(currentSound);
    
}

//------------------------------------------------------------------------------

private void applyVolume(int i)
{
 // Level is the playing slot's volume times the master volume over 100: 100 and 60 give 60.
 // Players without a VolumeControl are left unchanged.
 try {
  VolumeControl vc = (VolumeControl) players[i].getControl("VolumeControl");
  if (vc != null) 
   vc.setLevel(volumes[currentSound] * masterVolume / 100);
 } catch (Exception g) {
  System.out.println("exception while setting the volume");
 }
}

//------------------------------------------------------------------------------

public final void playerUpdate(Player player, String event, Object eventData)
{
 // Only logs the event with a timestamp; no playback state changes here.
 Log.debug("player update " + event + " " + System.currentTimeMillis()); 
} //playerUpdate

//------------------------------------------------------------------------------

}//class
