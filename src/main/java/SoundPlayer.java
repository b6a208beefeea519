import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * <p>Description: Class wrapping sucha functions as starting, pausing and stopping
 *  the music and sound. Also initializes the players.</p>
 *
 */
public final class SoundPlayer
{

	/**
	 * One shared Player holds at most one loaded sound; channels 0 to 5 map to resources 151 to
	 * 156.
	 */
	private byte[] types; //holds the sound types
	private boolean playing; //is true if a player is playing
	private int[] volumes; //holds the default volumes for the sounds in the package
	private int[] durations; //holds the duration for the sounds
	private int maxChannels; //holds the number of maximum simultaneous channels
	private static Player[] players; //holds the players
	private int currentChannel; //holds the current channel
	private int loopCount; //holds the loops for the current max channel
	private int startTime; //holds the playstarting time
	private int volume; //holds the current volume
	private int loadedCount; //holds the count of loaded sounds
	private boolean legacyMidi = false;
	

	/**
	 * Constructor sets the default values.
	 */
	public SoundPlayer()
	{
		playing = false;
		currentChannel = -1; //not starting the queue
		startTime = 0;
		loadedCount = 0;
		maxChannels = 6;
		if (maxChannels>6)
			maxChannels=6;
		types = new byte[maxChannels];
		durations = new int[maxChannels];
		volumes = new int[maxChannels];
		players = new Player[ 1];


		
		for (int i = 0; i < maxChannels; i++)
			volumes[i] = 100;

		volume = 60;
		
		int i=0;
		// 7 marks an unknown type. An unrecognized extension keeps the previous entry's type
		// because type is not reset inside the loop. An exception stops filling and leaves the
		// remaining types at 0.
		int type=7;
		try{
		do{ 
			if(AdConfig.midiTypes[i].toLowerCase().equals("mid"))
			{
				type=2;
			} 
			else
				if(AdConfig.midiTypes[i].toLowerCase().equals("wav"))
				{
					type=3;
				}
				else
					if(AdConfig.midiTypes[i].toLowerCase().equals("ota"))
					{
						type=6;
					} 

			volumes[i] = 100;
			types[i] = (byte)type;
			i++;
			}while(i!=maxChannels);

		}catch(Throwable thr){}
	}

	/**
	 * Method closes the players and sets their pointers to null.
	 */
	private void releasePlayers()
	{
		if (playing) 
			this.stopCurrent(); //stop the current sound
		if (players != null)
		{
			for (int i = 0; i < players.length; i++)
			{
				if (players[i] != null)
				{
					try
					{
						players[i].close();
						players[i] = null;
					} catch (Exception e) {}
				}
			}
		}
		loadedCount = 0;
		GameState.refresh();
	}

	/**
	 * Method loads the sound with the given index representing the
	 * index in the resources file. The player given type by the
	 * types[] is retrieved and added to the players array.
	 */
	private void loadSound( int index)
	{
		int i = index;
		if (index < 0)
			i += 256;
		// Resources from 157 up hold strings, not sounds.
		if (i >= 157)
			return;
		InputStream is = null; //holds the stream for the sound
		byte[] data = null; //holds the data for the sound to be loaded
		int size = 0; //holds the size of the resource will be loaded from the resources file
		ByteArrayOutputStream baos = null; //holds the output stream
		ByteArrayInputStream bais = null; //holds the input stream
		boolean exception = false; //holds an exception status
		try
		{
		    is = GameManager.openResource(i);
		    data = new byte[size = GameManager.getResourceSize(i)];
			new DataInputStream(is).readFully(data, 0, size);
			is.close();
			
			baos = new ByteArrayOutputStream(size);
			baos.write(data, 0, size);
			bais = new ByteArrayInputStream(baos.toByteArray());
			// Subtracting 151 turns the resource number into the channel index.
			switch (types[i - 151])
			{
				case (2):
					//load the midi
					String mimeType = "audio/midi";
					if (legacyMidi)
					{
						mimeType = "audio/x-mid";
					}
					try
					{
						players[0] = Manager.createPlayer(bais, mimeType);
						// A fixed 10000 duration is used by isPlaying to expire finite-loop
						// sounds.
						durations[i - 151] = 10000;
						players[0].realize();
						players[0].prefetch();
					} catch (Exception e)
					{
						exception = true;
					}
					break;
				
			}
			if (!exception)
			{
				loadedCount++;
				GameState.refresh();
				try
				{
					Thread.currentThread().sleep(40);
				} catch (InterruptedException e) {
				}
			}
			GameState.refresh();
		} catch (Throwable e)
		{}
	}
	/**
	 * Method starts the sound of the given channel with the given loop count.
	 * While paused or busy the request is remembered instead.
	 */
	public final void play( int newChannel, int loops)
	{
		if (newChannel >=0 && newChannel<maxChannels)
		{
			// While paused, while something plays, while the game is paused, or for an unknown
			// type, the request is stored as pending, which resume replays.
			if (isPaused() || GameManager.paused || isPlaying() || types[newChannel]==7 )
			{
				pendingLoops=loops;
				pendingChannel=newChannel;
				return;
			}
			boolean exception = false; //holds an exception status
			try
			{
				switch (types[newChannel])
				{
					case (2):
						if(types[newChannel]==2){
							int sequence=0;
						    
							// resource index of the channel's midi
							switch(newChannel)
							{
								case (0):
									sequence=151;
									break;
								case (1):
									sequence=152;
									break;
								case (2):
									sequence=153;
									break;
								case (3):
									sequence=154;
									break;
								case (4):
									sequence=155;
									break;
								case (5):
									sequence=156;
									break;
								default:
									sequence=151;
									break;
							}
									
							// The sound is reloaded only when the channel changes; replaying the
							// same channel rewinds the loaded player.
							if(lastChannel!=newChannel)
							{	
								releasePlayers();
								loadSound(sequence);

							}
							players[0].setMediaTime(0);
							players[0].setLoopCount(loops);
							players[0].start();
							playing = true;

							loopCount = loops;
						}
						break;
					default:
						break;
				}
			} catch (Exception e)
			{
				exception = true;
			}
			if (!exception)
			{
				currentChannel = newChannel; //set the new queue
				lastChannel=currentChannel;
				lastLoops=loopCount;
				if(types[newChannel]!= 6)
					applyVolume(currentChannel); 
				startTime = GameState.currentTime(); //set the play start
			}
		} 
	}
	
