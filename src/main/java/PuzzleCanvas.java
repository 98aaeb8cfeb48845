/*
 * Runs a tile-clearing puzzle game on a MIDP canvas. A thread started by the constructor calls
 * executeState about every 35 ms, which dispatches on the static state to the splash,
 * resource-loading, menu, level-start, gameplay and picture-reward steps; each step draws into a
 * 240x320 back buffer that paint then copies centred onto the screen. Key callbacks only set
 * static pressed flags; the state methods read them and call clearInput once a key has been acted
 * on, and run also clears them after a release. Gameplay keeps a 14x16 grid of indices into the
 * balls array: selecting a group of two or more same-type neighbours removes it, compactBoard
 * closes the gaps, and the stage ends on reaching the removal target, running out of time or
 * running out of moves. Messages are wrapped by wrapText into wrappedLines and drawn with a bitmap
 * font by drawTextBox, drawScrollList and drawText.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Runnable side is the game thread started in the constructor; all screen updates happen on
 * it, while the canvas callbacks only set flags.
 */
public final class PuzzleCanvas extends Canvas implements Runnable {

    /**
     * Set by hideNotify and cleared by showNotify; while set, run skips updating and drawing but
     * keeps its 35 ms pacing and frame count.
     */
    public boolean paused;
    /**
     * Set by keyReleased(int); at the end of a frame run sees it and clears every pressed flag, so
     * a held key stays pressed across frames until it is released or consumed.
     */
    public boolean keyReleased;
    /**
     * Starts true and is cleared by the first pass through loadResources.
     */
    public boolean firstRun;
    
	/**
	 * Incremented once per loop iteration, including paused ones.
	 */
	public static int frameCount;
	/**
	 * -1 ends the run loop, and 7 is set when a splash image fails to load; setState then refuses
	 * every value except -1, and executeState has no case for 7, so the loop idles.
	 */
	public static int state;
	public static int subState;
        /**
         * Step counter reused by each state: the frame count on the splash, the load-then-work
         * split of the loading steps, and in gameplay 0 playing, 1 out of time, 2 no moves left, 3
         * target reached.
         */
        public static int phase;

	/* Graphics */
	public static SpriteBank generalSprites, fontSprites, basicSprites;
	public static Image background, topBanner, logoImage, clockImage;
        /**
         * targetCount is the number of balls to remove, barWidth the bar length the removals have
         * earned, and progress the drawn length, which creeps toward barWidth one pixel per frame;
         * timeLeft counts frames at 28 per displayed second.
         */
        public static int targetCount, progress, timeLeft, currentType, barWidth, textOffset, boardX, boardY;
        /**
         * cursorPixelX/Y are the cursor's pixel offset from the board origin in 8-bit fixed point
         * (shifted left by 8), easing toward cursorCol/cursorRow times 15; level is stage/3, so
         * stages 0-2 share level 0.
         */
        public static int cursorPixelX, cursorPixelY, cursorCol, cursorRow, dropSpeed, level, stage, animTick;
        public static Image girlImages[];
        // splash screen images
        public static Image splashImages[] = null;
	/**
	 * One Ball per cell, 224 = 14 columns by 16 rows; a ball keeps its slot even after the grid
	 * stops referring to it.
	 */
	public static Ball balls[];
        /**
         * Indexed [column][row]: a value of 0 or more is an index into balls, -1 a cell just
         * cleared, -2 an empty cell at the top of a column after gravity, and -3 a cell in a
         * column emptied by the leftward shift.
         */
        public static int grid[][];
        public static String menuItems[];
        /**
         * topMargin and bottomMargin are subtracted from the 320-pixel height when text boxes and
         * scroll lists are centred vertically.
         */
        public static int imageIndex, menuIndex, menuChoice, uiMode, scrollOffset, topMargin, bottomMargin;
        public static int comboCount, comboTimer;

	/**
	 * paint draws nothing while this is null, that is until initGame has run.
	 */
	public static Image backBuffer;
	public static Graphics g;
        
        // menus
        public static final int mainMenuItems[] = {
        2, 3, 4, 5            
        };
        /**
         * Shown with hasTitle set, so entries 9 and 15 are never selectable; 10 resumes and 11
         * returns to the main menu.
         */
        public static final int pauseMenuItems[] = {
        9, 15, 10, 11            
        };
        /**
         * Shown with hasTitle set, so only 7, which ends the program, and 8, which returns to the
         * main menu, can be chosen.
         */
        public static final int settingsMenuItems[] = {
        6, 15, 7, 8            
        };

	
        /**
         * The array currently shown; setMenuValues compares it by identity to decide whether to
         * rebuild the menu.
         */
        public static int menuValues[];

