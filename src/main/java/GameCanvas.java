/*
 * Runs every screen of the game as a state machine on a 208 x 208 full-screen canvas: splash,
 * loading, logo, menus, dialogs, stage map, play, results and score tables. run requests frames at
 * least 72 ms apart. Each paint calls leaveState, processKeys, updateState and advanceState in
 * that order, then draws the screen held in prevState. state is the screen asked for and prevState
 * the one whose enter handler last ran. A change is picked up at the next paint: the old screen's
 * leave and key handlers run first, then the new screen's enter, tick and draw. Settings, player
 * profile and per-level score tables live in SaveStore records 1, 2 and 3 onward.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts both as the canvas that gets paint, key and show/hide events and as the Runnable whose loop
 * requests each frame; handler methods come in enter, tick, draw, key and leave groups per screen
 * code.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    
  /**
   * Owning application, used to end the app with destroyApp and to hand a link to the platform
   * with platformRequest.
   */
  Main parent;
  Display disp;
  
  /**
   * Created near the end of loadAssets, so it is null before loading has run.
   */
  public static Random random;
  public boolean running;
  public boolean paused;
  /**
   * Paints since the last screen change: updateState resets it to 0 on each change and
   * advanceState adds one per paint, wrapping to 0 after 2520. Animations key off its remainders
   * mod 2, 3 and 20.
   */
  public static int frameCounter;
  /**
   * Per-screen counter whose meaning depends on the screen: frames waited on the splash, the logo
   * prompt blink, the about text's rise, the scroll offset of help and talk boxes, and the marker
   * value 20 on the exit screen.
   */
  public static int stateTimer;
  public Image background;
  public Image backgroundAlt;
  /**
   * drawSplash draws the background only while this is below 8.
   */
  public int splashFrame;
  public Image logo;
  /**
   * Together with clearPending, lets drawLogo flood the screen white once, on the first frame
   * after the logo has reached its place.
   */
  public byte logoStep;
  public boolean clearPending;
  /**
   * 0 after loadAssets; tickLogo moves it to 2 on its first tick, and the logo slides only in
   * state 2.
   */
  public byte fadeState;
  public int logoStart;
  /**
   * Horizontal offset of the logo from the centre: 208 after loading, lowered by 32 per tick and
   * clamped to 0. The prompt, the icon and the key check all wait until it is 0.
   */
  public int logoOffset;
  public Image loadingImage;
  public Image frameImage;
  public Image ajImage;
  public Image talkImage;
  public Image npcImage;
  /**
   * Set to 1 by onKeyLogo; tickLogo then returns the main menu (-4).
   */
  public byte startPressed;
  /**
   * Screen asked for, as a negative code. Handlers change screen by setting it; the change takes
   * effect at the next paint.
   */
  public static int state;
  /**
   * Screen whose enter handler last ran and whose key, tick and draw handlers are in use. -1 at
   * start differs from the splash code, so the first paint enters the splash.
   */
  public static int prevState;
  /**
   * Screen the pause screen goes back to on confirm. hideNotify stores the current screen here
   * unless pause is already showing; onKeyWin also sets it.
   */
  public int returnState;
  public static AssetLoader loader;
  public static SceneManager stage;
  public static MenuScene menu;
  public static SaveStore store;
  /**
   * progressValue is the bar length in pixels, progressTick * 180 / progressMax; with progressMax
   * 8 the eight advanceProgress calls in loadAssets fill all 180 px.
   */
  public int progressMax;
  public int progressTick;
  public int progressValue;
  /**
   * Queue of key events waiting for the next paint, at most five: [0] is 1 for a press and 2 for a
   * release, [1] the code from KeyMapper.translate. Events past the fifth are dropped until
   * processKeys empties the queue.
   */
  private int keyIndex;
  private int keyCount;
  private int[][] keyQueue;
  public boolean caseFlag;
  public boolean soundOn;
  /**
   * Set to 0, 1 or 2 by screen handlers, mostly only while soundOn is true.
   */
  public byte soundState;
  /**
   * Saved volume, the single byte of record 1; 4 when no record exists. At load, sound is on only
   * when it is above 0.
   */
  public byte soundLevel;
  /**
   * Volume being edited in the sound menu, shown as sliderLevel * 10 and stepped by 2; copied to
   * soundLevel only on confirm.
   */
  public byte sliderLevel;
  /**
   * True while a level is in play. Overlays such as help, sound, quit and the in-game menu then
   * draw the running scene behind them, and endStage, releaseStage and enterGame keep the scene
   * instead of disposing or rebuilding it.
   */
  public static boolean gameActive;
  private static long lastFrameTime;
  public int spareA;
  public int spareB;
  public int startIndex;
  public TextPane mainText;
  public TextPane menuText;
  public TextPane extraText;
  /**
   * Item selected in the in-game menu: 0 play (-5), 1 help (-11), 2 quit confirm (-6). It rotates
   * together with menu.slots, so it matches the centre slot.
   */
  public int menuIndex;
  public int spareC;
  public boolean soundAllowed;
  public int savedStartIndex;
  /**
   * Sound menu row in focus: 0 the volume row, 1 the on/off row.
   */
  public byte menuMode;
  /**
   * On/off value being edited in the sound menu, copied to soundOn on confirm.
   */
  public boolean soundToggle;
  public String[][] highNames;
  public String playerName;
  /**
   * One index into Constants.letters per name letter, three letters in all.
   */
  public int[] nameLetters = {0,0,0};
  public int nameCursor;
  /**
   * Top five per level as [level][rank], highest first, paired with highNames; saveScore keeps
   * that order when it inserts a score.
   */
  public int[][] highScores;
  public int newScore;
  public int rankIndex;
  public static FontRenderer fontRenderer;
  public static Image fontImage;
  public static Image fontMedium;
  public static Image fontImage1;
  public static Image fontImageXL;
  public static Image fontImageAlt;
  /**
   * 0 or 2; moves the two name-entry arrows apart and back together.
   */
  public int cursorBlink;
  public boolean nameSaved;
  /**
   * Count of open stages from the first one; the stage at position i is playable only when i <
   * unlockedStages. Saved in the profile.
   */
  public int unlockedStages;
  public Image titleImage;
  /**
   * 0 draws text through fontRenderer's bitmap fonts; any other value uses the system font or
   * pre-drawn word images.
   */
  public static int languageIndex;
  /**
   * Set while a scroll key is held; updateScroll moves stateTimer 10 px per frame while one is
   * set.
   */
  public boolean scrollUp;
  public boolean scrollDown;
  public int thumbHeight;
  public int boxHeight;
  /**
   * Dialog animation: dialogShowing asks for the dialog to be open, dialogAnim counts 0..3 as
   * drawDialog grows or shrinks the stripe band, and dialogOpen turns true once the band is full.
   * Dialog keys act only while dialogOpen is true.
   */
  public boolean dialogShowing;
  public int dialogAnim;
  public boolean dialogOpen;
  /**
   * When set, enterStartMenu resets the menu slots and menuIndex to the first item and clears the
   * flag.
   */
  public boolean pendingReset;
  /**
   * Position in levelIndices of the stage chosen or played; stored in the profile.
   */
  public static int currentLevel;
  public int scoreCursor;
  /**
   * Slide offset of the stage-map texts and icon: 208 keeps them off screen, 0 puts them in place.
   */
  public int slideX;
  /**
   * Marker directions chosen when a new target stage is picked on the map.
   */
  public boolean moveUp;
  public boolean moveRight;
  public Image[] iconImages;
  public Image lockImage;
  public Image pointImage;
  /**
   * Hidden part of the map, in 5 px rows from top and bottom; see enterStageSelect and
   * drawStageSelect.
   */
  public int slideY;
  public Image worldImage;
  /**
   * Three ints per stage: marker x, marker y relative to the map, and the 1-based icon number.
   */
  public int[] stagePoints;
  /**
   * Maps a level position to the stage id used for scenes, texts, score tables and stagePoints;
   * here each position maps to itself.
   */
  public static int[] levelIndices = {0, 1, 2};
  /**
   * Per level, the lowest place (1-based) that still opens the next stage when that level is the
   * last one open; 0 means no place qualifies.
   */
  public static int[] unlockThresholds = {3, 3, 0};
  public int markerX;
  public int markerY;
  public int targetX;
  public int targetY;
  /**
   * Diameter of the pulsing ring at the marker, cycling 0, 8, 12 on each paint.
   */
  public int arcSize;
  public byte worldPhase;
  /**
   * Set when the marker reaches targetX or targetY; map left/right keys wait for markerXDone.
   */
  public boolean markerXDone;
  public boolean markerYDone;
  /**
   * First result option row; saveScore sets it to 0 in both of its branches, so all three rows
   * show.
   */
  public int winAnim;
  public Image resultImage;
  public Image stageImage;
  public Image stageImage2;
  public Image yaodaiImage;
  /**
   * Banner for places 1 to 3: yaodaiDelay frames pass first, then yaodaiX slides left to -104
   * while resultOffset brings resultImage in from 208.
   */
  public int yaodaiTimer;
  public int yaodaiX;
  public int yaodaiDelay;
  public int resultOffset;
  public int loadCounter;
  /**
   * Result option under the cursor, 0 to 2 - winAnim.
   */
  public int selectedRow;
  /**
   * Makes the score table show the level just played with the new entry highlighted and send
   * confirm to results (-20), instead of browsing levels from the menu.
   */
  public boolean afterGame;
  public int highlightRank;
  /**
   * Points from the last play, added to totalScore by saveScore.
   */
  public static int score;
  public Image stripeImage;
  /**
   * NPC animation: idleTicks counts mouth toggles left, dialogSlide is the panel's slide offset
   * (208 off screen, 0 in place), npcFrame picks one of two frames, and dialogLeaving makes the
   * panel slide out.
   */
  public int idleTicks;
  public int dialogSlide;
  public int npcFrame;
  public boolean dialogLeaving;
  /**
   * True when the talk panel was left with back; tickTalk and tickDialog use it to choose the next
   * screen.
   */
  public boolean goBack;
  public boolean yesSelected;
  public Image trophyImage;
  /**
   * Current animation column of each of the three trophies.
   */
  public int[] trophyFrames;
  public boolean spareFlagA;
  public boolean spareFlagB;
  public boolean keepSoundEdits;
  public Image wordImage4;
  public Image wordImage41;
  public Image word6Image;
  public Image word5Image;
  public Image iconImage;
  /**
   * Asked each frame by run whether the app is suspended, and given the total score from the
   * result screen.
   */
  public static Navigator navigator;
  public static ResultScreen resultScreen;
  public int resultTimer;
  /**
   * Sum of all scores played, stored last in the profile.
   */
  public static int totalScore;
  Image bannerImage;
  /**
   * Set by confirming the exit dialog; the exit screen then shows the link page instead of the
   * dialog.
   */
  boolean inMarket;
  
  /**
   * Starts on the splash (-2) with prevState -1, so the first paint runs the splash's enter
   * handler. start only sets the loop flags; no thread is created here.
   */
  public GameCanvas(Main par, Display d) {
    // Defaults for every table slot, highest score first; loadRecords overwrites a level's slots
    // only when its record exists.
    highNames = new String[][]{{"com", "com", "com", "com", "com"}, {"com", "com", "com", "com", "com"}, {"com", "com", "com", "com", "com"}};
    highScores = new int[][]{{6000, 5000, 3000, 2000, 1500}, {9000, 6000, 4000, 2500, 2000}, {600, 550, 500, 400, 300}};
    iconImages = new Image[3];
    stagePoints = new int[]{94, 29, 1, 142, 26, 2, 46, 24, 3};
    trophyFrames = new int[3];
    this.disp = d;
    this.parent = par;
    startIndex = 0;
    prevState = -1;
    state = -2;
    keyCount = 0;
    keyQueue = new int[5][2];
    loader = new AssetLoader();
    mainText = new TextPane(7, 11);
    menuText = new TextPane(7, 11);
    extraText = new TextPane(7, 11);
    gameActive = false;
    soundState = 0;
    keepSoundEdits = false;
    start();
  }
  
  /**
   * Frees the scene only when no game is running; tickExit calls it before ending the app.
   */
  public void releaseStage() {
    if (!gameActive) {
      if (stage != null) {
        stage.disposeScene(levelIndices[currentLevel]);
        stage = null;
      }
    }
  }
  
  public void start() {
    running = true;
    paused = false;
  }
  
  public void stop() {
    running = false;
  }
  
  /**
   * Remembers the screen to return to, except when the pause screen is already showing, so pause
   * never returns to itself. A hide on the sound menu sets keepSoundEdits, which tells
   * enterSoundMenu to keep its unsaved edits when it is entered again.
   */
  protected void hideNotify() {
    paused = true;
    // The sound state is reset on hide except on the splash (-2) and language (-21) screens, the
    // same two screens showNotify leaves in place.
    if (state != -2) {
      if (state != -21) {
        if (soundOn) {
          soundState = 0;
        }
      }
    }
    if (state == -10) keepSoundEdits = true;
    if (state != -16) {
      this.returnState = state;
    }
  }
  
  /**
   * Coming back into view always lands on the pause screen (-16), except on the splash and
   * language screens; pause's confirm then returns to returnState.
   */
  protected void showNotify() {
    if (state != -2) {
      if (state != -21) {
        state = -16;
      }
    }
    paused = false;
  }
  
  /**
   * Each pass records its start time, repaints unless paused or suspended, spins with Thread.yield
   * until 62 ms have passed since that start, then sleeps 10 ms, so frames are at least 72 ms
   * apart, about 14 per second at most.
   */
  public void run() {
    while (running) {
      lastFrameTime = System.currentTimeMillis();
      // While the navigator reports suspension nothing is painted and soundState is zeroed
      // whenever sound is on.
      if (navigator.isSuspended()) {
        if (soundOn) {
          soundState = 0;
        }
      }
      else {
        if (!paused) {
          repaint();
          if (prevState != -7) {
            // serviceRepaints makes the pending paint complete before timing continues; it is
            // skipped on the exit screen (-7).
            serviceRepaints();
          }
        }
      }
      while (true) {
        if (System.currentTimeMillis() - lastFrameTime >= 62L) {
          break;
        }
        Thread.yield();
      }
      try {
        Thread.sleep(10L);
      }
      catch (Exception ex) {}
    }
  }
  
  /**
   * While state is -5 the scene is updated first on every paint, including the paint that enters
   * play. On a change, frameCounter resets, the new screen's enter handler runs and prevState
   * follows, so each entry runs its enter handler once. A code without a case still becomes
   * prevState.
   */
  public void updateState() {
    if (state == -5) {
      if (stage != null) {
        stage.updateScene(levelIndices[currentLevel]);
      }
    }
    if (state != prevState) {
      frameCounter = 0;
      switch (state) {
        case -11: {
          enterHelp();
          break;
        }
        case -9: {
          enterLogo();
          break;
        }
        case -3: {
          initProgress();
          break;
        }
        case -2: {
          resetTimer();
          break;
        }
        case -4: {
          menu.enter();
          break;
        }
        case -8: {
          enterAbout();
          break;
        }
        case -6: {
          enterQuitConfirm();
          break;
        }
        case -13: {
          enterStartMenu();
          break;
        }
        case -10: {
          enterSoundMenu();
          break;
        }
        case -7: {
          enterExit();
          break;
        }
        case -23: {
          enterDialog();
          break;
        }
        case -16: {
          enterPause();
          break;
        }
        case -21: {
          enterLanguage();
          break;
        }
        case -22: {
          enterNpc();
          break;
        }
        case -18: {
          enterScoreTable();
          break;
        }
        case -24: {
          enterChoice();
          break;
        }
        case -20: {
          saveScore();
          break;
        }
        case -15: {
          enterStageSelect();
          break;
        }
        case -14: {
          enterSoundCheck();
          break;
        }
        case -5: {
          enterGame();
          break;
        }
        case -17: {
          enterName();
          break;
        }
      }
      prevState = state;
    }
  }
  
  /**
   * Ticks the screen in prevState. A tick either returns the next screen code or returns -1 after
   * setting state itself; both take effect at the next paint. Example: loadAndWait returns -14, so
   * the paint after loading enters the sound check.
   */
  public void advanceState() {
    int next = -1;
    if (frameCounter < 2520) ++frameCounter;
    else frameCounter = 0;
    switch (prevState) {
      case -11: {
        next = tickHelp();
        break;
      }
      case -9: {
        next = tickLogo();
        break;
      }
      case -3: {
        next = loadAndWait();
        break;
      }
      case -2: {
        next = waitStep();
        break;
      }
      case -4: {
        next = menu.tick();
        break;
      }
      case -8: {
        next = tickAbout();
        break;
      }
      case -6: {
        next = tickQuitConfirm();
        break;
      }
      case -13: {
        next = tickStartMenu();
        break;
      }
      case -10: {
        next = tickSoundMenu();
        break;
      }
      case -7: {
        next = tickExit();
        break;
      }
      case -23: {
        next = tickDialog();
        break;
      }
      case -16: {
        next = tickPause();
        break;
      }
      case -21: {
        next = tickLanguage();
        break;
      }
      case -22: {
        next = tickTalk();
        break;
      }
      case -18: {
        next = tickScoreTable();
        break;
      }
      case -24: {
        next = tickChoice();
        break;
      }
      case -20: {
        next = tickRank();
        break;
      }
      case -15: {
        next = tickStageSelect();
        break;
      }
      case -14: {
        next = tickSoundCheck();
        break;
      }
      case -5: {
        next = tickScene();
        break;
      }
      case -17: {
        next = blinkCursor();
        break;
      }
    }
    if (next != -1) {
      state = next;
    }
  }
  
  /**
   * The order matters: leaveState must still see the old prevState, processKeys hands queued keys
   * to the old screen's handlers, updateState then enters the new screen, and the tick and the
   * draw switch both use the updated prevState.
   */
  protected void paint(Graphics g) {
    leaveState();
    processKeys();
    updateState();
    advanceState();
    g.setClip(0, 0, 208, 208);
    g.setColor(1971015);
    g.drawRect(0, 0, 208, 208);
    // Plain text on every screen uses the small proportional system font.
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    switch (prevState) {
      case -11: {
        drawHelp(g);
        break;
      }
      case -9: {
        drawLogo(g);
        break;
      }
      case -3: {
        drawProgressBar(g);
        break;
      }
      case -2: {
        drawSplash(g);
        break;
      }
      case -4: {
        menu.paint(g);
        break;
      }
      case -8: {
        drawAbout(g);
        break;
      }
      case -6: {
        drawQuitConfirm(g);
        break;
      }
      case -13: {
        drawStartMenu(g);
        break;
      }
      case -10: {
        drawSoundMenu(g);
        break;
      }
      case -7: {
        drawExit(g);
        break;
      }
      case -23: {
        drawTalk(g);
        break;
      }
      case -16: {
        drawPause(g);
        break;
      }
      case -21: {
        drawLanguage(g);
        break;
      }
      case -22: {
        drawNpc(g);
        break;
      }
      case -18: {
        drawScoreTable(g);
        break;
      }
      case -24: {
        drawChoice(g);
        break;
      }
      case -20: {
        drawWin(g);
        break;
      }
      case -15: {
        drawStageSelect(g);
        break;
      }
      case -14: {
        drawEmpty(g);
        break;
      }
      case -5: {
        drawGameScene(g);
        break;
      }
      case -17: {
        drawNameEntry(g);
        break;
      }
    }
  }
  
  /**
   * Runs the leave handler of the screen being left; screens without a case keep their images. For
   * play (-5), endStage keeps the scene while a game is still active.
   */
  public void leaveState() {
    if (state != prevState) {
      switch (prevState) {
        case -3: {
          leaveProgress();
          break;
        }
        case -2: {
          unloadImages();
          break;
        }
        case -6: {
          leaveQuitConfirm();
          break;
        }
        case -13: {
          leaveStartMenu();
          break;
        }
        case -5: {
          endStage();
          break;
        }
        case -4: {
          menu.leave();
          break;
        }
        case -23: {
          leaveDialog();
          break;
        }
        case -7: {
          leaveExit();
          break;
        }
        case -15: {
          leaveStageSelect();
          break;
        }
        case -18: {
          unloadScoreTable();
          break;
        }
        case -22: {
          unloadTalk();
          break;
        }
      }
    }
  }
  
  /**
   * Presses and releases are only queued here; processKeys hands them to the screen's handlers at
   * the next paint.
   */
  public void keyPressed(int key) {
    if (keyCount < 5) {
      keyQueue[keyCount][0] = 1;
      keyQueue[keyCount++][1] = KeyMapper.translate(key);
    }
  }
  
  public void keyReleased(int key) {
    if (keyCount < 5) {
      keyQueue[keyCount][0] = 2;
      keyQueue[keyCount++][1] = KeyMapper.translate(key);
    }
  }
  
  /**
   * Hands each queued event, in arrival order, to the press or release handler of prevState's
   * screen. Screens without a case, such as loading (-3), lose their events because the queue is
   * cleared at the end in every case.
   */
  public void processKeys() {
    keyIndex = 0;
    switch (prevState) {
      case -11: {
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            onKeyHelp(keyQueue[keyIndex++][1]);
          }
          else {
            onKeyHelpRelease(keyQueue[keyIndex++][1]);
          }
        }
        break;
      }
      case -9: {
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            onKeyLogo(keyQueue[keyIndex++][1]);
          }
          else {
            onKeyLogoRelease(keyQueue[keyIndex++][1]);
          }
        }
        break;
      }
      case -2: {
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            onKeySplash(keyQueue[keyIndex++][1]);
          }
          else {
            onKeySplashRelease(keyQueue[keyIndex++][1]);
          }
        }
        break;
      }
      case -4: {
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            menu.keyPressed(keyQueue[keyIndex++][1]);
          }
          else {
            menu.keyReleased(keyQueue[keyIndex++][1]);
          }
        }
        break;
      }
      case -8: {
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            onKeyAbout(keyQueue[keyIndex++][1]);
          }
          else {
            onKeyAboutRelease(keyQueue[keyIndex++][1]);
          }
        }
        break;
      }
      case -6: {
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            onKeyQuitConfirm(keyQueue[keyIndex++][1]);
          }
          else {
            onKeyQuitConfirmRelease(keyQueue[keyIndex++][1]);
          }
        }
        break;
      }
      case -13: {
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            onKeyStartMenu(keyQueue[keyIndex++][1]);
          }
          else {
            onKeyStartMenuRelease(keyQueue[keyIndex++][1]);
          }
        }
        break;
      }
      case -15: {
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            onKeyStageSelect(keyQueue[keyIndex++][1]);
          }
          else {
            onKeyStageSelectRelease(keyQueue[keyIndex++][1]);
          }
        }
        break;
      }
      case -10: {
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            onKeySoundMenu(keyQueue[keyIndex++][1]);
          }
          else {
            onKeySoundMenuRelease(keyQueue[keyIndex++][1]);
          }
        }
        break;
      }
      case -7: {
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            onKeyExit(keyQueue[keyIndex++][1]);
          }
          else {
            onKeyExitRelease(keyQueue[keyIndex++][1]);
          }
        }
        break;
      }
      case -23: {
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            onKeyTalk(keyQueue[keyIndex++][1]);
          }
          else {
            onKeyTalkRelease(keyQueue[keyIndex++][1]);
          }
        }
        break;
      }
      case -17: {
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            onKeyName(keyQueue[keyIndex++][1]);
          }
          else {
            onKeyNameRelease(keyQueue[keyIndex++][1]);
          }
        }
        break;
      }
      case -16: {
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            onKeyPause(keyQueue[keyIndex++][1]);
          }
          else {
            onKeyPauseRelease(keyQueue[keyIndex++][1]);
          }
        }
        break;
      }
      case -21: {
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            onKeyLanguage(keyQueue[keyIndex++][1]);
          }
          else {
            onKeyLanguageRelease(keyQueue[keyIndex++][1]);
          }
        }
        break;
      }
      case -24: {
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            onKeyChoice(keyQueue[keyIndex++][1]);
          }
          else {
            onKeyChoiceRelease(keyQueue[keyIndex++][1]);
          }
        }
        break;
      }
      case -22: {
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            onKeyNpc(keyQueue[keyIndex++][1]);
          }
          else {
            onKeyNpcRelease(keyQueue[keyIndex++][1]);
          }
        }
        break;
      }
      case -20: {
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            onKeyWin(keyQueue[keyIndex++][1]);
          }
          else {
            onKeyWinRelease(keyQueue[keyIndex++][1]);
          }
        }
        break;
      }
      case -18: {
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            onKeyScoreTable(keyQueue[keyIndex++][1]);
          }
          else {
            onKeyScoreTableRelease(keyQueue[keyIndex++][1]);
          }
        }
        break;
      }
      case -14: {
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            onKeySoundCheck(keyQueue[keyIndex++][1]);
          }
          else {
            onKeySoundCheckRelease(keyQueue[keyIndex++][1]);
          }
        }
        break;
      }
      case -5: {
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            forwardKeyPress(keyQueue[keyIndex++][1]);
          }
          else {
            forwardKeyRelease(keyQueue[keyIndex++][1]);
          }
        }
        break;
      }
    }
    keyCount = 0;
  }
  
  private void resetTimer() {
    stateTimer = 0;
  }
  
  /**
   * Splash tick. Once background is null or stateTimer has passed 20, it loads the frame and title
   * images through enterLanguage, sets languageIndex to 1 and goes to loading (-3), so this path
   * does not show the language screen.
   */
  private int waitStep() {
    if (stateTimer == 0) {}
    if (background == null || stateTimer > 20) {
      enterLanguage();
      enterLanguage();
      languageIndex = 1;
      state = -3;
    }
    ++stateTimer;
    return -1;
  }
  
  /**
   * Centres background on white; nothing is drawn while background is null.
   */
  private void drawSplash(Graphics g) {
    if (background == null) return;
    g.setColor(16777215);
    g.fillRect(0, 0, 208, 208);
    if (splashFrame < 8) g.drawImage(background, (208 - background.getWidth() >> 1), (208 - background.getHeight() >> 1), 20);
  }
  
  /**
   * Leave handler of the splash; drops both splash images.
   */
  private void unloadImages() {
    background = null;
    backgroundAlt = null;
    System.gc();
  }
  
  private void onKeySplash(int key) {}
  
  private void onKeySplashRelease(int key) {}
  
  /**
   * Eight steps, matching the eight advanceProgress calls in loadAssets.
   */
  private void initProgress() {
    progressMax = 8;
    progressTick = 0;
    progressValue = 0;
  }
  
  /**
   * All loading runs inside this one call during paint; afterwards the sound check (-14) is
   * returned.
   */
  private int loadAndWait() {
    loadAssets();
    return -14;
  }
  
  /**
   * Draws a 184 x 12 outline at (12, 106) and fills one 1 px column per progress pixel from x 14.
   * Example: after three steps progressValue is 3 * 180 / 8 = 67; at 180 the fill ends at x 193,
   * inside the outline.
   */
  private void drawProgressBar(Graphics g) {
    int cnt;
    g.setColor(1971015);
    g.fillRect(0, 0, 208, 208);
    g.setColor(16777215);
    g.drawRect(12, 106, 184, 12);
    cnt = 0;
    while (cnt < progressValue) {
      // The shade cycles every 64 px: shade = 64 + |32 - (cnt mod 64)| * 4. It is 192 at cnt 0,
      // 64 at cnt 32 and 192 again at cnt 64.
      int shade = 64 + (Math.abs(32 - (cnt & 63)) << 2);
      g.setColor(shade, shade, shade);
      g.fillRect(14 + cnt, 108, 1, 9);
      ++cnt;
    }
  }
  
  private void leaveProgress() {}
  
  public void advanceProgress() {
    ++progressTick;
    progressValue = progressTick * 180 / progressMax;
    repaint();
  }
  
  /**
   * Loads images, settings, profile and score tables in a fixed order, calling advanceProgress
   * eight times. Before most image loads runGc waits for the loader and System.gc frees memory.
   * The logo name includes languageIndex, so the language must be set before this runs; the anykey
   * and iconyayun images load only when languageIndex is 1.
   */
  public void loadAssets() {
    advanceProgress();
    unloadTitleImage();
    background = null;
    runGc();
    System.gc();
    background = loader.loadImage("title");
    runGc();
    System.gc();
    logo = loader.loadImage(new StringBuffer().append("kungfu").append(languageIndex).toString());
    logoStep = 0;
    clearPending = true;
    fadeState = 0;
    // The logo starts 208 px right of centre and slides in on the logo screen.
    logoStart = 208;
    logoOffset = 208;
    advanceProgress();
    advanceProgress();
    store = new SaveStore("Game");
    runGc();
    System.gc();
    ajImage = loader.loadImage("aj1");
    runGc();
    System.gc();
    stripeImage = loader.loadImage("xuantiao");
    int i = 0;
    while (i < trophyFrames.length) {
      trophyFrames[i] = 0;
      ++i;
    }
    loadCounter = 0;
    advanceProgress();
    fontRenderer = new FontRenderer();
    runGc();
    System.gc();
    fontImage = loader.loadImage(Constants.fontNames[0]);
    runGc();
    System.gc();
    fontMedium = loader.loadImage(new StringBuffer().append(Constants.fontNames[0]).append("L").toString());
    runGc();
    System.gc();
    fontImage1 = loader.loadImage(new StringBuffer().append(Constants.fontNames[0]).append("1").toString());
    runGc();
    System.gc();
    fontImageXL = loader.loadImage(new StringBuffer().append(Constants.fontNames[0]).append("XL").toString());
    // The bitmap font uses 7 x 11 cells, the same cell size the text panes were built with.
    fontRenderer.setFont(fontImage, 7, 11);
    fontRenderer.mapChars(0, 26, 36, Constants.charMaps[0]);
    if (languageIndex == 1) {
      runGc();
      System.gc();
      loadingImage = loader.loadImage("anykey");
      iconImage = loader.loadImage("iconyayun");
    }
    advanceProgress();
    currentLevel = 0;
    advanceProgress();
    // Record 1 holds a single byte, the volume. When missing, volume 4 with sound on is written;
    // otherwise sound is on only for a volume above 0.
    byte[] data = store.read(1);
    if (data == null) {
      byte[] bytes = new byte[1];
      soundOn = true;
      soundLevel = 4;
      bytes[0] = soundLevel;
      store.write(1, bytes);
    }
    else {
      soundLevel = data[0];
      soundOn = (soundLevel > 0);
    }
    advanceProgress();
    // Record 2 is the profile: nameSaved, playerName, unlockedStages, currentLevel and totalScore,
    // in this order. tickExit and saveScore write the same layout, so a field change must be made
    // in every writer and in this reader.
    byte[] profile = store.read(2);
    DataInputStream dis;
    if (profile != null) {
      dis = new DataInputStream(new ByteArrayInputStream(profile));
      try {
        nameSaved = dis.readBoolean();
        playerName = dis.readUTF();
        unlockedStages = dis.readInt();
        currentLevel = dis.readInt();
        totalScore = dis.readInt();
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    else {
      // No profile yet: the name AAA and the current field values are written, and nameSaved stays
      // false until a name is entered.
      playerName = "AAA";
      ByteArrayOutputStream bas = new ByteArrayOutputStream();
      DataOutputStream ds = new DataOutputStream(bas);
      try {
        ds.writeBoolean(nameSaved);
        ds.writeUTF(playerName);
        ds.writeInt(unlockedStages);
        ds.writeInt(currentLevel);
        ds.writeInt(totalScore);
        ds.close();
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
      store.write(2, bas.toByteArray());
    }
    // Each level's table is read from record 3 + level when present and then written back, so
    // every table record exists after the first load.
    int i2 = 0;
    while (i2 < levelIndices.length) {
      loadRecords(i2);
      ++i2;
    }
    savedStartIndex = startIndex;
    random = new Random();
    // The main menu is built only after settings and profile are loaded.
    menu = new MenuScene(this);
    int i3 = 0;
    while (i3 < levelIndices.length) {
      saveRecords(i3);
      ++i3;
    }
    advanceProgress();
  }
  
  /**
   * Frees the result images first. With a game already active, as when coming back from help,
   * pause or the in-game menu, the running scene is kept. Otherwise any old scene is disposed and
   * a new SceneManager is created and given its first update.
   */
  private void enterGame() {
    unloadScreen();
    if (gameActive) return;
    if (stage != null) {
      stage.disposeScene(levelIndices[currentLevel]);
      stage = null;
      System.gc();
    }
    if (soundOn) {
      if (soundState != 0) soundState = 0;
    }
    stage = new SceneManager(this);
    stage.updateScene(levelIndices[currentLevel]);
    gameActive = true;
  }
  
  /**
   * The scene decides the next screen; its return value goes straight to advanceState.
   */
  private int tickScene() {
    return stage.stepScene(levelIndices[currentLevel]);
  }
  
  private void drawGameScene(Graphics g) {
    stage.paintScene(levelIndices[currentLevel], g);
  }
  
  /**
   * Leave handler of play. An active game keeps its scene so overlay screens can draw it behind
   * them; otherwise the scene is disposed.
   */
  private void endStage() {
    if (gameActive) return;
    stage.disposeScene(levelIndices[currentLevel]);
    stage = null;
  }
  
  /**
   * Key handlers of play pass the current stage id along with the key.
   */
  private void forwardKeyPress(int key) {
    stage.keyPressed(levelIndices[currentLevel], key);
  }
  
  private void forwardKeyRelease(int key) {
    stage.keyReleased(levelIndices[currentLevel], key);
    return;
  }
  
  public void enterQuitConfirm() {}
  
  /**
   * Once the dialog is closed and its stripes have shrunk to 0, returns to the in-game menu (-13).
   * Confirm leaves earlier through onKeyQuitConfirm.
   */
  public int tickQuitConfirm() {
    if (dialogShowing) return -1;
    if (dialogAnim == 0) state = -13;
    return -1;
  }
  
  public void leaveQuitConfirm() {}
  
  /**
   * Draws the running scene behind the dialog, so stage must exist while this screen shows.
   */
  public void drawQuitConfirm(Graphics g) {
    g.setClip(0, 0, 208, 208);
    g.setColor(1971015);
    g.fillRect(0, 0, 208, 208);
    
    stage.drawScene(levelIndices[currentLevel], g);
    drawDialog(g, dialogShowing);
    if (dialogOpen) {
      if (languageIndex == 0) {
        fontRenderer.drawString(g, GameText.confirmPrompt[languageIndex], 104, 84, 17, fontImage, 7, 11);
      }
      else {
        g.setColor(0);
        g.drawString(GameText.confirmPrompt[languageIndex], 104, 84, 17);
      }
      Decor.drawSoftKey(g, frameImage, GameText.okBackLabels[0], 1);
      Decor.drawSoftKey(g, frameImage, GameText.okBackLabels[1], 2);
    }
  }
  
  /**
   * Code 10 abandons the game: it disposes the scene, clears gameActive and rebuilds the menu at
   * cursor 0. Code 3 closes the dialog, and tickQuitConfirm then returns to the start menu.
   */
  public void onKeyQuitConfirm(int cmd) {
    switch (cmd) {
      case 10: {
        if (gameActive) {
          if (stage != null) {
            stage.disposeScene(levelIndices[currentLevel]);
            stage = null;
          }
          gameActive = false;
        }
        menu = null;
        menu = new MenuScene(this);
        menuIndex = 0;
        MenuScene.cursor = 0;
        state = -4;
        break;
      }
      case 3: {
        if (dialogOpen) {
          dialogShowing = false;
          dialogOpen = false;
        }
        break;
      }
    }
  }
  
  public void onKeyQuitConfirmRelease(int key) {}
  
  /**
   * stateTimer 20 marks a normal entry; tickExit branches on it.
   */
  private void enterExit() {
    background = loader.loadImage("last");
    stateTimer = 20;
    mainText.setText(GameText.quitPrompt[languageIndex]);
    mainText.setBounds(208, 208);
  }
  
  /**
   * With stateTimer at any value but 20, it saves the profile in the record-2 layout, releases the
   * scene and ends the app. With 20, as enterExit leaves it, it waits for the dialog to close and
   * then returns to the main menu.
   */
  private int tickExit() {
    // While inMarket is set, this screen stays until onKeyExit ends the app.
    if (inMarket) return -1;
    if (soundOn) {
      if (soundState != 0) soundState = 0;
    }
    if (stateTimer == 20) {}
    else {
      ByteArrayOutputStream bas = new ByteArrayOutputStream();
      DataOutputStream ds = new DataOutputStream(bas);
      try {
        ds.writeBoolean(nameSaved);
        ds.writeUTF(playerName);
        ds.writeInt(unlockedStages);
        ds.writeInt(currentLevel);
        ds.writeInt(totalScore);
        ds.close();
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
      store.write(2, bas.toByteArray());
      releaseStage();
      stop();
      parent.destroyApp(true);
    }
    menu.update();
    if (dialogShowing) return -1;
    // The return below sits outside both ifs, so the tick always returns -1.
    if (dialogAnim == 0) 
      if (stateTimer == 20) state = -4;
      return -1;
  }
  
  /**
   * The link page draws background and fixed text lines in the system font, with the two soft-key
   * labels in the bottom corners; otherwise the quit prompt shows in the dialog.
   */
  private void drawExit(Graphics g) {
    if (inMarket) {
      g.setClip(0, 0, 208, 208);
      g.setColor(1841947);
      g.fillRect(0, 0, 208, 208);
      g.drawImage(background, 104, 208 - background.getHeight() >> 1, 17);
      g.setColor(16777215);
      g.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", 104, 54, 17);
      g.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053", 104, 84, 17);
      g.drawString("wap.games.example", 104, 114, 17);
      g.setColor(16711680);
      g.drawString("\u786e\u8ba4", 1, 207, 36);
      g.setColor(16777215);
      g.drawString("\u9000\u51fa", 207, 207, 40);
    }
    else {
      g.setClip(0, 0, 208, 208);
      g.setColor(1971015);
      g.fillRect(0, 0, 208, 208);
      menu.drawBackground(g);
      drawDialog(g, dialogShowing);
      if (dialogOpen) {
        if (languageIndex == 0) {
          mainText.drawFont(g, 0, 0, 16777215, 0, fontImage);
        }
        else {
          mainText.drawPlain(g, 0, 0, 16777215, 0);
        }
        Decor.drawSoftKey(g, frameImage, GameText.okBackLabels[0], 1);
        Decor.drawSoftKey(g, frameImage, GameText.okBackLabels[1], 2);
      }
    }
  }
  
  private void leaveExit() {}
  
  /**
   * On the dialog, confirm switches to the link page and back closes the dialog. On the link page,
   * confirm asks the platform to open a link and then ends the app, and back just ends it.
   */
  private void onKeyExit(int cmd) {
    if (inMarket) {
      switch (cmd) {
        case 10: {
          try {
            parent.platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
          }
          catch (Exception ex) {
            // A failed request is ignored, and the app ends anyway.
            ex.toString();
          }
          stop();
          parent.destroyApp(true);
          break;
        }
        case 3: {
          stop();
          parent.destroyApp(true);
          break;
        }
      }
    }
    else {
      switch (cmd) {
        case 10: {
          inMarket = true;
          break;
        }
        case 3: {
          if (dialogOpen) {
            dialogShowing = false;
            dialogOpen = false;
          }
          break;
        }
      }
    }
  }
  
  private void onKeyExitRelease(int key) {}
  
  /**
   * The pane is 188 px wide and as tall as its text; tickAbout scrolls it through that height plus
   * boxHeight.
   */
  private void enterAbout() {
    mainText.setText(GameText.aboutText[languageIndex]);
    mainText.setBounds(188, mainText.getHeight(languageIndex));
    stateTimer = 0;
    boxHeight = 85;
  }
  
  /**
   * The about text scrolls by itself. stateTimer climbs one per frame up to text height plus
   * boxHeight and then restarts at 0. drawAbout places the text at 149 - stateTimer, so it rises
   * from below.
   */
  private int tickAbout() {
    if (dialogOpen) {
      if (stateTimer < mainText.getHeight(languageIndex) + boxHeight) {
        ++stateTimer;
      }
      else {
        stateTimer = 0;
      }
    }
    menu.update();
    if (dialogShowing) return -1;
    if (dialogAnim == 0) state = -4;
    return -1;
  }
  
  private void drawAbout(Graphics g) {
    g.setClip(0, 0, 208, 208);
    g.setColor(1971015);
    g.fillRect(0, 0, 208, 208);
    menu.drawBackground(g);
    drawDialog(g, dialogShowing);
    if (dialogOpen) {
      if (languageIndex == 0) {
        mainText.drawRangeFont(g, 10, 149 - stateTimer, 16777215, 50, 145);
      }
      else {
        mainText.drawRangePlain(g, 10, 149 - stateTimer, 16777215, 50, 135);
      }
      Decor.drawSoftKey(g, frameImage, GameText.okBackLabels[0], 1);
    }
    Decor.drawSoftKey(g, frameImage, GameText.okBackLabels[0], 1);
  }
  
  /**
   * Only confirm acts: it closes the dialog, and tickAbout then returns to the main menu once the
   * stripes are gone.
   */
  private void onKeyAbout(int key) {
    switch (key) {
      case 10: {
        if (dialogOpen) {
          dialogShowing = false;
          dialogOpen = false;
        }
        break;
      }
    }
  }
  
  private void onKeyAboutRelease(int key) {}
  
  public void onIdle() {}
  
  /**
   * Enter handler of the logo screen; clears the blink counter and the key flag.
   */
  private void enterLogo() {
    stateTimer = 0;
    startPressed = 0;
  }
  
  public void unloadBackground() {
    background = null;
    loadingImage = null;
    iconImage = null;
    System.gc();
  }
  
  /**
   * Example: after the first tick sets fadeState to 2, logoOffset goes 176, 144, ... 16, -16 and
   * then 0, eight more ticks. From then on stateTimer cycles 0..10 and drawLogo shows the prompt
   * while it is under 5, so the prompt blinks.
   */
  private int tickLogo() {
    if (soundOn) {
      if (soundState != 1) soundState = 1;
    }
    if (fadeState == 0) fadeState = 2;
    else if (fadeState == 2) {
      if (logoOffset > 0) {
        logoOffset -= 32;
      }
      else {
        logoOffset = 0;
        if (stateTimer < 10) ++stateTimer;
        else stateTimer = 0;
      }
    }
    if (startPressed == 1) return -4;
    return -1;
  }
  
  /**
   * The logo is drawn top-centred at 104 + logoOffset over the full background; the prompt and
   * corner icon appear only when logoOffset is 0.
   */
  private void drawLogo(Graphics g) {
    g.setClip(0, 0, 208, 208);
    g.setColor(0);
    g.fillRect(0, 0, 208, 208);
    if (background == null) return;
    g.setClip(0, 0, 208, 208);
    g.drawImage(background, 0, 0, 0);
    g.drawImage(logo, 104 + logoOffset, 5, 17);
    if (stateTimer < 5 && logoOffset == 0) {
      if (languageIndex == 0) {
        fontRenderer.drawString(g, GameText.pressAnyKeyText[languageIndex], 104, 168, 17, fontMedium, 9, 17);
      }
      else {
        g.drawImage(loadingImage, (208 - loadingImage.getWidth() >> 1), 168, 0);
      }
    }
    if (logoOffset == 0) g.drawImage(iconImage, 5, 208 - iconImage.getHeight() - 5, 0);
    // The white flood is drawn last, so it covers the whole frame once; logoStep and clearPending
    // keep it from repeating.
    if (clearPending && logoStep == 0 && logoOffset <= 0) {
      g.setClip(0, 0, 208, 208);
      g.setColor(16777215);
      g.fillRect(0, 0, 208, 208);
      ++logoStep;
      clearPending = false;
    }
  }
  
  /**
   * Keys count only after the logo has settled; a key translated to -1 is ignored.
   */
  private void onKeyLogo(int key) {
    if (logoOffset == 0) {
      if (key != -1) {
        startPressed = 1;
      }
    }
  }
  
  private void onKeyLogoRelease(int key) {}
  
  /**
   * Help text is 188 px wide for languageIndex 0 and 58 px otherwise, shown in an 85 px scroll
   * box.
   */
  public void enterHelp() {
    mainText.setText(GameText.helpText[languageIndex]);
    if (languageIndex == 0) {
      mainText.setBounds(188, mainText.getHeight(languageIndex));
    }
    else {
      mainText.setBounds(58, mainText.getHeight(languageIndex));
    }
    initScroll(mainText, 85);
  }
  
  /**
   * thumbHeight is the scroll thumb length. It exceeds boxHeight when the text fits, and
   * drawScrollBox treats that as "no scroll bar". Example: text 185, box 85 gives overflow 100 and
   * step 100 / 10 = 10. Then s = 85 / 10 = 8 and thumb = 85 % 10 + 7 * 10 = 75. The offset runs
   * 0..100 and the thumb moves offset / 10 = 0..10 px, so its end reaches 75 + 10 = 85, the box
   * bottom.
   */
  public void initScroll(TextPane pane, int h) {
    stateTimer = 0;
    thumbHeight = 0;
    boxHeight = h;
    scrollUp = false;
    scrollDown = false;
    if (pane.getHeight(languageIndex) - boxHeight > 10) {
      int s = boxHeight / ((pane.getHeight(languageIndex) - boxHeight) / 10);
      thumbHeight = boxHeight % ((pane.getHeight(languageIndex) - boxHeight) / 10) + (s - 1) * ((pane.getHeight(languageIndex) - boxHeight) / 10);
    }
    else {
      thumbHeight = boxHeight - (pane.getHeight(languageIndex) - boxHeight);
    }
  }
  
  /**
   * stateTimer is the scroll offset, kept in 0..text height - boxHeight. scrollUp raises it so the
   * text moves up, scrollDown lowers it. Example: text 185 and box 85 give offsets 0, 10, ...,
   * 100, where it stops.
   */
  public void updateScroll(TextPane pane) {
    if (scrollUp) {
      stateTimer += 10;
      if (stateTimer > pane.getHeight(languageIndex) - boxHeight) stateTimer = pane.getHeight(languageIndex) - boxHeight;
    }
    if (scrollDown) {
      stateTimer -= 10;
      if (stateTimer < 0) stateTimer = 0;
    }
  }
  
  /**
   * With a bar, the text is clipped to boxHeight rows from textY and shifted up by the offset; the
   * bar is an outline boxW wide at (boxX, boxY). The thumb moves down offset / 10 px, or offset %
   * 10 px when the text exceeds the box by 10 or less. Example of the small case: text 90 and box
   * 85 give a thumb of 80 and offsets 0..5.
   */
  public void drawScrollBox(Graphics g, TextPane pane, int textX, int textY, int boxX, int boxY, int boxW, int rangeTop, int rangeBottom) {
    // a scroll bar is shown only when the text is taller than the box
    if (thumbHeight > 0 && thumbHeight < boxHeight) {
      if (languageIndex == 0) {
        g.setClip(textX, textY, 188, boxHeight);
        pane.drawRangeFont(g, textX, textY - stateTimer, 16777215, rangeTop, rangeBottom);
      }
      else {
        g.setClip(0, textY, 208, boxHeight);
        pane.drawRangePlain(g, textX, textY - stateTimer, 16777215, rangeTop, rangeBottom);
      }
      g.setClip(0, 0, 208, 208);
      g.setColor(16777215);
      g.drawRect(boxX, boxY, boxW, boxHeight);
      if (pane.getHeight(languageIndex) - boxHeight > 10) g.fillRect(boxX, boxY + (stateTimer / 10), boxW, thumbHeight);
      else g.fillRect(boxX, boxY + (stateTimer % 10), boxW, thumbHeight);
    }
    else {
      g.setClip(0, 0, 208, 208);
      if (languageIndex == 0) {
        // Without scrolling, the text is centred vertically between textY and rangeBottom + 12.
        pane.drawRangeFont(g, textX, textY + ((rangeBottom - textY + 12 - pane.getHeight(languageIndex) >> 1)), 16777215, rangeTop, rangeBottom);
      }
      else {
        pane.drawRangePlain(g, textX, textY + ((rangeBottom - textY + 12 - pane.getHeight(languageIndex) >> 1)), 16777215, rangeTop, rangeBottom);
      }
    }
  }
  
  /**
   * Help closes like the other dialogs: once closed with the stripes at 0, it returns to the main
   * menu, or to the in-game menu (-13) while a game is active. The final return is outside the
   * ifs.
   */
  public int tickHelp() {
    updateScroll(mainText);
    if (!gameActive) menu.update();
    if (dialogShowing) return -1;
    if (dialogAnim == 0) 
      if (!gameActive) state = -4;
      else state = -13;
      return -1;
  }
  
  /**
   * The scroll box starts at y 60 with the bar at x 200, 4 px wide; the text starts at x 10 for
   * languageIndex 0 and at x 75 otherwise.
   */
  public void drawHelp(Graphics g) {
    if (!gameActive) menu.drawBackground(g);
    else stage.drawScene(levelIndices[currentLevel], g);
    drawDialog(g, dialogShowing);
    if (dialogOpen) {
      if (languageIndex == 0) drawScrollBox(g, mainText, 10, 60, 200, 60, 4, 50, 145);
      else drawScrollBox(g, mainText, 75, 60, 200, 60, 4, 50, 145);
      Decor.drawSoftKey(g, frameImage, GameText.okBackLabels[0], 1);
    }
  }
  
  /**
   * Scroll keys start scrolling only while the dialog is open; onKeyHelpRelease clears the flags
   * whether or not it is open.
   */
  public void onKeyHelp(int key) {
    switch (key) {
      case 10: {
        if (dialogOpen) {
          dialogShowing = false;
          dialogOpen = false;
        }
        break;
      }
      case 50: {
        if (dialogOpen) scrollDown = true;
        break;
      }
      case 56: {
        if (dialogOpen) scrollUp = true;
        break;
      }
      case 8: {
        if (dialogOpen) scrollUp = true;
        break;
      }
      case 2: {
        if (dialogOpen) scrollDown = true;
        break;
      }
    }
  }
  
  public void onKeyHelpRelease(int key) {
    switch (key) {
      case 50: {
        scrollDown = false;
        break;
      }
      case 56: {
        scrollUp = false;
        break;
      }
      case 8: {
        scrollUp = false;
        break;
      }
      case 2: {
        scrollDown = false;
        break;
      }
    }
  }
  
  /**
   * keepSoundEdits comes from hideNotify. When the sound menu is re-entered after a pause, its
   * unsaved menuMode, soundToggle and sliderLevel are kept instead of being reloaded.
   */
  public void enterSoundMenu() {
    if (!keepSoundEdits) {
      menuMode = 0;
      soundToggle = soundOn;
      sliderLevel = soundLevel;
    }
    if (keepSoundEdits) {
      keepSoundEdits = false;
    }
    // With the edited toggle on, soundState is set to 1 on entry.
    if (soundToggle && soundState != 1) {
      soundState = 1;
    }
  }
  
  /**
   * Returns to the main menu, or to the in-game menu while a game is active, once the dialog has
   * closed.
   */
  public int tickSoundMenu() {
    if (!gameActive) menu.update();
    if (dialogShowing) return -1;
    if (dialogAnim == 0) {
      if (!gameActive) state = -4;
      else state = -13;
    }
    return -1;
  }
  
  /**
   * The focused row uses fontImage (or white system text) and the brighter arrow colour, the other
   * row fontImage1 and the dimmer colour. The volume number shifts by digit count to stay centred:
   * 0 at x 142, 10..90 at 138, 100 at 134.
   */
  public void drawSoundMenu(Graphics g) {
    g.setClip(0, 0, 208, 208);
    g.setColor(1971015);
    g.fillRect(0, 0, 208, 208);
    if (!gameActive) menu.drawBackground(g);
    else stage.drawScene(levelIndices[currentLevel], g);
    drawDialog(g, dialogShowing);
    if (dialogOpen) {
      if (menuMode == 0) {
        if (languageIndex == 0) {
          fontRenderer.drawString(g, GameText.soundMenuText[languageIndex][1], 54, 84, 0, fontImage, 7, 11);
          fontRenderer.drawString(g, GameText.soundMenuText[languageIndex][2], 54, 114, 0, fontImage1, 7, 11);
        }
        else {
          g.setColor(16777215);
          g.drawString(GameText.soundMenuText[languageIndex][1], 54, 84, 0);
          g.setColor(7829367);
          g.drawString(GameText.soundMenuText[languageIndex][2], 54, 114, 0);
        }
        Decor.drawArrow(g, 124, 87, 0, 16776960);
        Decor.drawArrow(g, 159, 87, 1, 16776960);
        Decor.drawArrow(g, 124, 117, 0, 9737364);
        Decor.drawArrow(g, 159, 117, 1, 9737364);
        if (languageIndex == 0) {
          if (soundToggle) fontRenderer.drawString(g, GameText.soundMenuText[languageIndex][3], 144, 114, 17, fontImage1, 7, 11);
          else fontRenderer.drawString(g, GameText.soundMenuText[languageIndex][4], 144, 114, 17, fontImage1, 7, 11);
        }
        else {
          g.setColor(7829367);
          if (soundToggle) g.drawString(GameText.soundMenuText[languageIndex][3], 144, 114, 17);
          else g.drawString(GameText.soundMenuText[languageIndex][4], 144, 114, 17);
        }
        if (sliderLevel > 0 && sliderLevel < 10) {
          fontRenderer.drawString(g, new StringBuffer().append(sliderLevel * 10).append("").toString(), 138, 84, 0, fontImage, 7, 11);
        }
        else if (sliderLevel == 0) {
          fontRenderer.drawString(g, new StringBuffer().append(sliderLevel * 10).append("").toString(), 142, 84, 0, fontImage, 7, 11);
        }
        else if (sliderLevel == 10) {
          fontRenderer.drawString(g, new StringBuffer().append(sliderLevel * 10).append("").toString(), 134, 84, 0, fontImage, 7, 11);
        }
      }
      else {
        if (languageIndex == 0) {
          fontRenderer.drawString(g, GameText.soundMenuText[languageIndex][1], 54, 84, 0, fontImage1, 7, 11);
          fontRenderer.drawString(g, GameText.soundMenuText[languageIndex][2], 54, 114, 0, fontImage, 7, 11);
        }
        else {
          g.setColor(7829367);
          g.drawString(GameText.soundMenuText[languageIndex][1], 54, 84, 0);
          g.setColor(16777215);
          g.drawString(GameText.soundMenuText[languageIndex][2], 54, 114, 0);
        }
        Decor.drawArrow(g, 124, 87, 0, 9737364);
        Decor.drawArrow(g, 159, 87, 1, 9737364);
        Decor.drawArrow(g, 124, 117, 0, 16776960);
        Decor.drawArrow(g, 159, 117, 1, 16776960);
        if (languageIndex == 0) {
          if (soundToggle) fontRenderer.drawString(g, GameText.soundMenuText[languageIndex][3], 144, 114, 17, fontImage, 7, 11);
          else fontRenderer.drawString(g, GameText.soundMenuText[languageIndex][4], 144, 114, 17, fontImage, 7, 11);
        }
        else {
          g.setColor(16777215);
          if (soundToggle) g.drawString(GameText.soundMenuText[languageIndex][3], 144, 114, 17);
          else g.drawString(GameText.soundMenuText[languageIndex][4], 144, 114, 17);
        }
        if (sliderLevel > 0 && sliderLevel < 10) {
          fontRenderer.drawString(g, new StringBuffer().append(sliderLevel * 10).append("").toString(), 138, 84, 0, fontImage1, 7, 11);
        }
        else if (sliderLevel == 0) {
          fontRenderer.drawString(g, new StringBuffer().append(sliderLevel * 10).append("").toString(), 142, 84, 0, fontImage1, 7, 11);
        }
        else if (sliderLevel == 10) {
          fontRenderer.drawString(g, new StringBuffer().append(sliderLevel * 10).append("").toString(), 134, 84, 0, fontImage1, 7, 11);
        }
      }
      Decor.drawSoftKey(g, frameImage, GameText.okBackLabels[0], 1);
    }
  }
  
  /**
   * Keys 2/50 and 8/56 move focus between rows. On the toggle row either side key flips sound at
   * once; on the volume row they step sliderLevel by 2 while it is above 0 or below 10. Confirm
   * copies both edits into soundLevel and soundOn, writes record 1 and closes the dialog; no case
   * handles back.
   */
  public void onKeySoundMenu(int key) {
    switch (key) {
      case 2:
      case 50: {
        if (dialogOpen && menuMode == 1) menuMode = 0;
        break;
      }
      case 4:
      case 52: {
        if (dialogOpen) {
          if (menuMode == 1) {
            if (!soundToggle) {
              soundToggle = true;
              soundState = 1;
            }
            else {
              soundToggle = false;
              soundState = 0;
            }
          }
          else if (sliderLevel > 0) {
            sliderLevel -= 2;
          }
        }
        break;
      }
      case 6:
      case 54: {
        if (dialogOpen) {
          if (menuMode == 1) {
            if (soundToggle) {
              soundToggle = false;
              soundState = 0;
            }
            else {
              soundToggle = true;
              soundState = 1;
            }
          }
          else if (sliderLevel < 10) {
            sliderLevel += 2;
          }
        }
        break;
      }
      case 8:
      case 56: {
        if (dialogOpen && menuMode == 0) menuMode = 1;
        break;
      }
      case 10: {
        if (dialogOpen) {
          soundLevel = sliderLevel;
          soundOn = soundToggle;
          // Only the level is stored; loadAssets later sets soundOn from level > 0.
          byte[] bytes = new byte[1];
          bytes[0] = soundLevel;
          store.write(1, bytes);
          dialogShowing = false;
          dialogOpen = false;
        }
        break;
      }
    }
  }
  
  public void onKeySoundMenuRelease(int key) {}
  
  /**
   * Enter handler of the in-game menu (-13), drawn over the running scene. The word strips for
   * languageIndex 1 load only when missing and are dropped by leaveStartMenu.
   */
  private void enterStartMenu() {
    if (languageIndex == 1 && wordImage4 == null) {
      runGc();
      System.gc();
      wordImage4 = loader.loadImage("word4");
      runGc();
      System.gc();
      wordImage41 = loader.loadImage("word41");
    }
    // Slots {2, 0, 1} put item 0 in the centre row, matching menuIndex 0.
    if (pendingReset) {
      menu.slots[0] = 2;
      menu.slots[1] = 0;
      menu.slots[2] = 1;
      menuIndex = 0;
      pendingReset = false;
    }
  }
  
  public void leaveStartMenu() {
    wordImage4 = null;
    wordImage41 = null;
    System.gc();
  }
  
  private int tickStartMenu() {
    if (soundOn) soundState = 0;
    return -1;
  }
  
  /**
   * Rows at y 75, 95 and 115 show the items in menu.slots; the centre row, slots[1], is drawn
   * again in fontMedium as the selection. For languageIndex 1 each row shows one tenth of the word
   * strip, frame Constants.wordFrames[item], and the centre row uses wordImage4.
   */
  public void drawStartMenu(Graphics g) {
    g.setClip(0, 0, 208, 208);
    g.setColor(0);
    g.fillRect(0, 0, 208, 208);
    stage.drawScene(levelIndices[currentLevel], g);
    drawStripes(g, 0);
    if (languageIndex == 0) {
      for (int i = 0; i < 3; i++) {
        fontRenderer.drawString(g, GameText.menuItems[languageIndex][menu.slots[i]], 104, 75 + i * 20, 17, fontImageAlt, 9, 17);
      }
      fontRenderer.drawString(g, GameText.menuItems[languageIndex][menu.slots[1]], 104, 95, 17, fontMedium, 9, 17);
    }
    else {
      for (int i = 0; i < 3; i++) {
        g.setClip(208 - wordImage41.getWidth() >> 1, 76 + i * 20, wordImage41.getWidth(), wordImage41.getHeight() / 10);
        g.drawImage(wordImage41, 208 - wordImage41.getWidth() >> 1, 76 + i * 20 - Constants.wordFrames[menu.slots[i]] * wordImage41.getHeight() / 10, 0);
      }
      g.setClip(208 - wordImage4.getWidth() >> 1, 96, wordImage4.getWidth(), wordImage4.getHeight() / 10);
      g.drawImage(wordImage4, 208 - wordImage4.getWidth() >> 1, 96 - Constants.wordFrames[menu.slots[1]] * wordImage4.getHeight() / 10, 0);
    }
    Decor.drawSoftKey(g, frameImage, GameText.okBackLabels[0], 1);
    Decor.drawSoftKey(g, frameImage, GameText.okBackLabels[1], 2);
  }
  
  /**
   * Up and down rotate all three slots together with menuIndex, wrapping over 0..2. Example: slots
   * {2, 0, 1} with menuIndex 0; key 2 gives menuIndex 2 and slots {1, 2, 0}, so the centre slot
   * still matches. Back (3) resumes play.
   */
  private void onKeyStartMenu(int key) {
    switch (key) {
      case 2:
      case 50: {
        if (menuIndex > 0) --menuIndex;
        else menuIndex = 2;
        for (int i = 0; i < 3; i++) {
          if (menu.slots[i] > 0) menu.slots[i]--;
          else menu.slots[i] = 2;
        }
        break;
      }
      case 3: {
        state = -5;
        break;
      }
      case 8:
      case 56: {
        if (menuIndex < 2) ++menuIndex;
        else menuIndex = 0;
        for (int i = 0; i < 3; i++) {
          if (menu.slots[i] < 2) menu.slots[i]++;
          else menu.slots[i] = 0;
        }
        break;
      }
      case 10: {
        switch (menuIndex) {
          case 0: {
            state = -5;
            return;
          }
          case 1: {
            // Help and quit start with the dialog closed but dialogShowing set, so drawDialog
            // animates it open.
            dialogShowing = true;
            dialogAnim = 0;
            dialogOpen = false;
            state = -11;
            return;
          }
          case 2: {
            dialogShowing = true;
            dialogAnim = 0;
            dialogOpen = false;
            state = -6;
            return;
          }
        }
        break;
      }
    }
  }
  
  private void onKeyStartMenuRelease(int key) {}
  
  private void enterSoundCheck() {
    soundAllowed = true;
  }
  
  /**
   * Matches the loaded settings to SoundSupport.enabled and goes on to the logo (-9) after one
   * tick. A saved level above 0 makes sound follow support; a level of 0 with support present is
   * raised to 4 with sound on; level 0 without support leaves both as loaded.
   */
  private int tickSoundCheck() {
    if (SoundSupport.enabled) soundAllowed = true;
    else soundAllowed = false;
    if (soundLevel > 0) {
      soundOn = soundAllowed;
    }
    else if (soundAllowed) {
      soundLevel = 4;
      soundOn = soundAllowed;
    }
    state = -9;
    return -1;
  }
  
  public void drawEmpty(Graphics g) {}
  
  private void onKeySoundCheck(int key) {}
  
  private void onKeySoundCheckRelease(int key) {}
  
  /**
   * Images load only when lockImage is null, that is, after leaveStageSelect released them. The map
   * starts closed: slideX 208 keeps the texts off screen and slideY starts at (map height / 5) / 2
   * + 2.
   */
  private void enterStageSelect() {
    // The main menu's leave handler runs here because this screen is reached from it.
    menu.leave();
    if (lockImage == null) {
      for (int i = 0; i < iconImages.length; i++) {
        runGc();
        System.gc();
        iconImages[i] = loader.loadImage(new StringBuffer().append("icon").append(i + 1).toString());
      }
      runGc();
      System.gc();
      lockImage = loader.loadImage("lock");
      runGc();
      System.gc();
      pointImage = loader.loadImage("liangdian");
      runGc();
      System.gc();
      worldImage = loader.loadImage("world");
    }
    if (languageIndex == 1 && word5Image == null) {
      runGc();
      System.gc();
      word6Image = loader.loadImage("word6");
      runGc();
      System.gc();
      word5Image = loader.loadImage("word5");
    }
    moveUp = false;
    moveRight = false;
    arcSize = 0;
    // The marker starts on the current stage, already at its target.
    markerX = stagePoints[3 * levelIndices[currentLevel]];
    markerY = stagePoints[3 * levelIndices[currentLevel] + 1];
    targetX = markerX;
    targetY = markerY;
    // Example: a 100 px map gives slideY 12. drawStageSelect skips the map at that value and
    // otherwise clips it to height - 10 * slideY, centred. Each step of 2 opens 20 more rows.
    slideY = (worldImage.getHeight() / 5 >> 1) + 2;
    slideX = 208;
    markerXDone = false;
    markerYDone = false;
    worldPhase = 0;
    goBack = true;
    if (languageIndex == 0) {
      mainText.setText(GameText.stageNames[languageIndex][levelIndices[currentLevel]]);
      mainText.setBounds(208, 32);
      menuText.setText(GameText.stageDescriptions[languageIndex][levelIndices[currentLevel]]);
      menuText.setBounds(104, 32);
    }
  }
  
  /**
   * Drops the map images; lockImage being null makes the next entry load them again.
   */
  public void leaveStageSelect() {
    for (int i = 0; i < iconImages.length; i++) {
      iconImages[i] = null;
    }
    lockImage = null;
    pointImage = null;
    worldImage = null;
    word6Image = null;
    word5Image = null;
    System.gc();
  }
  
  /**
   * Texts slide in 32 px per tick (208, 176, ... 16, -16, then 0). In phase 0 slideY falls by 2
   * per tick and phase 1 starts when it reaches 0. In phase 1 the marker steps 10 px in x toward
   * targetX and snaps to it on overshoot, setting markerXDone. Phase 2 reverses both slides and
   * then leaves.
   */
  private int tickStageSelect() {
    if (soundOn && soundState != 1) soundState = 1;
    // phase 0 opens the map, phase 1 moves the marker, phase 2 closes the map
    if (worldPhase == 0) {
      if (slideX > 0) slideX -= 32;
      else slideX = 0;
      if (slideY > 0) {
        slideY -= 2;
      }
      else {
        slideY = 0;
        worldPhase = 1;
      }
    }
    else if (worldPhase == 1) {
      if (slideX > 0) slideX -= 32;
      else slideX = 0;
      if (moveRight) {
        markerX += 10;
        if (markerX > targetX) {
          markerX = targetX;
          markerXDone = true;
        }
      }
      else {
        markerX -= 10;
        if (markerX < targetX) {
          markerX = targetX;
          markerXDone = true;
        }
      }
      if (moveUp) {
        markerY -= 5;
        if (markerY < targetY) {
          markerY = targetY;
          markerYDone = true;
        }
      }
      else {
        markerY += 5;
        if (markerY > targetY) {
          markerY = targetY;
          markerYDone = true;
        }
      }
    }
    else if (worldPhase == 2) {
      if (slideX < 208) slideX += 32;
      else slideX = 208;
      if (slideY < (worldImage.getHeight() / 5 >> 1) + 2) {
        slideY += 2;
      }
      else {
        slideY = (worldImage.getHeight() / 5 >> 1) + 2;
        // goBack (back key) returns to the main menu. A chosen stage goes on to its intro
        // dialog (-23).
        if (goBack) state = -4;
        else state = -23;
      }
    }
    return -1;
  }
  
  /**
   * The map is skipped while fully closed; otherwise slideY * 5 rows are hidden at its top and
   * bottom. Example: a 100 px map with slideY 6 shows rows 30..70.
   */
  public void drawStageSelect(Graphics g) {
    g.setClip(0, 0, 208, 208);
    g.setColor(1246799);
    g.fillRect(0, 0, 208, 208);
    int mapX = 0;
    int mapY = 45;
    int titleY = 10;
    int iconX = 10;
    int iconY = mapY + worldImage.getHeight() + 10;
    int textX = 99;
    int textY = iconY;
    if (slideY != (worldImage.getHeight() / 5 >> 1) + 2) {
      g.setClip(mapX, mapY + slideY * 5, worldImage.getWidth(), worldImage.getHeight() - (slideY << 1) * 5);
      g.drawImage(worldImage, mapX, mapY, 0);
    }
    if (worldPhase == 1) {
      // Points are drawn only for unlocked stages, and two crosshair lines meet at the marker.
      for (int i = 0; i < stagePoints.length / 3; i++) {
        if (i < unlockedStages) {
          g.drawImage(pointImage, stagePoints[3 * levelIndices[i]] - (pointImage.getWidth() >> 1),
              stagePoints[3 * levelIndices[i] + 1] + mapY - (pointImage.getHeight() >> 1), 0);
        }
      }
      g.setClip(0, 0, 208, 208);
      g.setColor(16711680);
      g.drawLine(markerX, mapY, markerX, mapY + worldImage.getHeight());
      g.drawLine(mapX, mapY + markerY, worldImage.getWidth(), mapY + markerY);
    }
    if (markerXDone && worldPhase == 1) {
      g.setClip(0, 0, 208, 208);
      if (arcSize == 0) arcSize = 8;
      else if (arcSize == 8) arcSize = 12;
      else if (arcSize == 12) arcSize = 0;
      g.drawArc(markerX - (arcSize >> 1), mapY + markerY - (arcSize >> 1), arcSize, arcSize, 0, 360);
      // A locked stage gets the lock image next to the ring.
      if (currentLevel >= unlockedStages) g.drawImage(lockImage, markerX + 4, mapY + markerY + 4, 0);
    }
    if (languageIndex == 0) {
      mainText.drawFont(g, 0, titleY - slideX, 0, 0, fontImage);
    }
    else {
      g.setClip(208 - word6Image.getWidth() >> 1, titleY + 8 - slideX, word6Image.getWidth(), word6Image.getHeight() / 3);
      g.drawImage(word6Image, 208 - word6Image.getWidth() >> 1, titleY + 8 - slideX - levelIndices[currentLevel] * word6Image.getHeight() / 3, 0);
    }
    // Icon images hold two halves: the left half is shown for an unlocked stage and the right
    // half, shifted in by half the width, for a locked one.
    int iconIndex = stagePoints[3 * levelIndices[currentLevel] + 2] - 1;
    g.setClip(iconX - slideX, iconY, iconImages[iconIndex].getWidth() >> 1, iconImages[iconIndex].getHeight());
    if (currentLevel < unlockedStages) {
      g.drawImage(iconImages[iconIndex], iconX - slideX, iconY, 0);
    }
    else {
      g.drawImage(iconImages[iconIndex], iconX - slideX - (iconImages[iconIndex].getWidth() >> 1), iconY, 0);
    }
    g.setClip(0, 0, 208, 208);
    if (languageIndex == 0) {
      menuText.drawFont(g, textX + slideX, textY, 0, 0, fontImage);
    }
    else {
      g.setClip(textX + 10 + slideX, textY + 20, word5Image.getWidth(), word5Image.getHeight() / 3);
      g.drawImage(word5Image, textX + 10 + slideX, textY + 20 - levelIndices[currentLevel] * word5Image.getHeight() / 3, 0);
    }
    // Arrows appear only where another stage exists on that side.
    if (worldPhase == 1) {
      if (currentLevel > 0) Decor.drawArrow(g, 10, 22, 0, 12840432);
      if (currentLevel < levelIndices.length - 1) Decor.drawArrow(g, 193, 22, 1, 12840432);
    }
    Decor.drawSoftKey(g, frameImage, GameText.okBackLabels[0], 1);
    Decor.drawSoftKey(g, frameImage, GameText.okBackLabels[1], 2);
  }
  
  /**
   * Left and right change stage only in phase 1 after the marker has reached its x target, and
   * only within the level range. Each move retargets the marker, updates both texts and hides them
   * (slideX 208) so they slide in again. Confirm closes the map toward the stage intro only for an
   * unlocked stage; back closes it toward the main menu.
   */
  private void onKeyStageSelect(int key) {
    switch (key) {
      case 3: {
        worldPhase = 2;
        break;
      }
      case 4:
      case 52: {
        if (markerXDone && markerXDone && worldPhase == 1 && currentLevel > 0) {
          --currentLevel;
          mainText.setText(GameText.stageNames[languageIndex][levelIndices[currentLevel]]);
          menuText.setText(GameText.stageDescriptions[languageIndex][levelIndices[currentLevel]]);
          targetX = stagePoints[3 * levelIndices[currentLevel]];
          targetY = stagePoints[3 * levelIndices[currentLevel] + 1];
          if (markerX < targetX) moveRight = true;
          else moveRight = false;
          if (markerY < targetY) moveUp = true;
          else moveUp = false;
          markerXDone = false;
          markerYDone = false;
          slideX = 208;
        }
        break;
      }
      case 6:
      case 54: {
        if (markerXDone && markerXDone && worldPhase == 1 && currentLevel < levelIndices.length - 1) {
          ++currentLevel;
          mainText.setText(GameText.stageNames[languageIndex][levelIndices[currentLevel]]);
          menuText.setText(GameText.stageDescriptions[languageIndex][levelIndices[currentLevel]]);
          targetX = stagePoints[3 * levelIndices[currentLevel]];
          targetY = stagePoints[3 * levelIndices[currentLevel] + 1];
          if (markerX < targetX) moveRight = true;
          else moveRight = false;
          if (markerY < targetY) moveUp = true;
          else moveUp = false;
          markerXDone = false;
          markerYDone = false;
          slideX = 208;
        }
        break;
      }
      case 10: {
        if (currentLevel < unlockedStages) {
          worldPhase = 2;
          goBack = false;
        }
        break;
      }
    }
  }
  
  private void onKeyStageSelectRelease(int key) {}
  
  /**
   * The pause text covers the whole 208 x 208 area.
   */
  private void enterPause() {
    mainText.setText(GameText.pauseText[languageIndex]);
    mainText.setBounds(208, 208);
  }
  
  public int tickPause() {
    return -1;
  }
  
  public void drawPause(Graphics g) {
    g.setClip(0, 0, 208, 208);
    g.setColor(1971015);
    g.fillRect(0, 0, 208, 208);
    if (languageIndex == 0) {
      mainText.drawFont(g, 0, 0, 16777215, 0, fontImage);
    }
    else {
      mainText.drawPlain(g, 0, 0, 16777215, 0);
    }
  }
  
  /**
   * Confirm returns to the screen saved by hideNotify; other keys are ignored.
   */
  private void onKeyPause(int key) {
    switch (key) {
      case 10: {
        state = returnState;
        break;
      }
    }
  }
  
  private void onKeyPauseRelease(int key) {}
  
  /**
   * Starts with an empty name and all three letters at index 0; the prompt is 188 px wide for
   * languageIndex 0 and 128 otherwise.
   */
  private void enterName() {
    menu.leave();
    cursorBlink = 0;
    nameCursor = 0;
    playerName = new String();
    for (int i = 0; i < 3; i++) {
      nameLetters[i] = 0;
    }
    mainText.setText(GameText.namePrompt[languageIndex]);
    if (languageIndex == 0) {
      mainText.setBounds(188, 30);
    }
    else {
      mainText.setBounds(128, 30);
    }
  }
  
  /**
   * Toggles cursorBlink between 0 and 2 on every even frame; drawNameEntry moves the arrows by
   * that amount.
   */
  private int blinkCursor() {
    if (frameCounter % 2 == 0) {
      if (cursorBlink == 0) cursorBlink = 2;
      else cursorBlink = 0;
    }
    return -1;
  }
  
  /**
   * Letters sit at x 89, 99 and 109; the arrows above and below the letter at nameCursor move 2 px
   * outward when cursorBlink is 2.
   */
  public void drawNameEntry(Graphics g) {
    g.setClip(0, 0, 208, 208);
    g.setColor(1246799);
    g.fillRect(0, 0, 208, 208);
    if (languageIndex == 0) {
      mainText.drawFont(g, 10, 54, 16777215, 0, fontImage);
    }
    else {
      mainText.drawPlain(g, 40, 54, 16777215, 0);
    }
    if (nameCursor <= 2) {
      g.setColor(11842740);
    }
    for (int i = 0; i < 3; i++) {
      fontRenderer.drawString(g, Constants.letters[nameLetters[i]], 89 + 10 * i, 121, 20, fontImage, 7, 11);
    }
    Decor.drawVerticalArrow(g, 90 + 10 * nameCursor, 111 - cursorBlink + 2, 0, 16777215);
    Decor.drawVerticalArrow(g, 90 + 10 * nameCursor, 131 + cursorBlink + 4, 1, 16777215);
    Decor.drawSoftKey(g, frameImage, GameText.okBackLabels[0], 1);
  }
  
  /**
   * Up and down cycle the letter under the cursor through Constants.letters with wrap-around;
   * left, right and back move the cursor with wrap-around over the three places.
   */
  private void onKeyName(int key) {
    switch (key) {
      case 2:
      case 50: {
        if (nameCursor <= 2) {
          if (nameLetters[nameCursor] > 0) nameLetters[nameCursor]--;
          else nameLetters[nameCursor] = Constants.letters.length - 1;
        }
        break;
      }
      case 3:
      case 4:
      case 52: {
        if (nameCursor > 0) nameCursor--;
        else nameCursor = 2;
        break;
      }
      case 6:
      case 54: {
        if (nameCursor < 2) nameCursor++;
        else nameCursor = 0;
        break;
      }
      case 8:
      case 56: {
        if (nameCursor <= 2) {
          if (nameLetters[nameCursor] < Constants.letters.length - 1) nameLetters[nameCursor]++;
          else nameLetters[nameCursor] = 0;
        }
        break;
      }
      // playerName was emptied in enterName, so this builds exactly three letters. The new profile
      // starts at level 0, the only stage unlocked, with no total score, and goes to the NPC
      // greeting (-22).
      case 10: {
        for (int i = 0; i < 3; i++) {
          playerName = new StringBuffer().append(playerName).append(Constants.letters[nameLetters[i]]).toString();
        }
        unlockedStages = 1;
        currentLevel = 0;
        totalScore = 0;
        nameSaved = true;
        menu.slots[0] = 6;
        menu.slots[1] = 0;
        menu.slots[2] = 1;
        MenuScene.cursor = 0;
        state = -22;
        break;
      }
    }
  }
  
  private void onKeyNameRelease(int key) {}
  
  /**
   * The score table shows a level browsed with scoreCursor when opened from the menu, or
   * currentLevel after a game (afterGame).
   */
  private void enterScoreTable() {
    // Browsing from the menu always starts at the first level.
    scoreCursor = 0;
    if (languageIndex == 0) {
      if (!afterGame) {
        mainText.setText(GameText.stageNames[languageIndex][levelIndices[scoreCursor]]);
      }
      else {
        mainText.setText(GameText.stageNames[languageIndex][levelIndices[currentLevel]]);
      }
      mainText.setBounds(208, 32);
    }
    runGc();
    System.gc();
    trophyImage = loader.loadImage("jiangbei");
    runGc();
    System.gc();
    word6Image = loader.loadImage("word6");
  }
  
  public void unloadScoreTable() {
    trophyImage = null;
    word6Image = null;
    System.gc();
  }
  
  /**
   * Opened from the menu, it returns there once the dialog closes. After a game it stays until
   * confirm moves on to results (-20).
   */
  private int tickScoreTable() {
    if (!afterGame) menu.update();
    if (!dialogShowing && dialogAnim == 0 && !afterGame) state = -4;
    return -1;
  }
  
  /**
   * Rows are 16 px apart from y 75: names at x 50, scores at x 173, and rank numbers only for
   * places 4 and 5, since the first three rows carry trophies at x 30. After a game the new entry
   * uses fontImage and the others fontImage1; from the menu all rows use fontImage, with side
   * arrows for browsing.
   */
  public void drawScoreTable(Graphics g) {
    if (!afterGame) {
      menu.drawBackground(g);
      drawDialog(g, dialogShowing);
    }
    else {
      g.setClip(0, 0, 208, 208);
      g.setColor(1246799);
      g.fillRect(0, 0, 208, 208);
    }
    if (afterGame || dialogOpen) {
      if (languageIndex == 0) {
        mainText.drawFont(g, 0, 48, 0, 0, fontImage);
      }
      else {
        g.setClip(208 - word6Image.getWidth() >> 1, 55, word6Image.getWidth(), word6Image.getHeight() / 3);
        if (!afterGame) {
          g.drawImage(word6Image, 208 - word6Image.getWidth() >> 1, 55 - levelIndices[scoreCursor] * word6Image.getHeight() / 3, 0);
        }
        else {
          g.drawImage(word6Image, 208 - word6Image.getWidth() >> 1, 55 - levelIndices[currentLevel] * word6Image.getHeight() / 3, 0);
        }
      }
      if (afterGame) {
        for (int i = 0; i < highScores[levelIndices[currentLevel]].length; i++) {
          if (highlightRank == i) {
            if (i > 2) {
              fontRenderer.drawString(g, new StringBuffer().append(i + 1).append("").toString(), 35, 75 + 16 * i, 0, fontImage, 7, 11);
            }
            fontRenderer.drawString(g, highNames[levelIndices[currentLevel]][i], 50, 75 + 16 * i, 0, fontImage, 7, 11);
            fontRenderer.drawString(g, new StringBuffer().append(highScores[levelIndices[currentLevel]][i]).append("").toString(), 173, 75 + 16 * i, 24, fontImage, 7, 11);
          }
          else {
            if (i > 2) {
              fontRenderer.drawString(g, new StringBuffer().append(i + 1).append("").toString(), 35, 75 + 16 * i, 0, fontImage1, 7, 11);
            }
            fontRenderer.drawString(g, highNames[levelIndices[currentLevel]][i], 50, 75 + 16 * i, 0, fontImage1, 7, 11);
            fontRenderer.drawString(g, new StringBuffer().append(highScores[levelIndices[currentLevel]][i]).append("").toString(), 173, 75 + 16 * i, 24, fontImage1, 7, 11);
          }
        }
      }
      else {
        for (int i = 0; i < highScores[levelIndices[scoreCursor]].length; i++) {
          if (i > 2) {
            fontRenderer.drawString(g, new StringBuffer().append(i + 1).append("").toString(), 35, 75 + 16 * i, 0, fontImage, 7, 11);
          }
          fontRenderer.drawString(g, highNames[levelIndices[scoreCursor]][i], 50, 75 + 16 * i, 0, fontImage, 7, 11);
          fontRenderer.drawString(g, new StringBuffer().append(highScores[levelIndices[scoreCursor]][i]).append("").toString(), 173, 75 + 16 * i, 24, fontImage, 7, 11);
        }
        Decor.drawArrow(g, 24, 104, 0, 16777215);
        Decor.drawArrow(g, 179, 104, 1, 16777215);
      }
      for (int i = 0; i < 3; i++) {
        drawTrophy(g, i, 30, 73 + 16 * i);
      }
    }
    Decor.drawSoftKey(g, frameImage, GameText.okBackLabels[0], 1);
  }
  
  /**
   * Left and right browse the level tables with wrap-around, only when opened from the menu and
   * open. Confirm closes the dialog there, or goes to results (-20) after a game.
   */
  private void onKeyScoreTable(int key) {
    switch (key) {
      case 4:
      case 52: {
        if (dialogOpen && !afterGame) {
          if (scoreCursor > 0) scoreCursor--;
          else scoreCursor = levelIndices.length - 1;
          mainText.setText(GameText.stageNames[languageIndex][levelIndices[scoreCursor]]);
        }
        break;
      }
      case 6:
      case 54: {
        if (dialogOpen && !afterGame) {
          if (scoreCursor < levelIndices.length - 1) scoreCursor++;
          else scoreCursor = 0;
          mainText.setText(GameText.stageNames[languageIndex][levelIndices[scoreCursor]]);
        }
        break;
      }
      case 10: {
        if (!afterGame) {
          if (dialogOpen) {
            dialogShowing = false;
            dialogOpen = false;
          }
        }
        else {
          state = -20;
        }
        break;
      }
    }
  }
  
  private void onKeyScoreTableRelease(int key) {}
  
  /**
   * Writes one level's table to record 3 + level as five score-and-name pairs, int then UTF;
   * loadRecords reads them back in the same order.
   */
  public void saveRecords(int level) {
    ByteArrayOutputStream bas = new ByteArrayOutputStream();
    DataOutputStream ds = new DataOutputStream(bas);
    try {
      for (int i = 0; i < highScores[level].length; i++) {
        ds.writeInt(highScores[level][i]);
        ds.writeUTF(highNames[level][i]);
      }
      ds.close();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    store.write(3 + level, bas.toByteArray());
  }
  
  /**
   * A missing record leaves the current entries; a read failure keeps the entries read before it.
   */
  public void loadRecords(int level) {
    byte[] data = store.read(3 + level);
    if (data != null) {
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
      try {
        for (int i = 0; i < highScores[level].length; i++) {
          highScores[level][i] = dis.readInt();
          highNames[level][i] = dis.readUTF();
        }
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }
  
  // draws a frame of the given size from a 3x3 tile image
  public void drawPanel(Graphics g, Image image, int x, int y, int w, int h) {
    g.setClip(0, 0, 208, 208);
    // tile is a third of the image width. cols and rows round up; restX and restY say how far the
    // last tile overhangs, and the last column and row are shifted back by that much so the border
    // ends at x + w and y + h. Example: tile 10 and w 205 give cols 21 and restX 5, so the right
    // edge's last 5 px land at x + 200..205.
    int tile = image.getWidth() / 3;
    int cols = w / tile;
    int restX = tile - w % tile;
    if (restX == tile) {
      restX = 0;
    }
    else {
      cols++;
    }
    int rows = h / tile;
    int restY = tile - h % tile;
    if (restY == tile) {
      restY = 0;
    }
    else {
      rows++;
    }
    for (int col = 0; col < cols; col++) {
      for (int row = 0; row < rows; row++) {
        // The first column uses the image's left third, middle columns its centre third and the
        // last column its right third; rows choose the top, centre and bottom thirds the same way.
        if (col == 0) {
          if (row == 0) {
            g.setClip(x, y, tile, tile);
            g.drawImage(image, x, y, 0);
          }
          else if (row == rows - 1) {
            g.setClip(x, y + row * tile, tile, tile);
            g.drawImage(image, x, y + row * tile - restY - (tile << 1), 0);
          }
          else {
            g.setClip(x, y + row * tile, tile, tile);
            g.drawImage(image, x, y + row * tile - tile, 0);
          }
        }
        else if (col < cols - 1) {
          if (row == 0) {
            g.setClip(x + col * tile, y, tile, tile);
            g.drawImage(image, x + col * tile - tile, y, 0);
          }
          else if (row == rows - 1) {
            g.setClip(x + col * tile, y + row * tile, tile, tile);
            g.drawImage(image, x + col * tile - tile, y + row * tile - restY - (tile << 1), 0);
          }
          else {
            g.setClip(x + col * tile, y + row * tile, tile, tile);
            g.drawImage(image, x + col * tile - tile, y + row * tile - tile, 0);
          }
        }
        else if (col == cols - 1) {
          if (row == 0) {
            g.setClip(x + col * tile, y, tile, tile);
            g.drawImage(image, x + col * tile - restX - (tile << 1), y, 0);
          }
          else if (row == rows - 1) {
            g.setClip(x + col * tile, y + row * tile, tile, tile);
            g.drawImage(image, x + col * tile - restX - (tile << 1), y + row * tile - restY - (tile << 1), 0);
          }
          else {
            g.setClip(x + col * tile, y + row * tile, tile, tile);
            g.drawImage(image, x + col * tile - restX - (tile << 1), y + row * tile - tile, 0);
          }
        }
      }
    }
  }
  
  /**
   * Enter handler of the result screen (-20); it does nothing unless a game is active. It ends the
   * game, adds score to totalScore and tries to place the score in the level's table.
   */
  private void saveScore() {
    if (gameActive) {
      if (soundOn) {
        soundState = 2;
      }
      if (stage != null) {
        stage.disposeScene(levelIndices[currentLevel]);
        stage = null;
      }
      gameActive = false;
      totalScore += score;
      newScore = score;
      rankIndex = -1;
      // Finds the first rank the score strictly beats, shifts the rest down one, dropping the
      // last, and inserts it; ties go below. Example: 6000, 5000, 3000, 2000, 1500 with score 4000
      // gives rank 2 and 6000, 5000, 4000, 3000, 2000; score 1500 makes no place and rankIndex
      // stays -1.
      int rank = 0;
      while (rank < highScores[levelIndices[currentLevel]].length) {
        if (newScore <= highScores[levelIndices[currentLevel]][rank]) {
          rank++;
          continue;
        }
        for (int j = highScores[levelIndices[currentLevel]].length - 1; j > rank; j--) {
          highScores[levelIndices[currentLevel]][j] = highScores[levelIndices[currentLevel]][j - 1];
          highNames[levelIndices[currentLevel]][j] = highNames[levelIndices[currentLevel]][j - 1];
        }
        highScores[levelIndices[currentLevel]][rank] = newScore;
        rankIndex = rank;
        break;
      }
      stateTimer = 0;
      selectedRow = 0;
      // No place: the lose image shows, there is no banner and nothing is saved.
      if (rankIndex == -1) {
        winAnim = 0;
        runGc();
        System.gc();
        resultImage = loader.loadImage("lose");
        resultOffset = 0;
        yaodaiX = -104;
      }
      else {
        winAnim = 0;
        highlightRank = rankIndex;
        runGc();
        System.gc();
        resultImage = loader.loadImage("win");
        // The name is written after the shift. Scores and profile are saved only when a place was
        // made. The profile is written with the unlock that onKeyWin applies to unlockedStages once
        // an option is chosen.
        highNames[levelIndices[currentLevel]][rankIndex] = playerName;
        saveRecords(levelIndices[currentLevel]);
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        DataOutputStream ds = new DataOutputStream(bas);
        try {
          ds.writeBoolean(nameSaved);
          ds.writeUTF(playerName);
          // Unlock rule: a place within the level's threshold, on the last open level, with fewer
          // than 3 stages open. Example: level 0 with unlockedStages 1 and rank 2 (place 3,
          // threshold 3) writes 2.
          ds.writeInt((rankIndex + 1 <= unlockThresholds[currentLevel] && currentLevel == unlockedStages - 1 && unlockedStages < 3) ? unlockedStages + 1 : unlockedStages);
          ds.writeInt(currentLevel);
          ds.writeInt(totalScore);
          ds.close();
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
        store.write(2, bas.toByteArray());
        // Places 1 to 3 get a banner image picked by rank; it stays 50 frames before the result
        // image slides in from the right.
        if (highlightRank < 3) {
          runGc();
          System.gc();
          yaodaiImage = loader.loadImage(new StringBuffer().append("yaodai").append(highlightRank).append("").toString());
          yaodaiTimer = 0;
          yaodaiX = 208 - yaodaiImage.getWidth() >> 1;
          resultOffset = 208;
          yaodaiDelay = 50;
        }
        else {
          resultOffset = 0;
          yaodaiX = -104;
        }
      }
      // winAnim is 0 here, so the first result line ends with rankIndex + 1, the place number (0
      // when no place was made).
      if (winAnim == 0) {
        menuText.setText(new StringBuffer().append(GameText.resultLines[languageIndex][winAnim]).append(rankIndex + 1).toString());
      }
      else {
        menuText.setText(GameText.resultLines[languageIndex][winAnim]);
      }
      if (languageIndex == 0) {
        menuText.setBounds(198, 30);
      }
      else {
        menuText.setBounds(168, 30);
      }
      // The unlock message is prepared when a place within the threshold was made on the last open
      // level.
      if (rankIndex + 1 <= unlockThresholds[currentLevel] && currentLevel == unlockedStages - 1 && rankIndex != -1) {
        extraText.setText(GameText.unlockTexts[languageIndex][2]);
        if (languageIndex == 0) {
          extraText.setBounds(198, 30);
        }
        else {
          extraText.setBounds(168, 30);
        }
      }
      if (languageIndex == 1 && wordImage4 == null) {
        runGc();
        System.gc();
        wordImage4 = loader.loadImage("word4");
        runGc();
        System.gc();
        wordImage41 = loader.loadImage("word41");
      }
    }
  }
  
  /**
   * Once yaodaiDelay reaches 0, each tick moves resultOffset 32 px toward 0 and yaodaiX 32 px
   * toward -104.
   */
  private int tickRank() {
    if (soundOn && soundState != 1) soundState = 1;
    if (yaodaiDelay > 0) {
      yaodaiDelay--;
    }
    else {
      resultOffset -= 32;
      if (resultOffset < 0) resultOffset = 0;
      yaodaiX -= 32;
      if (yaodaiX < -104) yaodaiX = -104;
    }
    return -1;
  }
  
  /**
   * Drops the result and word images; enterGame calls it before play starts.
   */
  public void unloadScreen() {
    resultImage = null;
    yaodaiImage = null;
    wordImage4 = null;
    wordImage41 = null;
    stageImage = null;
    stageImage2 = null;
    System.gc();
  }
  
  /**
   * Option rows come from wordImage41 as tenth-height frames 2, 8 and 9, starting at y 138 and 20
   * px apart; the selected row is drawn again from wordImage4. The result image is drawn
   * top-centred, offset by resultOffset while that is under 208.
   */
  private void drawWin(Graphics g) {
    g.setClip(0, 0, 208, 208);
    g.setColor(1246799);
    g.fillRect(0, 0, 208, 208);
    if (resultOffset < 208) {
      g.drawImage(resultImage, 104 + resultOffset, 59, 17);
    }
    if (rankIndex + 1 <= unlockThresholds[currentLevel] && currentLevel == unlockedStages - 1 && rankIndex != -1) {
      if (stateTimer < 10) ++stateTimer;
      else stateTimer = 0;
      if (stateTimer > 5) {}
    }
    int[] frames = {2, 8, 9};
    for (int row = winAnim; row < 3; row++) {
      g.setClip(208 - wordImage4.getWidth() >> 1, 138 + 20 * (row - winAnim), wordImage4.getWidth(), wordImage4.getHeight() / 10);
      g.drawImage(wordImage41, 208 - wordImage4.getWidth() >> 1, 138 + 20 * (row - winAnim) - wordImage4.getHeight() / 10 * frames[row], 0);
    }
    g.setClip(208 - wordImage4.getWidth() >> 1, 138 + 20 * selectedRow, wordImage4.getWidth(), wordImage4.getHeight() / 10);
    g.drawImage(wordImage4, 208 - wordImage4.getWidth() >> 1, 138 + 20 * selectedRow - wordImage4.getHeight() / 10 * frames[winAnim + selectedRow], 0);
    Decor.drawSoftKey(g, frameImage, GameText.okBackLabels[0], 1);
  }
  
  /**
   * Up and down move within rows 0..2 - winAnim. Each confirmed row first applies the unlock rule
   * saveScore wrote to the profile. Row 0 then submits totalScore to the navigator and sets
   * returnState to stage select (-15) without changing state; row 1 replays the level (-5); row 2
   * goes to stage select.
   */
  private void onKeyWin(int key) {
    switch (key) {
      case 2:
      case 50: {
        if (selectedRow > 0) selectedRow--;
        break;
      }
      case 8:
      case 56: {
        if (selectedRow < 2 - winAnim) selectedRow++;
        break;
      }
      case 10: {
        switch (selectedRow) {
          case 0: {
            if (rankIndex + 1 <= unlockThresholds[currentLevel] && currentLevel == unlockedStages - 1 && rankIndex != -1 && unlockedStages < 3) {
              unlockedStages++;
            }
            navigator.submitScore(0, totalScore);
            returnState = -15;
            return;
          }
          case 1: {
            if (rankIndex + 1 <= unlockThresholds[currentLevel] && currentLevel == unlockedStages - 1 && rankIndex != -1 && unlockedStages < 3) {
              unlockedStages++;
            }
            state = -5;
            return;
          }
          case 2: {
            if (soundOn) {
              soundState = 2;
            }
            if (rankIndex + 1 <= unlockThresholds[currentLevel] && currentLevel == unlockedStages - 1 && rankIndex != -1 && unlockedStages < 3) {
              unlockedStages++;
            }
            state = -15;
            return;
          }
        }
        break;
      }
    }
  }
  
  private void onKeyWinRelease(int key) {}
  
  /**
   * Loads the frame image used by every soft key and the title strip, and resets languageIndex to
   * 0.
   */
  private void enterLanguage() {
    runGc();
    System.gc();
    frameImage = loader.loadImage("aj");
    runGc();
    System.gc();
    titleImage = loader.loadImage("word3");
    languageIndex = 0;
  }
  
  public int tickLanguage() {
    return -1;
  }
  
  private void unloadTitleImage() {
    titleImage = null;
    System.gc();
  }
  
  /**
   * titleImage holds the two options in its top and bottom halves; each half is clipped and drawn
   * in its own row, and an arrow marks the row of languageIndex.
   */
  private void drawLanguage(Graphics g) {
    g.setClip(0, 0, 208, 208);
    g.setColor(1971015);
    g.fillRect(0, 0, 208, 208);
    g.setClip(208 - titleImage.getWidth() >> 1, 104 - (titleImage.getHeight() >> 1) - 15, titleImage.getWidth(), titleImage.getHeight() >> 1);
    g.drawImage(titleImage, 208 - titleImage.getWidth() >> 1, 104 - (titleImage.getHeight() >> 1) - 15, 0);
    g.setClip(208 - titleImage.getWidth() >> 1, 119, titleImage.getWidth(), titleImage.getHeight() >> 1);
    g.drawImage(titleImage, 208 - titleImage.getWidth() >> 1, 119 - (titleImage.getHeight() >> 1), 0);
    if (languageIndex == 0) {
      Decor.drawArrow(g, (208 - titleImage.getWidth() >> 1) - 10, 104 - (titleImage.getHeight() >> 1) - 8, 1, 16777215);
    }
    else {
      Decor.drawArrow(g, (208 - titleImage.getWidth() >> 1) - 10, 126, 1, 16777215);
    }
    Decor.drawSoftKey(g, frameImage, "0", 1);
  }
  
  /**
   * Up selects 0, down selects 1, confirm goes to loading (-3), which uses languageIndex to pick
   * images.
   */
  private void onKeyLanguage(int key) {
    switch (key) {
      case 2:
      case 50: {
        if (languageIndex == 1) languageIndex = 0;
        break;
      }
      case 8:
      case 56: {
        if (languageIndex == 0) languageIndex = 1;
        break;
      }
      case 10: {
        state = -3;
        break;
      }
    }
  }
  
  private void onKeyLanguageRelease(int key) {}
  
  /**
   * Enter handler of -22. Talk images load only if npcImage is missing. The text is the greeting
   * without a scene, or the scene's resultTier text with one.
   */
  private void enterNpc() {
    if (npcImage == null) {
      runGc();
      System.gc();
      talkImage = loader.loadImage("talk");
      runGc();
      System.gc();
      npcImage = loader.loadImage("npc");
    }
    if (stage == null) {
      menuText.setText(GameText.npcGreeting[languageIndex]);
    }
    else {
      menuText.setText(GameText.npcTalkTexts[languageIndex][stage.resultTier]);
    }
    if (languageIndex == 0) {
      menuText.setBounds(178, menuText.getHeight(languageIndex));
    }
    else {
      menuText.setBounds(58, menuText.getHeight(languageIndex));
    }
    // The talk text scrolls in a 65 px box.
    initScroll(menuText, 65);
    idleTicks = 20;
    dialogSlide = 208;
    npcFrame = 0;
    dialogLeaving = false;
    goBack = true;
  }
  
  public void unloadTalk() {
    talkImage = null;
    npcImage = null;
    System.gc();
  }
  
  /**
   * The panel slides in 32 px per frame. The NPC then toggles between two frames every third frame
   * while idleTicks lasts. It pauses until a frame divisible by 20 draws a new count of
   * (Decor.randomInt(3) + 1) * 10.
   */
  private int tickTalk() {
    if (dialogLeaving) {
      dialogSlide += 32;
      // Once off screen: goBack (back key) goes to the main menu. Otherwise it goes to stage
      // select without a scene, or to the result screen with one.
      if (dialogSlide > 208) {
        if (goBack) state = -4;
        else if (stage == null) state = -15;
        else state = -20;
      }
    }
    else if (dialogSlide > 0) {
      dialogSlide -= 32;
    }
    else {
      dialogSlide = 0;
      if (idleTicks > 0) {
        if (frameCounter % 3 == 0) {
          if (npcFrame == 0) npcFrame = 1;
          else npcFrame = 0;
          idleTicks--;
        }
      }
      else {
        npcFrame = 0;
        if (frameCounter % 20 == 0) {
          idleTicks = (Decor.randomInt(3) + 1) * 10;
        }
      }
    }
    updateScroll(menuText);
    return -1;
  }
  
  /**
   * Without a scene the background is plain; with one, the scene is drawn behind. The panel slides
   * in from the right by dialogSlide and the NPC from the left; npcImage holds two frames side by
   * side and npcFrame picks one. Text shows only once the panel is in place, and the back soft key
   * only without a scene.
   */
  private void drawNpc(Graphics g) {
    int boxX = 4;
    int boxY = 115;
    int npcX = 4;
    int npcY = boxY - npcImage.getHeight();
    g.setClip(0, 0, 208, 208);
    if (stage == null) {
      g.setClip(0, 0, 208, 208);
      g.setColor(1246799);
      g.fillRect(0, 0, 208, 208);
    }
    else {
      stage.drawScene(levelIndices[currentLevel], g);
    }
    drawPanel(g, talkImage, boxX + dialogSlide, boxY, 200, 78);
    if (dialogSlide == 0) {
      if (languageIndex == 0) {
        drawScrollBox(g, menuText, boxX + 10, boxY + 5, 194, boxY + 7, 4, boxY, boxY + 60);
      }
      else {
        drawScrollBox(g, menuText, boxX + 45 + 25, boxY + 5, 194, boxY + 7, 4, boxY, boxY + 60);
      }
    }
    g.setClip(npcX - dialogSlide, npcY, npcImage.getWidth() >> 1, npcImage.getHeight());
    g.drawImage(npcImage, npcX - dialogSlide - npcFrame * (npcImage.getWidth() >> 1), npcY, 0);
    Decor.drawSoftKey(g, frameImage, "0", 1);
    if (stage == null) {
      Decor.drawSoftKey(g, frameImage, "1", 2);
    }
  }
  
  /**
   * Keys count only while the panel is in place and not leaving. Back, only without a scene,
   * slides it out with goBack still set; confirm slides it out with goBack cleared.
   */
  private void onKeyNpc(int key) {
    switch (key) {
      case 2:
      case 50: {
        if (dialogSlide == 0 && !dialogLeaving) scrollDown = true;
        break;
      }
      case 3: {
        if (stage == null && dialogSlide == 0 && !dialogLeaving) dialogLeaving = true;
        break;
      }
      case 8:
      case 56: {
        if (dialogSlide == 0 && !dialogLeaving) scrollUp = true;
        break;
      }
      case 10: {
        if (dialogSlide == 0 && !dialogLeaving) {
          dialogLeaving = true;
          goBack = false;
        }
        break;
      }
    }
  }
  
  private void onKeyNpcRelease(int key) {
    switch (key) {
      case 2:
      case 50: {
        scrollDown = false;
        break;
      }
      case 8:
      case 56: {
        scrollUp = false;
        break;
      }
    }
  }
  
  /**
   * Images load only if npcImage is missing. The unlock requirement is appended when currentLevel
   * is at least unlockedStages - 1 and not the last stage.
   */
  private void enterDialog() {
    // Besides the talk images, word6 and the trophy strip load here, and leaveDialog drops them
    // all.
    if (npcImage == null) {
      runGc();
      System.gc();
      talkImage = loader.loadImage("talk");
      runGc();
      System.gc();
      npcImage = loader.loadImage("npc");
      runGc();
      System.gc();
      word6Image = loader.loadImage("word6");
      runGc();
      System.gc();
      trophyImage = loader.loadImage("jiangbei");
    }
    if (languageIndex == 0) {
      mainText.setText(GameText.stageNames[languageIndex][levelIndices[currentLevel]]);
      mainText.setBounds(208, 32);
    }
    if (currentLevel >= unlockedStages - 1 && currentLevel != levelIndices.length - 1) {
      menuText.setText(new StringBuffer().append(GameText.stageIntroTexts[languageIndex][levelIndices[currentLevel]]).append("/n")
          .append(GameText.unlockTexts[languageIndex][0]).append(unlockThresholds[currentLevel]).append("  ")
          .append(GameText.unlockTexts[languageIndex][1]).toString());
    }
    else {
      menuText.setText(GameText.stageIntroTexts[languageIndex][levelIndices[currentLevel]]);
    }
    if (languageIndex == 0) {
      menuText.setBounds(178, menuText.getHeight(languageIndex));
    }
    else {
      menuText.setBounds(58, menuText.getHeight(languageIndex));
    }
    initScroll(menuText, 65);
    idleTicks = 20;
    dialogSlide = 208;
    npcFrame = 0;
    dialogLeaving = false;
    goBack = true;
  }
  
  /**
   * Drops every talk and stage image, so the next talk screen loads them again.
   */
  public void leaveDialog() {
    talkImage = null;
    npcImage = null;
    word6Image = null;
    trophyImage = null;
    stageImage = null;
    stageImage2 = null;
    System.gc();
  }
  
  /**
   * Once off screen without a running game, back (goBack) returns to stage select and confirm
   * starts play. With a running game it always resumes play.
   */
  public int tickDialog() {
    if (dialogLeaving) {
      dialogSlide += 32;
      if (dialogSlide > 208) {
        if (!gameActive) {
          if (goBack) state = -15;
          else state = -5;
        }
        else {
          state = -5;
        }
      }
    }
    else if (dialogSlide > 0) {
      dialogSlide -= 32;
    }
    else {
      dialogSlide = 0;
      if (idleTicks > 0) {
        if (frameCounter % 3 == 0) {
          if (npcFrame == 0) npcFrame = 1;
          else npcFrame = 0;
          idleTicks--;
        }
      }
      else {
        npcFrame = 0;
        if (frameCounter % 20 == 0) {
          idleTicks = (Decor.randomInt(3) + 1) * 10;
        }
      }
    }
    updateScroll(menuText);
    return -1;
  }
  
  /**
   * The stage title slides down from the top by dialogSlide; panel and NPC work as in drawNpc over
   * a plain background.
   */
  private void drawTalk(Graphics g) {
    g.setClip(0, 0, 208, 208);
    g.setColor(1246799);
    g.fillRect(0, 0, 208, 208);
    int boxX = 4;
    int boxY = 115;
    int npcX = 4;
    int npcY = boxY - npcImage.getHeight();
    int titleY = 3;
    drawPanel(g, talkImage, boxX + dialogSlide, boxY, 200, 78);
    if (dialogSlide == 0) {
      if (languageIndex == 0) {
        drawScrollBox(g, menuText, boxX + 10, boxY + 5, 194, boxY + 7, 4, boxY, boxY + 60);
      }
      else {
        drawScrollBox(g, menuText, boxX + 45 + 25, boxY + 5, 194, boxY + 7, 4, boxY, boxY + 60);
      }
    }
    g.setClip(npcX - dialogSlide, npcY, npcImage.getWidth() >> 1, npcImage.getHeight());
    g.drawImage(npcImage, npcX - dialogSlide - npcFrame * (npcImage.getWidth() >> 1), npcY, 0);
    g.setClip(0, 0, 208, 208);
    if (languageIndex == 0) {
      mainText.drawFont(g, 0, titleY - dialogSlide, 0, 0, fontImage);
    }
    else {
      g.setClip(208 - word6Image.getWidth() >> 1, titleY + 8 - dialogSlide, word6Image.getWidth(), word6Image.getHeight() / 3);
      g.drawImage(word6Image, 208 - word6Image.getWidth() >> 1, titleY + 8 - dialogSlide - levelIndices[currentLevel] * word6Image.getHeight() / 3, 0);
    }
    Decor.drawSoftKey(g, frameImage, "0", 1);
    if (!gameActive) {
      Decor.drawSoftKey(g, frameImage, "1", 2);
    }
  }
  
  /**
   * Works as onKeyNpc, except back works only while no game is active, because tickDialog always
   * resumes play during a game.
   */
  private void onKeyTalk(int key) {
    switch (key) {
      case 2:
      case 50: {
        if (dialogSlide == 0 && !dialogLeaving) scrollDown = true;
        break;
      }
      case 3: {
        if (!gameActive && dialogSlide == 0 && !dialogLeaving) dialogLeaving = true;
        break;
      }
      case 8:
      case 56: {
        if (dialogSlide == 0 && !dialogLeaving) scrollUp = true;
        break;
      }
      case 10: {
        if (dialogSlide == 0 && !dialogLeaving) {
          dialogLeaving = true;
          goBack = false;
        }
        break;
      }
    }
  }
  
  private void onKeyTalkRelease(int key) {
    switch (key) {
      case 2:
      case 50: {
        scrollDown = false;
        break;
      }
      case 8:
      case 56: {
        scrollUp = false;
        break;
      }
    }
  }
  
  /**
   * Opens with yesSelected false, so the second option is highlighted first.
   */
  private void enterChoice() {
    menu.leave();
    yesSelected = false;
    menuText.setText(GameText.newGamePrompt[languageIndex]);
    if (languageIndex == 0) {
      menuText.setBounds(188, 48);
    }
    else {
      menuText.setBounds(58, 48);
    }
  }
  
  private int tickChoice() {
    return -1;
  }
  
  /**
   * yesSelected true draws yesLabel as highlighted (fontImage or white), and confirming opens name
   * entry (-17). False highlights noLabel, and confirming returns to the menu.
   */
  public void drawChoice(Graphics g) {
    g.setClip(0, 0, 208, 208);
    g.setColor(1246799);
    g.fillRect(0, 0, 208, 208);
    g.setClip(0, 0, 208, 208);
    if (languageIndex == 0) {
      menuText.drawFont(g, 10, 44, 16777215, 0, fontImage);
    }
    else {
      menuText.drawPlain(g, 75, 44, 16777215, 0);
    }
    if (!yesSelected) {
      if (languageIndex == 0) {
        fontRenderer.drawString(g, GameText.yesLabel[languageIndex], 104, 114, 17, fontImage1, 7, 11);
        fontRenderer.drawString(g, GameText.noLabel[languageIndex], 104, 134, 17, fontImage, 7, 11);
      }
      else {
        g.setColor(7829367);
        g.drawString(GameText.yesLabel[languageIndex], 104, 114, 17);
        g.setColor(16777215);
        g.drawString(GameText.noLabel[languageIndex], 104, 134, 17);
      }
    }
    else if (languageIndex == 0) {
      fontRenderer.drawString(g, GameText.yesLabel[languageIndex], 104, 114, 17, fontImage, 7, 11);
      fontRenderer.drawString(g, GameText.noLabel[languageIndex], 104, 134, 17, fontImage1, 7, 11);
    }
    else {
      g.setColor(16777215);
      g.drawString(GameText.yesLabel[languageIndex], 104, 114, 17);
      g.setColor(7829367);
      g.drawString(GameText.noLabel[languageIndex], 104, 134, 17);
    }
    Decor.drawSoftKey(g, frameImage, "0", 1);
  }
  
  /**
   * Key 2/50 selects yes and 8/56 selects no; confirm opens name entry (-17) on yes and the main
   * menu (-4) otherwise.
   */
  private void onKeyChoice(int key) {
    switch (key) {
      case 2:
      case 50: {
        if (!yesSelected) yesSelected = true;
        break;
      }
      case 8:
      case 56: {
        if (yesSelected) yesSelected = false;
        break;
      }
      case 10: {
        if (yesSelected) state = -17;
        else state = -4;
        break;
      }
    }
  }
  
  private void onKeyChoiceRelease(int key) {}
  
  /**
   * dialogAnim changes by one per painted frame. While the flag passed in (callers pass
   * dialogShowing) is true, it grows to 3 and then dialogOpen is set. While the flag is false, it
   * shrinks to 0. The ticks leave only at 0, so closing a dialog clears dialogShowing and
   * dialogOpen together.
   */
  public void drawDialog(Graphics g, boolean opening) {
    if (opening) {
      if (dialogAnim < 3) ++dialogAnim;
      else dialogOpen = true;
    }
    else if (dialogAnim > 0) {
      --dialogAnim;
    }
    drawStripes(g, dialogAnim);
  }
  
  /**
   * Draws the base stripe at y 96, then count stripes stacked above it with a bottom-left anchor
   * and count below it with a top-left anchor. Example: count 3 gives 7 stripes, the band of a
   * fully open dialog.
   */
  public void drawStripes(Graphics g, int count) {
    g.setClip(0, 0, 208, 208);
    g.drawImage(stripeImage, 0, 96, 0);
    for (int i = 0; i < count; i++) {
      g.drawImage(stripeImage, 0, 96 - i * stripeImage.getHeight(), 36);
      g.drawImage(stripeImage, 0, 96 + (i + 1) * stripeImage.getHeight(), 20);
    }
  }
  
  /**
   * trophyImage is a 3 x 3 grid: the row is the rank and the column an animation frame, stepped
   * every other frame.
   */
  public void drawTrophy(Graphics g, int rank, int x, int y) {
    // Frames advance inside the draw call, so a trophy drawn once per paint steps on every even
    // frame.
    if (frameCounter % 2 == 0) {
      if (trophyFrames[rank] < 2) trophyFrames[rank]++;
      else trophyFrames[rank] = 0;
    }
    g.setClip(x, y, trophyImage.getWidth() / 3, trophyImage.getHeight() / 3);
    g.drawImage(trophyImage, x - trophyImage.getWidth() / 3 * trophyFrames[rank], y - trophyImage.getHeight() / 3 * rank, 0);
  }
  
  // waits until the asset loader is ready
  public static void runGc() {
    while (!loader.isReady()) {}
  }
}
