/*
 * Loads game resources in file order from one shared stream over "/list.res". Each entry is either
 * a sound or a path naming an image, which is decoded and stored in one of GameState's two image
 * tables. The constructor opens the stream at entry 0, loadEntry() only skips forward, and close()
 * ends the stream for every instance.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
{
  private static DataInputStream resourceStream;
  private byte currentId;
  private byte previousId;
  boolean seeked;

  ResourceLoader()
  {
    resourceStream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/list.res"));
    currentId = 0;
    previousId = 0;
    seeked = false;
    try
    {
      if (GameConfig.offsets == null)
      {
        GameConfig.readOffsets();
      }
      resourceStream.skipBytes((int) GameConfig.getOffset(currentId));
    }
    catch (IOException e)
    {
    }
  }


  public final void loadEntry(short entry)
  {
	  
    try{
    
    byte type;
    // The high byte gives the type and the low byte the id: type 0 is a sound, 2 a large image,
    // and any other type a small image.
    if (GameState.isLoaded(type = (byte)(entry >> 8), currentId = (byte)(entry & 0xFF)))
    {
      return;
    }
    // skipBytes only moves forward, so entries must be requested in increasing offset order. Later
    // skips assume the stream sits at entry previousId + 1 after a read; the first skip measures
    // from previousId, where the constructor left it.
    if (seeked)
    {
      resourceStream.skipBytes((int) (GameConfig.getOffset(currentId) - GameConfig.getOffset(previousId + 1)));
    } else {
        resourceStream.skipBytes((int) (GameConfig.getOffset(currentId) - GameConfig.getOffset(previousId)));
        seeked = true;
      }
      switch (type)
      {
      case 0:
        GameState.sound.loadSound(currentId);
        break;
      default:
        loadPng(currentId, type, resourceStream);
      }
      
      previousId = currentId;
    }catch (Throwable e){
    }finally{
      // Counted whether loaded now, loaded earlier or failed, so the loading goes on past an
      // entry that fails.
      GameState.loadCount += 1;
    }
  }

  public static void close()
  {
    try
    {
      resourceStream.close();
    }
    catch (IOException e)
    {
    }
    resourceStream = null;
    GameState.refresh();
  }

  private static void loadPng(byte id, byte type, InputStream stream)
    throws Throwable
  {
    int key;
    // Ids are signed bytes; adding 256 to negatives maps them to 0..255, so id -1 is stored under
    // key 255.
    if (id < 0)
    {
      key = id + 256;
    }
    else
    {
      key = id;
    }
    try
    {
      Image image = null;
      DataInputStream dataStream = new DataInputStream(stream);
      String path = "/" + dataStream.readUTF();
      image = Image.createImage(path);
      if (type == 2)
      {
        GameState.largeImages.put(new Integer(key), image);
      }
      else
      {
        GameState.smallImages.put(new Integer(key), image);
      }
      GameState.refresh();
    }
    catch (Exception e)
    {
      System.out.println("Exception in LoadingDataThread.loadPNG " + e.getMessage());
    }
  }
  
  public static Image loadImage(String urlPath) throws Throwable
  {
	  try{
	      Image x = null;	      
	      x = Image.createImage(urlPath);
	      return x;
	  }
	  catch (Exception e){}
	  return null;  
  }

}