	/**
	 * The thread is started last, after the random generator and the language texts that the game
	 * thread uses have been set up; a failed text load is ignored.
	 */
	public PuzzleCanvas(){
		
                firstRun = true;
                keyReleased = false;
		
                Display.getDisplay(Main.midlet).setCurrent(this);
                /* Randomizer */
                random = new Random();
                
                /* Load text */
                try {
                        Language.load("/en.lng");
                } catch (Exception e) {}
                
                setFullScreenMode(true);

		/* Start thread */
		new Thread(this).start();
	}
        /**
         * Breaks text into lines no wider than width pixels, splitting at spaces and forcing
         * breaks at '\n', and stores them in wrappedLines with scrollOffset reset. position marks
         * the start of the current line and breakPosition the last space reached. For example, if
         * "aa bb" fits but "aa bb cc" does not, the space after "bb" becomes the break, and at the
         * end "aa bb" and "cc" are stored. Text must be non-empty, since the last-line check reads
         * its final character, and at most 150 lines fit in temp.
         */
        private void wrapText(String text, int width){
                   int i = 0, position = 0, breakPosition = 0, lines = 0;
                   String temp [] = new String[150];
                   // position: start of the current line, breakPosition: last break point
                   while(i < text.length()){
                         if(text.charAt(i) == ' '){
                           // While the text up to this space still fits, this space becomes the
                           // candidate break; otherwise the line is cut at the previous candidate.
                           if(textWidth(text.substring(position, i)) <= width)
                                   breakPosition = i;
                           else
                           {
                                   // Equal only at the start of the text or just after a newline,
                                   // when no earlier space fits; the over-wide first word then
                                   // takes a line of its own instead of leaving an empty one.
                                   if(position == breakPosition) breakPosition = i;
                                   temp[lines++] = text.substring(position, breakPosition);
                                   position = breakPosition + 1;	//Reset the position to just past whitespace
                                   // The space just reached becomes the next candidate, so the
                                   // words moved to the new line are not split again.
                                   breakPosition = i;
                           }
                         }
                         else if(text.charAt(i) == '\n'){
                           // A newline closes the line at once; if the line would be too wide,
                           // everything after the last space goes on a line of its own before the
                           // newline takes effect.
                           if(textWidth(text.substring(position, i)) <= width){
                                   temp[lines++] = text.substring(position, i);
                                   position = breakPosition = i + 1;
                           }
                           else	// the last word goes to its own line
                           {
                                   temp[lines++] = text.substring(position, breakPosition);
                                   temp[lines++] = text.substring(breakPosition + 1, i);
                                   position = breakPosition = i + 1;
                           }
                         }
                        i++;
                   }
                   //Checking for the last line
                   if(text.charAt(i-1) != '\n'){
                           // Reached unless the text ends in '\n', which has already closed the
                           // last line. A trailing space closes no line, so that line is stored
                           // here too.
                           if (textWidth(text.substring(position, i)) <= width)
                                   temp[lines++] = text.substring(position, i);
                           else
                           {
                                   temp[lines++] = text.substring(position, breakPosition);
                                   temp[lines++] = text.substring(breakPosition + 1, i);
                           }
                   }
                   // Copied into an array of exactly the line count, because the display code uses
                   // its length as the number of rows.
                   wrappedLines  = new String[lines];
                   for(i = 0; i < lines; i++)
                           wrappedLines[i] = temp[i];
                   scrollOffset = 0;
                   
                   System.gc();
      }
/**
 * Reads "/<filePath>.bin": a single signed byte with the image count, that many ints with each
 * image's byte length, then the image data back to back, each decoded with Image.createImage. An
 * IOException returns the array as filled so far, or null if it happened before the array was
 * made.
 */
private Image [] loadImageSheet(String filePath) {
    Image[] images = null;    
    try { 
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/" + filePath + ".bin"));
      int filesNum = stream.readByte();
      int[] sizes = new int[filesNum];
      images = new Image[filesNum];
      
      for (int i = 0; i < filesNum; i++) 
        sizes[i] = stream.readInt();
      for (int i = 0; i < filesNum; i++) {
        byte data[] = new byte[sizes[i]];
        // Fills the whole buffer because a single read may return fewer bytes than asked for.
        readFully(stream, data, 0);
        images[i] = Image.createImage(data, 0, sizes[i]);
      }
      stream.close();
    } catch (IOException e) {}
    return images;    
  }
/**
 * Repeats read until b is full from off onward or the stream ends; at end of stream or on
 * IOException the rest of b is left as it was.
 */
public static void readFully (DataInputStream reader, byte b[], int off) {
    try {
      int count;
      do {
        count = reader.read (b, off, b.length - off);
        off += count;
      } while (count != -1 && off < b.length);
    } catch (IOException ex) {return;}
  }
        public static Random random;
        /**
         * nextInt may be negative and Java's % keeps the dividend's sign, so a negative remainder
         * is moved up by n; for example -7 % 3 is -1, which becomes 2. The result lies in 0..n-1
         * and n must be positive.
         */
        private static int randomBelow(int n) {
           int val = random.nextInt();
           if ( ( val  %= n) < 0) val += n;
           return val;
       }
	/* Main loop */
	public final void run(){

		/* Loop vars */
		long currentTime, elapsedTime;
                // Starting at state 0 makes the first frame run initGame.
                frameCount = 0;
                setState(0);
		try {
			while(state != -1)
			{
				/* Get current time */
				currentTime = System.currentTimeMillis();
                                
				if (!paused) {
                                        /* Update */
					executeState();

					/* Draw */
					repaint();
					// Blocks until the pending paint has copied the back buffer, so the next
					// frame's drawing cannot overwrite a frame still being shown.
					serviceRepaints();
                                        
                                        // Flags are cleared only after a release, so a key that no
                                        // handler consumed stays active each frame while it is
                                        // held.
                                        if (keyReleased) clearInput();
                                }

				/* Delay */
                                elapsedTime = System.currentTimeMillis() - currentTime;
                                // Frames target 35 ms: if this one took 10 ms the thread waits 25
                                // ms, and if it overran it only yields.
                                if( elapsedTime < 35 )
                                    synchronized( this ){
                                        wait(35-elapsedTime);
                                    }         
                                else 
                                   Thread.yield();

                                frameCount++;
			}

		/* Exception */
		} catch (Exception e) {}
		// Reached when state becomes -1 or any exception leaves the loop; both shut the MIDlet
		// down.
		Main.midlet.destroyApp(true);
	}
        
