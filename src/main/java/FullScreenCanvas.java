import javax.microedition.lcdui.Canvas;

// super class for canvases. It extends the midp canvas
//
abstract class FullScreenCanvas extends Canvas { 
	/**
	 * Every canvas subclass runs full screen from construction.
	 */
	public FullScreenCanvas(){
		// set fullscreen mode when class is instantiated
		setFullScreenMode(true);
	}
}