	private int lastChannel=-100;
	private int lastLoops=-1;
	private boolean paused=false;
	private int pendingChannel=-900;
	private int pendingLoops=-900;
	/**
	 * Unpauses the current queue.
	 */
	public final void resume()
	{
		paused=false;
		// A pending request takes priority over the last played one.
		if (pendingChannel!=-900)
		{
			int channel=pendingChannel;
			// Cleared before the replay; a replay that must wait stores it as pending again.
			pendingChannel=-900;
			play(channel, pendingLoops);	
		}
		else
			play(lastChannel,lastLoops);
	}
	
	public final boolean isPaused()
	{
		return paused;
	}

	/**
	 * Pauses the current queue
	 */
	public final void pause()
	{
		paused =true;
		stopCurrent();
	}
	
	/**
	 * stops playing any channel
	 */
	
	public final void stop2()
	{
		stopCurrent();
		paused=false;
		pendingLoops=-900;
		pendingChannel=-900;
	}

	/**
	 * Unpauses the current queue.
	 */
	public final void clearPause()
	{
		 paused=false;
	}
	
	private void stopCurrent()
	{
		if (currentChannel < 0) return;
		try
		{
		    switch (types[currentChannel])
			{
				case (2):
					players[0].stop();
					break;
			}
		} catch (Exception e) {}
		
		// The channel is cleared only once the player is back in PREFETCHED; otherwise it still
		// counts as current.
		if (players[0].getState() == Player.PREFETCHED)
		{
			currentChannel = -1;
			playing = false;
		}
	}

	/**
	 * Method returns true if the current player still plays: its loopCount
	 * is -1 or at least 255, or the current time didn't exceed the sound
	 * duration.
	 */
	public final boolean isPlaying()
	{
		if (currentChannel == -1)
			playing = false;
		else
		{
			// A loop count of -1 or 255 and above is treated as endless and never times out.
			if (loopCount != -1 && loopCount<255 )
			{
				if (GameState.currentTime() - startTime > durations[currentChannel])
				{
					stopCurrent();
					playing = false;
					currentChannel = -1;
				}
			} 
		}
		return playing;
	}

	/**
	 * Method used to set the volume.
	 */
	public final void setVolume(int newVolume)
	{
		// Volume is clamped to 0..100.
		if (newVolume < 0)
			newVolume = 0;
		else
			if (newVolume > 100)
				newVolume = 100;
		volume = newVolume;
		if (isPlaying())
			applyVolume(currentChannel);
	}

	/**
	 * Method applies the volume depnding on the queue.
	 */
	private void applyVolume(int index)
	{
		try
		{
			// Level = channel volume * volume / 100; for example, 100 * 60 / 100 = 60.
			VolumeControl vc = (VolumeControl) players[0].getControl("VolumeControl");
			if (vc != null)
				vc.setLevel(volumes[currentChannel] * volume / 100);
		} catch (Exception e)
		{
			System.out.println("exception while setting the volume");
		}
	}

}