        /**
         * State 7 has no case here, so a failed splash load leaves the loop running with nothing
         * updated.
         */
        private void executeState() {
            switch(state){
                case -1: break; // We are closing the game
                case 0: initGame(); break;
                case 1: showSplash(); break;
                case 2: updateMenuScreen(); break;
                case 3: startLevel(); break;
                case 4: updateGame(); break;
                case 5: showGirlScreen(); break;
                case 6: loadResources(); break;
            }
        } 
        /**
         * Both tables are indexed by stage 0-8; stage 4, for example, gets 3 minutes and a target
         * of 224*90/100 = 201 balls.
         */
        public static int [] levelMinutes    = {4, 4, 4, 3, 3, 3, 3, 2, 2};
        public static int [] levelTargetPercent    = {80, 90, 100, 80, 90, 100, 80, 90, 100};
        /**
         * Fill colour behind each splash image, indexed like splashImages.
         */
        public static final int splashColors[] = {0, 0xffffff, 0};
	    public static String[] wrappedLines;
        /**
         * Ball.g is given the same back-buffer Graphics so balls draw into the frame being built.
         * If a splash image fails, loadImage sets state 7 and the setState(1) below is refused.
         */
        private void initGame() {
            backBuffer = Image.createImage(240, 320);
            g = backBuffer.getGraphics();
            Ball.g = g;
            splashImages = new Image[3];
            for (int i = 0; i < 3; ++i) loadImage(i);
            imageIndex = 1;
            phase = 0;
            setState(1);
        }
        /**
         * Each image is shown for 81 frames: phase counts from 0, and once it passes 80 the next
         * image starts. Fire sets phase 80 and imageIndex 2, so in the same frame phase reaches 81
         * and imageIndex 3, ending the splash at once.
         */
        private void showSplash() {
            int x = (240 - splashImages[imageIndex].getWidth()) / 2;
            int y = (320 - splashImages[imageIndex].getHeight()) / 2;
            g.setColor(splashColors[imageIndex]);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(splashImages[imageIndex], x, y, Graphics.TOP | Graphics.LEFT);
            
             if (firePressed) {
                 phase = 80;
                 imageIndex = 2; // Fast exit from splash screen
             }
         
             ++phase;                    
             if (phase > 80) {
                 clearInput();       
                 ++imageIndex;
                 if (imageIndex == 3) {
                     // The splash images are dropped before the game images are loaded, keeping
                     // both sets out of memory at the same time.
                     for (int k = 0; k < 3; ++k) releaseImage(k);
                     System.gc();
                     try {
                     clockImage = Image.createImage("/clock.png");
                     background = Image.createImage("/general.png");
                     } catch (Exception e) {
                     
                     }
                     setState(6);
                 }
                 phase = 0;
             }
           
            
        }
        /**
         * Runs over two frames: the first only draws the loading screen and returns, so that
         * screen is painted before the slow loading of the second frame.
         */
        private void startLevel() {
                if (phase == 0) {
                    drawLoadingScreen();                        
                    phase = 1;
                    return;
                }
                
                 level = stage/3;
                 generalSprites = new SpriteBank(); generalSprites.load("general", true, false);
                try {
                topBanner = Image.createImage("/top.png");
                } catch (Exception e) { 
                    
                }
		grid = new int[14][16];
		balls = new Ball[224];

                buildBoard();

                subState = 2;
                setState(4);

                return;

        }      

        /**
         * First lets every column fall to close cells marked -1, then shifts fully empty columns
         * to the left. Only the target positions x and y of the balls change; updateGame animates
         * the drawn positions toward them.
         */
        private static void compactBoard() {
		int i;
		Ball ball;

		/* Drop balls into emptied cells */
		for (i=0; i<14; i++){
			// Each column is scanned upward from the bottom row and stops at the first -2, above
			// which the column is already empty.
			for (int j = 15; j >= 0 && grid[i][j] != -2; j--){
				if (grid[i][j] == -1){
					// Everything above the gap moves down one row, each moved ball's target y
					// growing by 15, and the top cell becomes empty.
					for (int k = j; k >= 0; k--){
						if (k != 0){
							grid[i][k] = grid[i][k-1];
							if (grid[i][k] >= 0){
								ball = balls[grid[i][k]];
								ball.y += 15;
							}
						} else {
							grid[i][k] = -2;	// Aplica hueco, poque no hay fichas para trasladar
						}
					}
					// Restarts the scan at the bottom (the loop's j-- makes it 15), so a run of
					// gaps is closed one row per pass; with two gaps under a ball, that ball moves
					// down twice, 30 pixels in all.
					j = 16;
				}
			}
		}
                        

		/* Move empty columns left */
    for (int col = 0; col != 13; ++col){
            // A -3 at the bottom means this and every column to its right were already shifted
            // out, so nothing is left to move.
            if (grid[col][15] == -3) return;
            // After gravity a column with any ball has one in its bottom row, so a negative bottom
            // cell means the column is empty.
            if (grid[col][15] < 0) {
                    for (int r = 0; r < 16; r++){
                            for(int c = col; c < 14; ++c){
			if (c != 13) {	// copia hueco hacia la izquierda
				grid[c][r] = grid[c+1][r];
                                
				if (grid[c][r] >= 0){
                                    Ball b = balls[grid[c][r]];
                                        // The ball's target moves one column left; updateGame
                                        // slides its drawn x there 7 pixels per frame.
                                        b.x -= 15;
				}
			} else {
				grid[c][r] = -3;
			}
                    }
                }
                     // Restarts from column 0 after the loop's ++col, so several empty columns are
                     // removed one shift at a time.
                     col = -1;
               }
           }
         
}
        /**
         * Reports whether any ball has an orthogonal neighbour of the same type, that is whether a
         * move is left; it overwrites currentType as it scans.
         */
        private boolean hasAdjacentMatch() {
         for(int row = 0; row < 16; ++row)
		for(int col = 0; col < 14; ++col)
			if(grid[col][row] >= 0) {
				currentType = balls[grid[col][row]].type;
				if(hasMatchAt(col, row)) return true;
			}

		return false;
        }
       /**
        * Counts cells holding a ball; updateGame subtracts this from 224 to get the number
        * removed.
        */
       private static int countBalls() {
		int count = 0;

		for(int row = 0; row < 16; ++row)
			for(int col = 0; col < 14; ++col)
				if(grid[col][row] >= 0) count++;

		return count;
        }      
        /**
         * Compares against currentType, which the caller must set first; off-board and empty cells
         * give -1 and never match.
         */
        private boolean hasMatchAt(int col, int row){
		// Chequear alrededor? SI
		if(typeAt(col+1, row) == currentType) return true;
		else if(typeAt(col-1, row) == currentType) return true;
		else if(typeAt(col, row+1) == currentType) return true;
		else if(typeAt(col, row-1) == currentType) return true;

		return false;
	}

