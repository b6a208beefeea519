/*
 * Shows a full-screen, paged list of ads on its own thread and can hand the selected ad's URL to
 * the platform browser. Each entry has an image, a wrapped description and an optional URL. run()
 * loads the soft-key images, makes the canvas current and repaints in a loop until finished. If a
 * launch was requested, it calls platformRequest and starts a second thread on this same Runnable,
 * which manager.thread marks so that it only sleeps and exits the MIDlet. Keys move between
 * entries on page 0, scroll, open the confirmation page 1 and confirm the launch there. The static
 * flags promptPending and promptShown carry a pause prompt from hideNotify to the loop and to
 * keyPressed.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AdCanvas extends FullScreenCanvas implements Runnable, CommandListener {
	/**
	 * Rows shared with AdManager: [0] image resource path, [1] description text, [2] URL; a null
	 * URL makes select() do nothing.
	 */
	private String[][] adEntries;
	private String[] descLines;
	private Image adImage;
	/**
	 * Strip of square icon cells, each as wide as the image is tall: cells 0–1 are drawn on the
	 * left, 2–3 on the right and 4 as the launch arrow.
	 */
	private Image iconsImage;
	private Font font;
	/**
	 * True while the pause prompt is drawn; keyPressed then only lets the back or fire keys
	 * dismiss it.
	 */
	public static boolean promptShown = false;
	public static boolean promptPending = false;
	/**
	 * Refreshed from isShown() on every pass of the run loop.
	 */
	public static boolean gameVisible = true;
	/**
	 * Bottom-left soft key; its height is also subtracted in getListHeight.
	 */
	private Image backImage;
	private Image getImage;

	/**
	 * A failed load prints the stack trace and leaves the field null.
	 */
	private void loadImages()
	{
		String imagePath = "/ad_sk_"+"back"+".png";
		try {
			backImage = Image.createImage(imagePath);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		imagePath = "/ad_sk_"+"get"+".png";
		try {
			getImage = Image.createImage(imagePath);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	ScreenRenderer textRenderer;
	/**
	 * Its thread field tells run() which of its two roles the current thread plays.
	 */
	AdManager manager;
	private boolean finished = false;
	/**
	 * Read by AdManager.showAds after this canvas's thread has ended.
	 */
	public boolean launchRequested = false;

	private int selected = 0;
	/**
	 * Vertical content offset: between -maxScroll and 0 when scrolling, or a positive centering
	 * offset when the content fits.
	 */
	private int scrollY = 0;
	private int maxScroll = 0;
	private int page = 0; // 0: selection page, 1: launch confirmation page

	/**
	 * Soft-key images are loaded later in run(); if the icon strip fails to load, paint skips the
	 * arrows and soft keys.
	 */
	public AdCanvas(AdManager manager, String[][] adEntries, ScreenRenderer textRenderer) {
		this.manager = manager;
		this.adEntries = adEntries;
		this.textRenderer = textRenderer;

		try {
			this.iconsImage = Image.createImage("/ad_icons.png");
		} catch (IOException e) { }
		this.font = Font.getDefaultFont();
	}

	/**
	 * Runs either as the ad screen loop or, when started as manager.thread, as the delayed exit
	 * after a browser request.
	 */
	public final void run()
	{
		try
		{
			// the thread started after the browser request only waits and then ends the MIDlet
			if (Thread.currentThread() == manager.thread) 
			{
				try 
				{
					Thread.sleep(1500);
					AdManager.midlet.notifyDestroyed();
					return;
				} catch (Exception e) {
					return;
				}
			}
		loadImages();

		// Making the canvas current before refresh() matters because refresh only wraps text when
		// getWidth() is above zero.
		Display.getDisplay(AdManager.midlet).setCurrent(this);
		//update the description and the image of the selected ad
		this.refresh();

		// There is no sleep here: serviceRepaints blocks until paint finishes, and clearing
		// AdManager.paused each pass lets pauseAd act from then on.
		while (!this.finished)
		{
			gameVisible = this.isShown();
			// A pending prompt becomes a shown prompt on the next pass, and only then is the
			// pending flag cleared.
			if (promptPending) 
				promptShown = true;

			if (promptShown)
				this.clearPromptPending();
			repaint();
			serviceRepaints();
			AdManager.paused = false;
		}
		if (this.launchRequested)
		{
			try
			{
				// The selected row's URL goes to the platform; any exception here is swallowed and
				// no exit thread starts.
				AdManager.midlet.platformRequest(this.adEntries[this.selected][2]);
				// The new thread runs this same run(), and the identity check at the top sends it
				// to the sleep-then-destroy path.
				manager.thread = new Thread(this);
				manager.thread.start();
			}catch (Exception e)
			{
			}
		}		
		// Only the ad image and the icon strip are dropped; the soft-key images stay referenced.
		this.releaseImages();

		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private static void clearPromptPending()
	{
		if (promptPending)
		{
			promptPending = false;
		}//if
	}


	protected final void showNotify()//MIDP
	{
	}//showNotify

	/**
	 * Acts only while GameState.showingAds is set.
	 */
	protected final void hideNotify()
	{
		if (!GameState.showingAds)
			return;

		this.pauseAd();
	}//hideNotify

	/**
	 * Does nothing while AdManager.paused is true, which is the case until the first loop pass
	 * clears it.
	 */
	public final void pauseAd()
	{
		if (AdManager.paused)
		{
			return;
		}
		
		GameState.audio.pause();
		AdCanvas.requestPrompt();
	}

	/**
	 * Has no effect while the prompt is already shown.
	 */
	private static void requestPrompt()
	{
		if (!promptShown)
			promptPending = true;
	}
	private void releaseImages()
	{
		this.adImage = null;
		this.iconsImage = null;
	}//releaseImages

	/**
	 * Works only on page 0 and wraps around, e.g. with 3 entries: 0 → -1 → 2.
	 */
	private void selectPrevious()
	{
		if (this.page != 0)
			return;

		this.selected--;
		if (this.selected < 0)
			this.selected = this.adEntries.length - 1;

		this.refresh();
	}

	/**
	 * Works only on page 0 and wraps around, e.g. with 3 entries: 2 → 3 → 0.
	 */
	private void selectNext()
	{
		if (this.page != 0)
			return;

		this.selected++;
		if (this.selected >= this.adEntries.length)
			this.selected = 0;

		this.refresh();
	}

	/**
	 * Must follow any change of selected or page: it drops the old image and lines, asks GameState
	 * to free memory, rebuilds the content and resets scrolling. Page 0 wraps to 7/8 of the width
	 * (240 → 210), while page 1 wraps the localized launch warning at a fixed 210. A load or wrap
	 * failure leaves the field null.
	 */
	private void refresh()
	{
		this.adImage = null;
		this.descLines = null;
		GameState.freeMemory();

		if (this.page == 0)
		{
			try
			{
				if (this.adEntries[this.selected][1] != null && this.getWidth() > 0)
				{
					this.descLines = AdCanvas.wrapText(this.adEntries[this.selected][1], this.getWidth()*7/8);
				}
			}
			catch (Exception e)
			{
			}

			try
			{
				if (this.adEntries[this.selected][0] != null)
				{
					this.adImage = Image.createImage(this.adEntries[this.selected][0]);
				}
			}
			catch (IOException e)
			{
			}
		}
		else if (this.page == 1)
		{
			this.descLines = AdCanvas.wrapText(AdManager.localizedString(4), 210);
		}

		this.updateScroll();
	}

	/**
	 * Steps by a tenth of the list height (300 → 30) and clamps at 0.
	 */
	private void scrollUp()
	{
		if (this.maxScroll > 0)
		{
			this.scrollY += this.getListHeight()/10;
			if (this.scrollY > 0)
			{
				this.scrollY = 0;
			}
		}
	}

	/**
	 * Steps by a tenth of the list height and clamps at -maxScroll.
	 */
	private void scrollDown()
	{
		if (this.maxScroll > 0)
		{
			this.scrollY -= this.getListHeight()/10;
			if (this.scrollY < -this.maxScroll)
			{
				this.scrollY = -this.maxScroll;
			}
		}
	}

	/**
	 * The checks run in order: a shown prompt takes every key, then digit keys, then the
	 * select/fire and back codes, then game actions. Fire as a game action selects only when
	 * keyFire itself equals Canvas.FIRE.
	 */
	public final void keyPressed(int keyCode)
	{
		if (AdCanvas.promptShown)
		{
			if (keyCode == AdManager.keyBack || keyCode == AdManager.keyFire || keyCode == KEY_NUM5)
			{
				GameState.audio.resume();
				AdCanvas.promptShown = false;
			}
			return;
		}

		if (keyCode == KEY_NUM4)
		{
			this.selectPrevious();
			return;
		}
		if (keyCode == KEY_NUM6)
		{
			this.selectNext();
			return;
		}
		if (keyCode == KEY_NUM2)
		{
			this.scrollUp();
			return;
		}
		if (keyCode == KEY_NUM8)
		{
			this.scrollDown();
			return;
		}

		if (keyCode == AdManager.keySelect || keyCode == AdManager.keyFire || keyCode == KEY_NUM5)
		{
			this.select();
			return;
		}

		if (keyCode == AdManager.keyBack)
		{
			this.goBack();
			return;
		}

		int gameAction = getGameAction(keyCode);

		if (gameAction == Canvas.LEFT)
			this.selectPrevious();

		if (gameAction == Canvas.RIGHT)
			this.selectNext();

		if (gameAction == Canvas.DOWN)
			this.scrollDown();

		if (gameAction == Canvas.UP)
			this.scrollUp();

		if (gameAction == Canvas.FIRE && AdManager.keyFire == Canvas.FIRE)
			this.select();
	}//keyPressed

	/**
	 * On page 0 this ends the run loop and restores the game's showingAds and pauseEnabled flags;
	 * on page 1 it returns to page 0.
	 */
	private void goBack()
	{
		if (this.page == 0)
		{
			this.finished = true;
			GameState.showingAds = false;
			GameState.pauseEnabled = true;
		}
		else
		{
			this.page--;
			this.refresh();
		}
	}

	/**
	 * On an entry with a URL, the first press opens the confirmation page and the second ends the
	 * loop with launchRequested set.
	 */
	private void select()
	{
		if (this.adEntries[this.selected][2] != null)
		{
			if (this.page == 1)
			{
				this.launchRequested = true;
				this.finished = true;
			}
			else
			{
				this.page = 1;
				this.refresh();
			}
		}
	}

	public final void commandAction(Command c, Displayable d) { }

	/**
	 * Measures text with ScreenRenderer.getTextWidth and returns {""} for null input, through the
	 * caught NullPointerException. A line grows space by space until the text from strStart to the
	 * next space reaches width. For example, if width fits "aa bb" but not "aa bb cc", the result
	 * is ["aa bb", "cc"]. An exact fit passes the single-line check but counts as overflow inside
	 * the loops.
	 */
	public static String[] wrapText(String str, int width)
	{
		String[] tempLines = {""};
		try
		{

			// if the whole text fits into the width, return it as a single line:
			if (ScreenRenderer.getTextWidth(str) <= width)
			{
				tempLines = new String[1];
				tempLines[0] = AdCanvas.replaceUnderscores(str);
				return tempLines;
			}

			// count how many lines we need for the text:
			int strStart = 0;
			int strEnd = 0;
			int lines = 0;

			// The counting pass sizes the array, so it must mirror the filling pass below step for
			// step, or tempLines overflows or keeps null slots.
			while (strEnd < str.length())
			{
				// if there is no next space, get the remaining characters:
				int nextRetPos = str.indexOf(' ', strEnd+1);
				if (nextRetPos == -1)
				{
					nextRetPos = str.length();
				}

				int textWidth = ScreenRenderer.getTextWidth(str.substring(strStart, nextRetPos));
				if (textWidth >= width)
				{
					// A single word wider than width is taken whole, up to the next space.
					if (strEnd <= strStart)
					{
						strEnd = nextRetPos;
					}

					// An underscore inside the segment ends the line at the first one.
					int retPos = str.substring(strStart, strEnd).indexOf('_');
					if (retPos != -1)
					{
						strEnd = strStart + retPos; // take only up to the first return
					}

					// Skips the space or underscore at the cut.
					strEnd++;
					strStart = strEnd;
					lines++;
					continue;
				}

				strEnd = nextRetPos;
			}

			// Text left after the last cut forms one more line.
			if (strStart < str.length())
				lines++;

			tempLines = new String[lines];

			// fill the strings and return them:
			int currentLine = 0;
			strStart = 0;
			strEnd = 0;
			while (strEnd < str.length())
			{
				// if there is no next space, get the remaining characters:
				int nextRetPos = str.indexOf(' ', strEnd+1);
				if (nextRetPos == -1)
				{
					nextRetPos = str.length();
				}

				int textWidth = ScreenRenderer.getTextWidth(str.substring(strStart, nextRetPos));
				if (textWidth >= width )
				{
					if (strEnd <= strStart)
					{
						strEnd = nextRetPos;
					}

					// Breaking lines keep their underscores only beyond the first one; the last
					// line and the single-line case turn them into spaces.
					tempLines[currentLine] = str.substring(strStart, strEnd);

					int retPos = tempLines[currentLine].indexOf('_');
					if (retPos != -1)
					{
						strEnd = strStart + retPos; // take only up to the first return
						tempLines[currentLine] = str.substring(strStart, strEnd);
					}

					strEnd++;
					strStart = strEnd;
					currentLine++;
					continue;
				}

				strEnd = nextRetPos;
			}
			if (strStart < str.length())
				tempLines[currentLine] = AdCanvas.replaceUnderscores(str.substring(strStart));

		}
		catch (NullPointerException e)
		{
		}
		return tempLines;
	}

	/**
	 * Replaces each underscore with a space, e.g. "a_b_c" → "a b c".
	 */
	private static String replaceUnderscores(String text)
	{
		int pos = text.indexOf('_');
		while (pos != -1)
		{
			String start = (pos > 0) ? text.substring(0, pos) : "";
			text = start + " " + text.substring(pos + 1);
			pos = text.indexOf('_');
		}
		return text;
	}

	/**
	 * Draws a black band two line-heights tall, centred at half the screen height, with white edge
	 * lines, the back soft key and string 228 centred at x 120 of a 240-pixel width.
	 */
	private void paintPrompt(Graphics g)
	{		
		int y= (ScreenRenderer.screenHeight/2);
			int fontheight = ScreenRenderer.getLineHeight();
			g.setColor(0x000000);
			g.fillRect(0, y-fontheight, 240, fontheight*2);
			g.setColor(16777215);
			g.drawLine(0, y-fontheight, 240, y-fontheight);
			g.drawLine(0, y+fontheight, 240, y+fontheight);
			
			g.drawImage(backImage, 0, ScreenRenderer.screenHeight-backImage.getHeight(), Graphics.LEFT | Graphics.TOP);
			ScreenRenderer.font.drawString(g, GameManager.getString(228), 120, y, Graphics.HCENTER | Graphics.VCENTER);
	}//paintPrompt

	public final void paint(Graphics g)
	{
		long currentTime = System.currentTimeMillis();
		// clearing background:
		g.setColor(0x1F5EB5);
		g.fillRect(0, 0, getWidth(), getHeight());
		
		g.setColor(16777215);
		int y= (ScreenRenderer.screenHeight/2);

		if (AdCanvas.promptShown)
		{
            this.paintPrompt(g);
        }
        else
        {
    		// The clip keeps content off the soft-key strip at the bottom.
    		g.setClip(0, 0, getWidth(), getHeight()-backImage.getHeight());
            // show the descriptions and the main image:
            if (this.adImage != null)
            {
                // The image is centred on a 240-pixel width at scrollY, and the description lines
                // follow below it.
                g.drawImage(this.adImage, 240/2-this.adImage.getWidth()/2, this.scrollY, Graphics.TOP | Graphics.LEFT);
            }//if

            
            if (this.descLines != null)
            {
                for (int i = 0; i < this.descLines.length; i++)
                {
                    int textWidth = ScreenRenderer.getTextWidth(this.descLines[i]);
                    // Centres each line, e.g. width 100 → x = 70.
                    this.textRenderer.drawString(g, this.descLines[i], (240-textWidth)>>1, this.scrollY + (this.adImage != null ? this.adImage.getHeight() : 0) + i * ScreenRenderer.getLineHeight(), Graphics.TOP | Graphics.LEFT);
                }//for
            }//if
            
            // show the scroll bar:
            if (this.maxScroll > 0)
            {
                int h = this.getHeight();
                
                if(getImage != null && this.adEntries[this.selected][2] != null  )
                {
                    // shrink the scroll bar, so that it won't go over the soft key images:
                    h = this.getListHeight();
                }//if

                // Bar size and position scale by h/(maxScroll+h): with h 280, maxScroll 420 and
                // scrollY -210, the height is 112 and y is 85.
                int scrollBarH = h * h / (this.maxScroll + h);
                int scrollBarY = 1 + h * -this.scrollY / (this.maxScroll + h);

                int scrollBarX = this.getWidth() - 2;
                g.setClip(0, 0, this.getWidth(), h);
                
                //set color for background
                g.setColor(0x003388);
                
                //fill background with color
                g.fillRect(scrollBarX, 0, 2, h);

                //set color for scroll region
                g.setColor(0x0000BBFF);
                
                //fill region with color
                g.fillRect(scrollBarX, scrollBarY, 2, scrollBarH);
            }

        	g.setColor(0xFFFFFF);
            if (this.iconsImage != null)
            {
                // Cells are square, so the strip's height gives the cell width.
                int iconW = this.iconsImage.getHeight();

                if (this.page == 0 && this.adEntries.length > 1)
                {
                    // show the blinking side arrows:
                    int offset = 500;
                    // Bit 10 of the shifted time flips about every 1024 ms, moving both arrows 1
                    // px inward and then outward together.
                    int p = (int)currentTime+offset;
                    
                    int offLeft = 1-((p >> 10) & 1);
                    
                    // Leaves 2 px for the scroll bar when it is shown.
                    int rightX = 240 - (this.maxScroll > 0 ? 2 : 0) - iconW;
                    int offRight = rightX - 1 + ((p >> 10) & 1);

                    g.setClip(0, y-iconW, iconW, iconW*2);
                    g.drawImage(this.iconsImage, offLeft - iconW * 0, y, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(this.iconsImage, 0 - iconW * 1, y-iconW, Graphics.LEFT | Graphics.TOP);
                    
                    g.setClip(rightX, y-iconW, iconW, iconW*2);
                    g.drawImage(this.iconsImage, offRight - iconW * 2, y, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(this.iconsImage, rightX - iconW * 3, y-iconW, Graphics.LEFT | Graphics.TOP);
                }

                if (this.adEntries[this.selected][2] != null)
                {
                    // show the launch URL blinking arrow:
                    if ((currentTime / 333) % 2 == 0)
                    {
                        int x = (this.getWidth()-iconW)/2;
                        int y2 = this.getHeight()-iconW;
                        g.setClip(x, y2, iconW, iconW);
                        g.drawImage(this.iconsImage, x-iconW * 4, y2, Graphics.LEFT | Graphics.TOP);
                    }
                }
                
    			
                // Restores the full clip before drawing the soft keys.
                g.setClip(0, 0, this.getWidth(), this.getHeight());
				if (backImage != null)
					g.drawImage(backImage, 0, ScreenRenderer.screenHeight-backImage.getHeight(), Graphics.LEFT | Graphics.TOP);
				if (getImage != null && this.adEntries[this.selected][2] != null)
					g.drawImage(getImage, 240-getImage.getWidth(), ScreenRenderer.screenHeight-getImage.getHeight(), Graphics.LEFT | Graphics.TOP);
            }
            
        }
	}//paint

	/**
	 * Rewraps the text and recomputes scrolling for the new size.
	 */
	protected final void sizeChanged(int width, int height)//MIDP2
	{
		this.refresh();
	}

	/**
	 * Content height is the image height plus lines × line height. For example, with a 280-pixel
	 * list, content of 700 gives maxScroll 420 and scrollY 0, while content of 200 gives maxScroll
	 * 0 and a centering scrollY of 40.
	 */
	private void updateScroll()
	{
		this.scrollY = 0;
		int h = (this.adImage != null ? this.adImage.getHeight() : 0) + (this.descLines != null ? this.descLines.length : 0) * ScreenRenderer.getLineHeight();
		this.maxScroll = h - this.getListHeight();
		if (this.maxScroll < 0)
		{
			this.maxScroll = 0;
			this.scrollY = (this.getListHeight()-h)/2;
		}
	}

	/**
	 * Assumes backImage has loaded, since loadImages leaves it null on failure.
	 */
	private int getListHeight()
	{
		return (this.getHeight() - backImage.getHeight());
	}
}