        /**
         * Returns -1 for cells outside the 14x16 board and for cells marked -1, -2 or -3.
         */
        private static int typeAt(int col, int row){
		if(col < 0 || row < 0 || col >= 14 || row >= 16) return -1;
		if(grid[col][row] >= 0) return balls[grid[col][row]].type;
	return -1;
	}
	/**
	 * Flood fill over orthogonal neighbours of type currentType. Each cell is set to -1 before the
	 * recursion, so typeAt no longer matches it and no cell is visited twice; the depth can reach
	 * the 224 board cells.
	 */
	private void removeConnected(int col, int row){
		if (typeAt(col, row) == currentType){
			Ball ball = balls[grid[col][row]];

			// The type is moved up by 6, the range that updateGame's currentType < 6 test keeps
			// from being selected.
			ball.setType(ball.type + 6, false);
			grid[col][row] = -1;
			removeConnected(col, row - 1);
			removeConnected(col, row + 1);
			removeConnected(col - 1, row);
			removeConnected(col + 1, row);
		}
	}
        /**
         * Also used to restart a stage after a timeout or when no moves are left, with new random
         * types but the same stage numbers.
         */
        private void buildBoard() {
		Ball ball;
                
		for(int row = 0; row < 16; row++)
			for(int col = 0; col < 14; col++){
                                // Row-major id: column 3 of row 2 is 3 + 2*14 = 31.
                                int ballID = col+(row*14);
				ball = balls[ballID] = new Ball();
                                // Level 0 draws from 3 types and level 2 from 5, so later levels
                                // leave fewer matching neighbours.
                                ball.init(generalSprites, randomBelow(level + 3), false);				
                                // Cells are 15 pixels square from (15, 57), so the bottom-right
                                // cell sits at (210, 282).
                                ball.x = 15+col*15;
				ball.y = 57+row*15;
                                ball.shownX = ball.x;
                                ball.shownY = ball.y;
				grid[col][row] = ballID;
			}
                boardX = balls[0].x; boardY = balls[0].y;

		cursorPixelX = cursorPixelY = 0;
		cursorCol = 0; cursorRow = 0;
        
                comboCount = 0; comboTimer = 0;
                // The extra 14 frames, half a displayed second, keep the full minutes on the clock
                // briefly at the start: with 4 minutes, 6734/28 gives 240 seconds, shown as 04:00.
                timeLeft = levelMinutes[stage]*60*28+14;

                    // Adjust target
                    targetCount = 224*levelTargetPercent[stage]/ 100;   
                    progress = 0;

                    // formatNumber without padding gives, for stage 4, "2-2" and then "90%", since
                    // the leading zero of 090 is dropped.
                    String message = Language.texts[13] + formatNumber(level + 1, 1, false) + "-" + formatNumber((stage%3)+1, 1, false);
                    message += (Language.texts[29] + formatNumber(levelTargetPercent[stage], 3, false)+"%");
                    message += Language.texts[30];
                    message += formatNumber(levelMinutes[stage], 1, false) + Language.texts[31];
                 
                    message+=Language.texts[27];
                    wrapText(message, 240);
                    
	}
         
        /**
         * Draws and updates one gameplay frame for whichever subState is active.
         */
        private void updateGame() {
                // subState 0: playing, 1: paused, 2: level intro, 3: level complete
                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                
                // The intro text stays until fire; barWidth is reset so the progress bar is hidden
                // until the first removal.
                if (subState == 2) {
                    
                    drawTextBox(wrappedLines, -1, -1, -1, -1, false, true);
                    
                    if (firePressed) {
                        clearInput();                        
                        subState = 0;
                        phase = 0;
                        barWidth = 0;
                        
                    }
                    
                } else if (subState == 0){

		/* Move balls towards their places */
		for (int i=0; i<224; i++){
			Ball ball = balls[i];

			ball.update();
	

			// Falls accelerate: dropSpeed is reset to 1 after each removal and grows by 2 every
			// frame, so the drawn y steps by 1, 3, 5 and so on, clamped at the target.
			if (ball.shownY < ball.y) {
				ball.shownY += dropSpeed;
				if (ball.shownY > ball.y) ball.shownY = ball.y;
			}

                        if (ball.shownX > ball.x) {
				ball.shownX -= 7;
				if (ball.shownX < ball.x) ball.shownX = ball.x;
			}
                       
		}
               
		dropSpeed += 2;
		
                /* Draw cursor */
                g.drawImage(generalSprites.images[25], boardX + (cursorPixelX>>8) + 4, boardY + (cursorPixelY>>8) + 6, Graphics.TOP | Graphics.LEFT);
   
		/* Handle key presses */
		if (phase == 0) {

			if (leftPressed) {
				cursorCol--; if (cursorCol < 0) cursorCol = 0;
				
                                clearInput();
			} else if (rightPressed) {
				cursorCol++; if (cursorCol >= 14) cursorCol = 13;
				
                                clearInput();
			} else if (upPressed) {
				cursorRow--; if (cursorRow < 0) cursorRow = 0;
				
                                clearInput();
			} else if (downPressed) {
				cursorRow++; if (cursorRow >= 16) cursorRow = 15;
				
                                clearInput();
			} else if (firePressed) {
				// Only cells holding a ball can be selected, and only when a same-type neighbour
				// exists, so single balls cannot be removed.
				if (grid[cursorCol][cursorRow] >= 0) {				
				Ball ball = balls[grid[cursorCol][cursorRow]];
				currentType = ball.type;
                                
                                if (currentType < 6 && hasMatchAt(cursorCol, cursorRow)) {
                                    clearInput();                                    
                                    removeConnected(cursorCol, cursorRow);

                                    compactBoard();
                                    dropSpeed = 1;

                                    
                                    // No remaining pair means no move is possible; phase 2 shows a
                                    // message and then rebuilds the board.
                                    if (!hasAdjacentMatch()) {
                                           wrapText(Language.texts[33]+Language.texts[27], 240);
                                           phase = 2;
                                    }
                                    
                                } 
			}
                    }	// end fire pressed

                    // The clock runs only in phase 0, so it stops during messages and the pause
                    // menu.
                    --timeLeft;
                    if (timeLeft == 0 )   {
                        wrapText(Language.texts[26]+Language.texts[27], 240);
                        phase = 1; // Time is out
                    }
                        

		// Reaching the target is checked after the time and no-moves checks in the same frame, so
		// its phase 3 overrides their phase 1 or 2.
		int removedCount = 224 - countBalls();
                             
                // 16.16 fixed point, 50 pixels when the target is reached
                barWidth = 3276800 / targetCount * removedCount >> 16;
                if (barWidth != progress) ++progress;
                if (removedCount >= targetCount) {
                                       String message = Language.texts[13]+Language.texts[14]; 
                				message+=Language.texts[27]; 
                                                                
                                           wrapText(message, 240);
					progress = 50;
                                           phase = 3; // level is complete
                }

                }
                else if (phase == 3) {
                    // Waits for fire, then sets subState 3, which switches to the picture screen
                    // below.
                    drawTextBox(wrappedLines, -1, -1, -1, -1, false, true);             
                
				if (firePressed) {
                                    clearInput();
                                    subState = 3;
				}
                                
	  }
           else if (phase == 1) {
                    // After a timeout, fire rebuilds the same stage and shows its intro again.
                    drawTextBox(wrappedLines, -1, -1, -1, -1, false, true);             
                
				if (firePressed) {
                                    clearInput();
                                    buildBoard();
                                    subState = 2;
				}
      }
	else if (phase == 2) {
            drawTextBox(wrappedLines, -1, -1, -1, -1, false, true);             
                
			if (firePressed) {
                                    clearInput();
                                    buildBoard();
                                    subState = 2;
			}
          }

		g.drawImage(topBanner, (240 - topBanner.getWidth())/2, 10, Graphics.TOP | Graphics.LEFT);
                
        // progress is drawn four lines tall from x 155, two outer lines darker than the inner two.
        if (barWidth != 0 && subState != 2) {
                g.setColor(0xa6a4ab);
                g.drawLine(155, 24, 155+progress, 24);
                g.drawLine(155, 27, 155+progress, 27);		
		
		g.setColor(0xeceaed);
                g.drawLine(155, 25, 155+progress, 25);
		g.drawLine(155, 26, 155+progress, 26);
        }
              

		/* Draw time */
		int sec =  timeLeft / 28, min = sec / 60;
                sec = sec % 60;
                

		drawText(40, 21, formatNumber(min, 2, true)+":", 0);
                drawText(55, 21, formatNumber(sec, 2, true), 0);

         }
                // Each frame covers a third of the remaining distance in fixed point; moving to
                // column 1 (target 3840) goes 0, 1280, 2133 and so on, easing in.
                if (cursorPixelX != (cursorCol*15)<<8)
                	cursorPixelX += (((cursorCol*15)<<8) - cursorPixelX)/3;
		if (cursorPixelY != (cursorRow*15)<<8)
			cursorPixelY += (((cursorRow*15)<<8) - cursorPixelY)/3;
            

                
                // Reached after fire on the completion message; the picture screen starts from its
                // loading step.
                if (subState == 3) {
                    phase = 0;
                    setState(5);
                    return;
                }
                // Pause menu: selectMenuItem reads the highlighted entry before moving it, so fire
                // acts on the entry highlighted at the start of the frame.
                if (subState == 1) {
                    selectMenuItem(true);
                    
                    if (firePressed) {
                            if (menuChoice == 11) {
                                    phase = 0; // back to main menu
                                    // phase 0 makes loadResources draw the loading screen first
                                    // before returning to the main menu.
                                    setState(6);
                            }
                            else if(menuChoice == 10) {
                                    subState = 0;		// Resume
                            }
                                
                            clearInput();
                    }
                }	
	
	return;
}
        /**
         * Needs background and clockImage, which are loaded at the end of the splash and reloaded
         * after the picture screen.
         */
        private static void drawLoadingScreen() {
            g.setClip(0, 0, 240, 320);
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(clockImage, (240 - clockImage.getWidth()) / 2, (320 - clockImage.getHeight())/2, Graphics.TOP | Graphics.LEFT);
        }
        /**
         * Phase 0 shows the loading screen, phase 1 frees the background and loads the level's
         * picture sheet, phase 2 shows the picture until fire, and phase 4 shows the closing text
         * after the last stage.
         */
        private void showGirlScreen() {
            if (phase == 0) {
                   animTick = 0;
                    drawLoadingScreen();
                    phase = 1;
                    return;
            }
            
            if (phase == 1) {
                // Dropping the background before loading the sheet keeps both out of memory at the
                // same time; it is reloaded when fire is pressed.
                background = null;
                System.gc();
            girlImages = loadImageSheet("girl"+(level+1));
            phase = 2;
            return;
            }
            
            if ( phase == 2) {
                // The sheet's first four images are quarters drawn in a 2x2 block centred on
                // screen, sized from quarter 1.
                final int width = girlImages[1].getWidth(), height = girlImages[1].getHeight();
		int imWidth = width*2, imHeight = height*2;
	
                int x = (240 - imWidth)/2;
                int y = (320 - imHeight)/2;

                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 320);
		
		/* Draw girl image */
                g.setColor(0xffffff);
                g.drawRect(x-2, y-2, imWidth+3,imHeight+3);
                g.drawImage(girlImages[0], x, y, Graphics.LEFT | Graphics.TOP);
                g.drawImage(girlImages[1], x + width, y, Graphics.LEFT | Graphics.TOP);
                g.drawImage(girlImages[2], x, y + height, Graphics.LEFT | Graphics.TOP);
                g.drawImage(girlImages[3], x + width, y + height, Graphics.LEFT | Graphics.TOP);            

		/* Draw the remaining overlay pieces, the last one blinking */
                final int num = (3-(stage%3)) - ((animTick >> 2) & 1);
	
		for(int i = 0; i < num; i++) {
                    int from = level * 6;
			
                        // GameData.offsets holds one x,y pair per overlay, six values per level.
                        g.drawImage(girlImages[4+i], x + GameData.offsets[from + 2*i], y + GameData.offsets[from + 1 + 2*i], Graphics.TOP | Graphics.LEFT);
		}

		/* Wait for key */
		if (animTick < 30) {
                    // Fire is ignored for the first 30 frames, about one second, so a press left
                    // over from the level does not skip the picture.
                    ++animTick;
			return;
		}
		// Keeps counting after the wait, so the last overlay goes on blinking.
		++animTick;

		if (firePressed) {
                   
                    clearInput();
			stage++;
                         // Sets entries 0-6 to null, so the sheet must hold at least seven images:
                         // four quarters and up to three overlays.
                         for(int i = 0; i < 7; i++) {girlImages[i] = null;}
                     try {
                        background = Image.createImage("/general.png");
                     } catch (Exception e) {                         
                     }
                         // Stage 9 means all nine stages are done; the closing text is wrapped
                         // narrower, at 120 pixels.
                         if (stage == 9) {
                             wrapText(Language.texts[17], 120);
                             phase = 4;                         
                         }
                         else {
                         phase = 0;
                            setState(3);
                         }
		}
                return;
            }
            // phase 4
            
            if (phase == 4) {
                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                 drawTextBox(wrappedLines, -1, -1, -1, -1, false, true);             
                                 
                 if (firePressed) {
                     clearInput();
                     phase = 0; //reset phase just in case
                     setState(6);
                 }
            }
                 
                 
        }
        /**
         * Phase 0 draws the loading screen and returns, so the loading below happens on the next
         * frame. Fonts and frame tiles are loaded only the first time, while the logo is reloaded
         * on every pass.
         */
        private void loadResources() {
            if (phase == 0) {
                    drawLoadingScreen();
                    phase = 2;
                    return;
            }
                System.gc();
                
                    if (fontSprites == null) {    
                   fontSprites = new SpriteBank(); fontSprites.load("font", true, false);
                   basicSprites = new SpriteBank(); basicSprites.load("basic", true, false);
                   }

                phase = 0;
            try {
                logoImage = Image.createImage("/mm_logo.png");
            } catch (Exception e) {
            }
        
                setState(2);
                // Preselects entry 2, the new-game item, unless the main menu array is already the
                // current one, in which case the previous selection is kept.
                setMenuValues(mainMenuItems, 2);
                
                // Both paths end in the main menu mode; the first pass also clears firstRun.
                if (!firstRun) { 
                    uiMode = 1;               
                    return;
                }
                
                else firstRun = false;
                                      
                uiMode = 1;
        }
        /**
         * uiMode 1 is the main menu, 3 a scrolling text, 4 a framed text and 5 the settings menu;
         * modes 3 and 4 return early until fire brings back mode 1.
         */
        private void updateMenuScreen() {
            
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT); 
		
		/* Draw logo */
		if (uiMode != 3) g.drawImage(logoImage, (240 - logoImage.getWidth())/2, 20, Graphics.TOP | Graphics.LEFT);
		
                if (uiMode == 1) {
			selectMenuItem(false);
			
                        
                        if (firePressed) {                     
				if (menuChoice == 2) {
					// stage 0 and phase 0 start a new game from the first stage with startLevel's
					// loading frame.
					stage = 0; phase = 0;
                                        setState(3);
                                        
				} else if (menuChoice == 3) {	
                                    // The scrolling text is wrapped to 220 pixels; the logo is not
                                    // drawn in this mode, leaving the screen to the list.
                                    wrapText(Language.texts[1], 220);
                                    uiMode = 3;
				} else if (menuChoice == 4) {					
                                wrapText(Language.texts[0], 240);
                                
                                uiMode = 4;
				} else if (menuChoice == 5) {	
                                        // Preselects entry 8, the return item.
                                        setMenuValues(settingsMenuItems, 8);                
					uiMode = 5;
				} 
                               			
				clearInput();	// Clear keys anyway
			}
		} else if (uiMode == 3) {
                        // Up and down in this mode are consumed by drawScrollList to scroll the
                        // text.
                        drawScrollList(wrappedLines);
                        if (firePressed) clearInput();
                        else return;
                        
                        uiMode = 1;
                } else if (uiMode == 4) {
                                                
                        drawTextBox(wrappedLines, -1, -1, -1, -1, false, true);
                        if (firePressed) clearInput();
                        else return;
                        
                        uiMode = 1;
                }else if (uiMode == 5) {
                    selectMenuItem(true);
			if (firePressed) {
				if (menuChoice == 7) {
					setState(-1);
				} else if (menuChoice == 8) {
					// Returning preselects entry 5, the settings item, in the main menu.
					uiMode = 1; setMenuValues(mainMenuItems, 5);
				}
				clearInput();
			}
                        
                        
		}
                
                        
        }

        /**
         * Once state is 7 only -1 is accepted, so a load failure cannot be left except by closing
         * the program.
         */
        private static void setState(int i) {
            if (state == 7 && i != -1) return;
            state = i;
        }
        /**
         * Loads "/<name>.png" for the given slot; any failure locks the game in state 7 and logs
         * the name and index.
         */
        private static void loadImage (int index) {
            try {
                splashImages[index] = Image.createImage ('/'+GameData.names[index]+".png");
            } catch (Exception e) {
                setState(7);
                System.out.println("Load error: "+GameData.names[index]+" ("+index+")");
            }
        }
        private static void releaseImage(int index) {
            splashImages[index] = null;
        }
           
        /**
         * Width in pixels of the widest line as measured by textWidth; 0 for an empty array.
         */
        private final  int maxTextWidth(String[] text) {
                 int j = 0;

                 for(int i = 0; i < text.length; i++){
                         int newLength = textWidth(text[i]);
                         if(newLength > j) j = newLength;
                 }
                 return j;
         }   
         
        /**
         * textId is the text to preselect, not a position; if it is absent, menuIndex stays
         * unchanged. Passing the array already in use keeps the current selection.
         */
        private static void setMenuValues(int[] values, int textId) {
          // Identity check: passing the array already shown keeps the current menuIndex and scroll
          // position.
          if (menuValues == values) return;
          
          scrollOffset = 0;
          String items[] = new String[values.length]; for(int i = 0; i < items.length; i++) items[i] = Language.texts[values[i]];
          menuItems = items;
          menuValues = values;
          
        	// If textId occurs more than once, the last occurrence is selected.
        	for(int i = 0; i < menuValues.length; ++i) if (menuValues[i] == textId) menuIndex = i;
        }
        /**
         * menuChoice is taken before updateMenu moves the highlight, so a frame with both a move
         * and fire acts on the old entry.
         */
        private void selectMenuItem(boolean hasTitle) {
            menuChoice = menuValues[menuIndex];
            updateMenu(-1, -1, hasTitle);
        }
        /** Menu updater */
	private void updateMenu(int posX, int posY, boolean hasTitle) {	
        int pos = 0;
        if( hasTitle ) pos = 2;    // the first two entries are not selectable
		
			int menuSize = menuItems.length;
			
		drawTextBox(menuItems, posX, posY, -1, -1, true, true);
                
                    if (upPressed) {
                            do {
				menuIndex--; 
                                if (menuIndex < pos) menuIndex = menuSize - 1;
			} while (menuItems[menuIndex].equals("#"));
                            clearInput();
                    }
                    if (downPressed) {
                            do {
                                    menuIndex++;
                                    if (menuIndex > menuSize - 1) menuIndex = pos;
                            } while (menuItems[menuIndex].equals("#"));
                            clearInput();
                    }
	}
         /** Digit strings */
	public static final String[] digitStrings = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
        /**
         * Draws a frame around a w-by-h interior using 5-pixel tiles from basicSprites: 0, 2, 5
         * and 7 are the corners, 1 and 6 the top and bottom edges, 3 and 4 the left and right
         * edges. Align bit 1 centres horizontally and bit 2 vertically, allowing for the 5-pixel
         * border on each side.
         */
        static private void drawFrame(int posX, int posY, int w, int h, int align) {
		g.setColor(0x808294);
                
                if ((align & 1) == 1) posX = (240 - w - (5*2))/2;     // Align X central
                if ((align & 2) == 2) posY = (320 - h - (5*2))/2;     // Align Y central

                final Image images[] = basicSprites.images;            

                g.fillRect(posX + 5, posY + 5, w, h);	
					
		// After this the right and bottom borders sit at posX+w and posY+h. Edge tiles are laid
		// every 5 pixels and one more is placed at w-5, which covers a width not divisible by 5:
		// with w 102 the loop reaches x 100 and the extra tile ends at 107.
		w += 5;
		h += 5;
		
		for(int x = 1; x < w / 5; x++)
		{
			g.drawImage(images[1], posX + x*5, posY, Graphics.TOP | Graphics.LEFT);
			g.drawImage(images[6], posX + x*5, posY + h, Graphics.TOP | Graphics.LEFT);
		}
		g.drawImage(images[1], posX + w - 5, posY, Graphics.TOP | Graphics.LEFT);
		g.drawImage(images[6], posX + w - 5, posY + h, Graphics.TOP | Graphics.LEFT);
		
		for(int y = 1; y < h / 5; y++)
		{
			g.drawImage(images[3], posX, posY + y*5, Graphics.TOP | Graphics.LEFT);
			g.drawImage(images[4], posX + w, posY + y*5, Graphics.TOP | Graphics.LEFT);
		}
		g.drawImage(images[3], posX, posY + h - 5, Graphics.TOP | Graphics.LEFT);
		g.drawImage(images[4], posX + w, posY + h - 5, Graphics.TOP | Graphics.LEFT);
		
		g.drawImage(images[0], posX, posY, Graphics.TOP | Graphics.LEFT);
		g.drawImage(images[5], posX, posY + h, Graphics.TOP | Graphics.LEFT);
		g.drawImage(images[2], posX + w, posY, Graphics.TOP | Graphics.LEFT);
		g.drawImage(images[7], posX + w, posY + h, Graphics.TOP | Graphics.LEFT);
	}
        /**
         * Draws as many lines as fit between the margins, starting at scrollOffset, with arrows
         * when more lies above or below, and lets up and down scroll one line within
         * 0..list.length-maxItems.
         */
        private void drawScrollList(String[] list) {
		/* Calculate box bounds */
                int displayArea = (320 - topMargin - bottomMargin - 12) - 4;
		// Lines are 11 pixels apart; with zero margins the area is 304 pixels, so 27 lines fit.
		int maxItems = displayArea/(10+1);
                int displayCount, posY;

		if (list.length > maxItems) {						
			displayCount = maxItems;
			int boxHeight = 8+(displayCount-1)*(10+1) + 18;
			posY = topMargin + (320 - topMargin - bottomMargin - boxHeight)/2;
		} else {
			displayCount = list.length;
			posY = topMargin + (320 - topMargin - bottomMargin - (10+1)*displayCount)/2;
		}
		
		/* Can scroll up, so draw scroll signal */
		if (scrollOffset != 0)
			g.drawImage(basicSprites.images[9], 115, posY, Graphics.TOP | Graphics.LEFT);

		/* Leave room for the scroll signal */
		if (list.length > maxItems)
			posY += 8;
		
    // Lines outside a bracketed block are each centred on their own (align 1); lines inside start
    // at the x that centres the block's opening line, so they align under it.
    textOffset = 0;
		/* Draw the text; lines starting with "[" start a centered block, "]" ends it */
		for (int i=0; i < scrollOffset+displayCount; i++){
			
			String text = list[i];
			// "[" and "]" lines are handled even above the visible window, so a centred block
			// scrolled partly off still centres and one scrolled past no longer does.
			if (text.startsWith("[")) {text = list[i].substring(1);
			textOffset = (240 - textWidth(text))/2;
                        }
			if (text.startsWith("]"))
				{text = ""; textOffset = 0;}
			
			if (i >= scrollOffset) {					
				if(textOffset != 0)
					drawText(textOffset, posY, text, 0);
				else
					drawText(0, posY, text, 1);
				
				posY += 10+1;
			}
		}

		/* Can scroll down, so draw scroll signal */
		if (scrollOffset+maxItems < list.length) {
			posY++;
			g.drawImage(basicSprites.images[8], 115, posY, Graphics.TOP | Graphics.LEFT);
		}

		/* Process keys */
		if (upPressed && scrollOffset > 0){
			scrollOffset--;
                        
                        clearInput();
		}
		if (downPressed && scrollOffset < (list.length-maxItems)){
			scrollOffset++;
                        
                        clearInput();
		}
 }
        /**
         * Draws the lines centred in a box, optionally framed and with cursor glyphs around the
         * line at menuIndex. -1 for w or h sizes the box from the text: 3 framed lines give h =
         * 2*11 + 10 + 11 = 43. -1 for posX or posY centres it, vertically between the margins. A
         * "#" line is skipped but still takes its row.
         */
        private void drawTextBox(final String text[], int posX, int posY, int w, int h, boolean cursor, boolean frame) {
                 int frameSize, j;
		frameSize = 0;
		j = 0;
                if (frame) {
			frameSize = 5;
		}
		int cursorW = fontSprites.images[27].getWidth()-3, cursorH = fontSprites.images[27].getHeight();

                if (w == -1 ) {
                w = maxTextWidth(text) + frameSize;
		// Room for a cursor glyph and its gap on both sides of the widest line.
		if (cursor) w += (cursorW) *	4;
		}
                
		if (h == -1) 
			h = (text.length - 1)*(10+1) + frameSize*2 + 10+1;
		if (posX == -1) posX = (240 - w - frameSize*2)/2;		// Center X
		if (posY == -1) posY = (320 - h - frameSize*2 - topMargin - bottomMargin)/2 + topMargin;	// Center Y		

		if (frame) drawFrame (posX, posY, w, h, 0);	// Draw frame

		int boxX = posX + frameSize;
		int offsetY = posY + frameSize*2;
		
		for(int i = 0; i < text.length; i++){
			if (!text[i].equals("#")) {
				j = textWidth(text[i]);
				int offset = (w - j)/2;
				if (cursor && i == menuIndex) {
			g.drawImage(fontSprites.images[27], boxX + offset - 4 - cursorW, offsetY, Graphics.TOP | Graphics.LEFT);
			g.drawImage(fontSprites.images[29], boxX + offset + j + 4 - 1, offsetY, Graphics.TOP | Graphics.LEFT);
                                }
				drawText(boxX + offset, offsetY, text[i], 0);
			}
			offsetY += 10+1;
		}
        }
        /**
         * Maps a character to its font glyph: '!' (33) is glyph 0, so 'A' (65) is glyph 32;
         * characters of 256 or more are shifted down by 976 instead. Spaces are never looked up,
         * as callers advance 4 pixels for them.
         */
        private static int charToGlyphIndex(final int value) {
	    return (value >= 256 ? value - 976 : value - 33);
            }
         /** Returns the width of a string in pixels */
	private int textWidth(final String text) {
		int j = 0;

		for (int i=0; i<text.length(); ++i) {
			final char c = text.charAt(i);
			j += (c != ' ' ? (fontSprites.images[charToGlyphIndex(c)].getWidth())-2 : 4);
		}
			
	return j;
	}
        /**
         * Returns the full image width; drawText subtracts the 2-pixel overlap.
         */
        private int drawGlyph(final int x, final int y, final int c) {
		final int i = charToGlyphIndex(c);

		g.drawImage(fontSprites.images[i], x, y, Graphics.TOP | Graphics.LEFT);

		return (fontSprites.images[i].getWidth());
	}
        private int drawText(int x, int y, final String text, final int align) {
		final int j = this.textWidth(text);

		// Bit 1 centres horizontally, bit 2 fixes y at 154, bit 4 treats x as a right margin.
		// Value 3 also draws a centred frame.
		if ((align & 1) == 1)
			x = (240 - j)/2;	// HCenter

		if ((align & 2) == 2)
			y = 154;

		if ((align & 4) == 4)
			x = 240 - j - x;		// Align right
		
		// Align 3 puts a frame 8 pixels wider and 22 high at the screen centre, behind the text
		// drawn at y 155.
		if (align == 3) {drawFrame(0, 0, j+8, 22, 3); y++;}

		for (int c=0; c<text.length(); ++c) {
                   if(text.charAt(c) != ' ')
                   x += (drawGlyph(x, y, text.charAt(c))-2);
                   else x += 4;
                }
	return j;
	}
        /**
         * n must lie in 0..10^digits-1, or a digit above 9 indexes past digitStrings.
         * (5,2,true) gives "05", (5,2,false) gives "5", and (0,1,false) gives "".
         */
        private static String formatNumber(int n, int digits, boolean zeroPad) {
                String text = "";
                int multiplier;
                boolean started = false;
                multiplier = 1;
                // multiplier becomes 10^(digits-1), the place value of the first digit printed.
                for (int k = 1; k < digits; ++k) {
                multiplier = multiplier * 10;
                }
                for (int k = 0; k < digits; ++k) {
                    // Takes digits from the top: 90 with 3 digits gives 0, 9 and 0, and the first
                    // 0 is dropped without zeroPad, giving "90".
                    final int digit = n / multiplier;
                    n -= digit * multiplier;
                    multiplier /= 10;
                    // leading zeros are printed only when zeroPad is set
                    if (digit != 0 || started || zeroPad) {
                    started = true;
                        text += digitStrings[digit];
                }                     
                }
                return text;
         }
        
         /**
          * Set by keyPressed and read by the state methods on the game thread; cleared by
          * clearInput.
          */
         public static boolean upPressed, downPressed, leftPressed, rightPressed, firePressed;

        /**
         * Also clears keyReleased, so run's end-of-frame clearing starts over with the next
         * release.
         */
        private void clearInput() {
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        firePressed = false;
        keyReleased = false;
    }
        public final void keyReleased(int code) {
                keyReleased = true;
        }
        /** Multiple input */
	public final void keyPressed(final int keyCode) {
            
            // The number keys and the device's game actions both set the flags, so either key
            // scheme works; a key that matches both sets the same flag twice.
            switch (keyCode) {
                case KEY_NUM2: upPressed = true; break;
		case KEY_NUM8: downPressed = true; break;
                case KEY_NUM4: leftPressed = true; break;
		case KEY_NUM6: rightPressed = true; break;
                case KEY_NUM5: firePressed = true; break;
            }
            switch (getGameAction(keyCode)) {
                                case Canvas.UP: upPressed = true; break;
                                case Canvas.DOWN: downPressed = true; break;
                                case Canvas.LEFT: leftPressed = true; break;
                                case Canvas.RIGHT: rightPressed = true; break;
                                case Canvas.FIRE: firePressed = true; break;
                        }
            // The star key pauses gameplay through the same path as hiding the canvas.
            if (keyCode == KEY_STAR) {
            	openPauseMenu();
            }
	}
        private void openPauseMenu() {
            // Opens only during active play (state 4, subState 0), selecting the resume entry, and
            // ignores other screens.
            if (state == 4 && subState != 1 && subState == 0) {
                     clearInput();
                    setMenuValues(pauseMenuItems, 10);
												// So we can return to game
                    subState = 1;
            }
        }
        // Lock the game on message and stop proccessing events
        public final void hideNotify() {
                // Opening the pause menu means a returning player sees the menu rather than a
                // running clock.
                paused = true;
                
            openPauseMenu();
        }
        // Unlock the game when it is shown again
        public final void showNotify() 
        {
             paused = false;
        }
        /**
         * Clears the whole canvas to black and draws the 240x320 buffer centred; on a smaller
         * screen the offsets go negative and the buffer is cropped equally on both sides.
         */
        public final void paint(final Graphics g) {
                final int canvasWidth = getWidth();
                final int canvasHeight = getHeight();
                if(backBuffer == null) return;

                /* Clear screen */
                g.setClip(0, 0, canvasWidth, canvasHeight);
                g.setColor(0);
                g.fillRect(0, 0, canvasWidth, canvasHeight);

                /* Center image and paint the back buffer */
                g.drawImage(backBuffer, (canvasWidth - 240)/2, (canvasHeight - 320)/2, Graphics.TOP | Graphics.LEFT);
        }
}
