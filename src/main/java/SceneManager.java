/*
 * Runs three mini-game stages that share the sprites, physics world, banner images and scoring
 * fields held by the outer class. The outer methods pick one inner scene by level id 0, 1 or 2 and
 * forward the per-frame update, step, paint, key and dispose calls to it, so createScene must have
 * built that scene first. Each scene runs the same two-state machine: state 40 loads assets one
 * step per frame behind a progress bar, and state 41 plays. A value below 40 put in pendingState
 * leaves runState as an exit code. paintFrame, shared by all three, slides the opening banners
 * and, once the stage locks, a rating banner, and then builds the result screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each inner scene is a non-static inner class, so its unqualified fields, such as sprites, phase
 * or bannerOffset, are this outer object's fields and are shared by whichever scenes exist.
 */
public final class SceneManager {
    GameCanvas game;
    public TekkenScene tekkenScene;
    public ShandianScene shandianScene;
    public AimScene aimScene;
    /**
     * Static step counter. loadLevel advances it once per frame from 0 to stateLength, paintIntro
     * draws one bar cell per count, and entering state 41 sets it back to 0.
     */
    public static int stateTimer;
    /**
     * Value that runState hands back: -1 while the scene keeps running, otherwise the exit code
     * taken from pendingState.
     */
    private int nextState;
    /**
     * Requested state. 40 and 41 are scene states that updateState applies. Anything below 40 is
     * an exit code: runState returns it once and then replaces it with currentState, so it is
     * never applied as a state.
     */
    protected int pendingState;
    /**
     * Starts at -1, which matches no case, so runState, paintState and the key handlers do nothing
     * until the first updateState moves it to 40.
     */
    protected int currentState;
    /**
     * Set to 34 by enterIntro. The loadLevel steps sit at fixed offsets below it, so changing it
     * moves every step and the bar length together.
     */
    public int stateLength;
    public Sprite[] sprites;
    public PhysicsWorld physics;
    public short[] spriteTypes;
    public Image mapImage;
    public Image nuqiImage;
    public Image readyImage;
    public Image goImage;
    public Image gameoverImage;
    public Image perfectImage;
    public Image awesomeImage;
    public Image goodImage;
    /**
     * Width in pixels of the filled part of the TekkenScene gauge that paintTopBar draws; each
     * loadLevel resets it to 0.
     */
    public static int gaugeWidth;
    /**
     * Banner step used by paintFrame. 0 and 1 slide the ready image in and out, 2 and 3 do the
     * same for go, and 4 marks the opening as done. Once stageLocked is set, 4, 5 and 6 slide the
     * rating banner in and out and then open the result screen.
     */
    public int phase;
    /**
     * Horizontal travel of the opening banner. The banner is drawn centred at 208 minus this
     * value, so -64 starts it past the right edge.
     */
    public int slideX;
    /**
     * Frames left in a banner's pause at the centre; paintFrame stops sliding while this is above
     * 0.
     */
    public int slideDelay;
    /**
     * Becomes true when the opening banners finish. Play keys and play updates in every scene wait
     * for it.
     */
    public boolean finished;
    /**
     * Static end-of-stage flag. It blocks play keys in each scene, stops ShandianScene's play
     * updates and AimScene's counting, and makes paintFrame run the closing banner.
     */
    public static boolean stageLocked;
    /**
     * Travel of the closing rating banner, used the same way as slideX.
     */
    public int slideX2;
    /**
     * Frames the TekkenScene combo rating stays up. Each scoring hit sets it to 10 and paintCombo
     * counts it down.
     */
    public static int comboTimer;
    /**
     * Slide step of the combo text, 0 to 2, which moves it 30 pixels left per step.
     */
    public static int comboSlide;
    /**
     * Hits in the current combo. hitTarget keeps it within 0..98, so paintCombo needs at most two
     * digits.
     */
    public static int comboCount;
    /**
     * paintCombo turns comboCount / 10, capped at 3, into an index here. The result picks the row
     * in GameText.scoreRatings or the cell of wordImageB; for example, 25 hits give index 2 and
     * then row 3.
     */
    public int[] levelIndexMap = {5, 2, 3, 4};
    public Image wordImage;
    /**
     * Lives left in ShandianScene and TekkenScene, set to 3 on load. A loss with 0 left sets
     * stageLocked instead.
     */
    public static int extraLives;
    /**
     * Slide position of the mid-stage banner. While it is not 0, the lanes, the lean or the aiming
     * are paused and play keys are refused, and each scene's paint code advances it until it
     * returns to 0.
     */
    public int bannerOffset;
    /**
     * Frames the mid-stage banner rests at the centre before it slides on.
     */
    public int bannerHold;
    public Image levelupImage;
    /**
     * Grade set by paintFrame just before the result screen. It is 1 to 3 when the level index is
     * above 9, 4 to 6 otherwise, and 0 when the score beats none of the compared high scores.
     */
    public int resultTier;
    /**
     * While positive, TekkenScene.paintGame flips shakeX each frame and counts this down.
     */
    public static int hitStreak;
    /**
     * Horizontal offset in pixels of the TekkenScene map; it alternates between -2 and 2 while
     * hitStreak runs and is 0 otherwise.
     */
    public static int shakeX;
    public static int tickCounter;
    /**
     * AimScene flag. resolveScore sets it and each new attempt clears it; paintGame uses it to
     * show the other half of leeImage.
     */
    public static boolean sceneFlag;

    /**
     * currentState -1 against pendingState 40 makes the first updateState call enter the loading
     * state. The scene is chosen by GameCanvas.levelIndices at GameCanvas.currentLevel, and the
     * forwarding methods below need that same value as levelId.
     */
    public SceneManager(GameCanvas game) {
        this.game = game;
        this.currentState = -1;
        this.pendingState = 40;
        createScene(GameCanvas.levelIndices[GameCanvas.currentLevel]);
    }

    /**
     * Ids outside 0..2 build nothing. Every forwarding method below then also does nothing for
     * such an id, and stepScene returns -1.
     */
    public void createScene(int levelId) {
        switch (levelId) {
            case 0:
                this.tekkenScene = this.new TekkenScene();
                break;
            case 1:
                this.shandianScene = this.new ShandianScene();
                break;
            case 2:
                this.aimScene = this.new AimScene();
                break;
        }
    }

    /**
     * Applies a pending state change. A pendingState that stepScene sets, such as 41 at the end of
     * loading, takes effect only at the next call here, and that call also resets
     * game.frameCounter.
     */
    public void updateScene(int levelId) {
        switch (levelId) {
            case 0:
                this.tekkenScene.updateState();
                break;
            case 1:
                this.shandianScene.updateState();
                break;
            case 2:
                this.aimScene.updateState();
                break;
        }
    }

    /**
     * Runs one frame of the current state. It returns -1, or an exit code below 40 that was placed
     * in pendingState; unknown ids also give -1.
     */
    public int stepScene(int levelId) {
        switch (levelId) {
            case 0:
                return this.tekkenScene.runState();
            case 1:
                return this.shandianScene.runState();
            case 2:
                return this.aimScene.runState();
            default:
                return -1;
        }
    }

    public void paintScene(int levelId, Graphics g) {
        switch (levelId) {
            case 0:
                this.tekkenScene.paintState(g);
                break;
            case 1:
                this.shandianScene.paintState(g);
                break;
            case 2:
                this.aimScene.paintState(g);
                break;
        }
    }

    /**
     * Key presses go to the scene's handleInput and releases to its handleAction. Both do nothing
     * while loading.
     */
    public void keyPressed(int levelId, int keyCode) {
        switch (levelId) {
            case 0:
                this.tekkenScene.handleInput(keyCode);
                break;
            case 1:
                this.shandianScene.handleInput(keyCode);
                break;
            case 2:
                this.aimScene.handleInput(keyCode);
                break;
        }
    }

    public void keyReleased(int levelId, int keyCode) {
        switch (levelId) {
            case 0:
                this.tekkenScene.handleAction(keyCode);
                break;
            case 1:
                this.shandianScene.handleAction(keyCode);
                break;
            case 2:
                this.aimScene.handleAction(keyCode);
                break;
        }
    }

    /**
     * Releases the scene's assets, including the shared images and physics held by this object,
     * and drops the scene. createScene must run again before any other call with this id.
     */
    public void disposeScene(int levelId) {
        switch (levelId) {
            case 0:
                this.tekkenScene.releaseAssets();
                this.tekkenScene = null;
                break;
            case 1:
                this.shandianScene.releaseAssets();
                this.shandianScene = null;
                break;
            case 2:
                this.aimScene.releaseAssets();
                this.aimScene = null;
                break;
        }
    }

    /**
     * Draws only the scene's backdrop. For ShandianScene this also advances its cloud scroll and
     * flash timers.
     */
    public void drawScene(int levelId, Graphics g) {
        switch (levelId) {
            case 0:
                this.tekkenScene.paintBackdrop(g);
                break;
            case 1:
                this.shandianScene.paintBackdrop(g);
                break;
            case 2:
                this.aimScene.paintBackdrop(g);
                break;
        }
    }

    /**
     * Returns early when the sprite already has the state, so calling this every frame does not
     * call setState again. State 0 also clears active.
     */
    public void setSpriteState(int index, byte state) {
        if (sprites[index].state == state) {
            return;
        }
        sprites[index].state = state;
        if (state == 0) {
            sprites[index].setState(state);
            sprites[index].active = false;
        } else {
            sprites[index].setState(state);
        }
    }

    /**
     * Each scene's paintGame calls this near its end. Opening trace: slideX goes -64, -34, -4, 26,
     * 56, 86, 116 and is clamped to 104, so the banner is centred. It rests for 10 frames, then
     * slides on until it reaches at least 272 and resets to -64 for the next phase.
     */
    public void paintFrame(Graphics g) {
        g.setClip(0, 0, 208, 208);
        if (!finished) {
            // "ready" and "go" banners slide across before play starts
            if (slideDelay == 0) {
                slideX += 30;
            } else {
                slideDelay--;
            }
            // Phases 1 and 3 slide the banner out; any phase outside 0..3 ends the opening.
            if (phase != 0 && phase != 2) {
                if (phase != 1 && phase != 3) {
                    finished = true;
                } else if (slideX >= 272) {
                    slideX = -64;
                    phase++;
                }
            } else if (slideX >= 104) {
                slideX = 104;
                slideDelay = 10;
                phase++;
            }
            // Phases 0 and 1 draw the ready image, 2 and 3 the go image, and nothing is drawn from
            // phase 4.
            if (phase < 2) {
                g.drawImage(readyImage, 208 - slideX, (208 - readyImage.getHeight()) >> 1, Graphics.TOP | Graphics.HCENTER);
            } else if (phase < 4) {
                g.drawImage(goImage, 208 - slideX, (208 - readyImage.getHeight()) >> 1, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (stageLocked) {
            // rating banner slides in, then the result screen takes over
            if (slideDelay == 0) {
                slideX2 += 30;
            } else {
                slideDelay--;
            }
            // Closing run: in phase 4 the banner slides to the centre and pauses 10 frames, and in
            // phase 5 it slides out until slideX2 reaches 304. Any later phase runs the hand-over
            // below on every call.
            if (phase == 4) {
                if (slideX2 >= 104) {
                    slideX2 = 104;
                    slideDelay = 10;
                    phase++;
                }
            } else if (phase == 5) {
                if (slideX2 >= 304) {
                    phase++;
                }
            } else {
                // Builds a fresh ResultScreen, resets its timer and step, and grades the score
                // against this level's high-score row, checking entry 0, then entry 1, then entry
                // 4. Example: a score above entry 1 but not above entry 0, at a level index of 3,
                // gives tier 5.
                GameCanvas.resultScreen = null;
                GameCanvas.resultScreen = new ResultScreen(game);
                game.resultTimer = 0;
                ResultScreen.step = 0;
                resultTier = 0;
                if (GameCanvas.score > game.highScores[GameCanvas.levelIndices[GameCanvas.currentLevel]][0]) {
                    if (GameCanvas.levelIndices[GameCanvas.currentLevel] > 9) {
                        resultTier = 1;
                    } else {
                        resultTier = 4;
                    }
                } else if (GameCanvas.score > game.highScores[GameCanvas.levelIndices[GameCanvas.currentLevel]][1]) {
                    if (GameCanvas.levelIndices[GameCanvas.currentLevel] > 9) {
                        resultTier = 2;
                    } else {
                        resultTier = 5;
                    }
                } else if (GameCanvas.score > game.highScores[GameCanvas.levelIndices[GameCanvas.currentLevel]][4]) {
                    if (GameCanvas.levelIndices[GameCanvas.currentLevel] > 9) {
                        resultTier = 3;
                    } else {
                        resultTier = 6;
                    }
                }
                GameCanvas.state = -22;
            }
            // The banner uses the same three comparisons as the grade: perfect, awesome or good,
            // and gameoverImage when none holds.
            if (GameCanvas.score > game.highScores[GameCanvas.levelIndices[GameCanvas.currentLevel]][0]) {
                g.drawImage(perfectImage, 208 - slideX2, (208 - perfectImage.getHeight()) >> 1, Graphics.TOP | Graphics.HCENTER);
            } else if (GameCanvas.score > game.highScores[GameCanvas.levelIndices[GameCanvas.currentLevel]][1]) {
                g.drawImage(awesomeImage, 208 - slideX2, (208 - awesomeImage.getHeight()) >> 1, Graphics.TOP | Graphics.HCENTER);
            } else if (GameCanvas.score > game.highScores[GameCanvas.levelIndices[GameCanvas.currentLevel]][4]) {
                g.drawImage(goodImage, 208 - slideX2, (208 - goodImage.getHeight()) >> 1, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawImage(gameoverImage, 208 - slideX2, (208 - gameoverImage.getHeight()) >> 1, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Timing stage. A vertical line sweeps across a box while a horizontal line falls through it.
     * The first key-5 press fixes where they cross and starts a meter of sprites and a climbing
     * gauge line. The second press turns all of this into a score in resolveScore, and
     * advanceRound then counts the shown number up to it. Three attempts are played, and their
     * scores are summed.
     */
    public final class AimScene {
        public Image aimImage;
        public Image miaozhunImage;
        public Image xuliImage;
        public Image xuli2Image;
        public Image headImage;
        public Image wordImage2;
        public Image turnImage;
        public Image turn2Image;
        public Image turn3Image;
        public Image suishiImage;
        public Image secondImage;
        public Image finalImage;
        /**
         * Size of the aiming box, 140 by 56 after loading. resolveScore divides these by 10 and 8
         * to index its point tables.
         */
        public int barWidth;
        public int barHeight;
        /**
         * Size of the meter panel drawn by paintMeter, 140 by 49.
         */
        public int panelWidth;
        public int panelHeight;
        /**
         * Size of the counting box drawn by paintCombat, 85 by 121.
         */
        public int boxWidth;
        public int boxHeight;
        /**
         * Position of the sweeping vertical line in the box, 0..barWidth in steps of 7.
         */
        public int barFill;
        /**
         * True while barFill moves back toward 0.
         */
        public boolean barReversing;
        /**
         * Height of the falling horizontal line inside the box.
         */
        public int barMarker;
        /**
         * Height of the gauge line above the gauge bottom. It grows 10 per frame while the meter
         * runs and is added straight into the score.
         */
        public int ticksShown;
        /**
         * Completed meter rounds. From 2 on, the panel and gauge shake, and each round adds 10 to
         * the score.
         */
        public int roundCount;
        /**
         * Sprites lit in the current meter round, 0..10. Each one adds 1 to the sum before the
         * score's factor of 5.
         */
        public int pairCount;
        /**
         * Short pause counter after the meter fills; it starts each round at -1.
         */
        public int pauseTicks;
        /**
         * Frames left to show the LEVEL UP text after a meter round.
         */
        public int bannerTimer;
        /**
         * Fill colours of the five gauge bands, from top to bottom.
         */
        public int[] colorBands = {16766977, 16761857, 16755713, 16749570, 16744706};
        /**
         * Last mode that rollPair picked. It is shared by every caller, so two rollPair calls in a
         * row never pick the same mode.
         */
        public int pairMode;
        /**
         * Countdown shown beside the gauge. It starts at 12 and drops each time game.frameCounter
         * is a multiple of 16 while aimStage is below 2; at 0 the attempt resolves on its own.
         */
        public int introTimer;
        /**
         * Scroll step for the counting rows: 15, 5 or 2, depending on how far the shown number is
         * below the score.
         */
        public int hitHighlight;
        /**
         * Y positions of the ten rows drawn in the counting box.
         */
        public int[] rowY = new int[10];
        /**
         * Frames of turn3Image and turn2Image shown above the rows; -1 hides both.
         */
        public int[] pairTypes = new int[2];
        /**
         * Number shown above the counting box; it is counted up to GameCanvas.score.
         */
        public int targetValue;
        /**
         * Key-5 presses taken this attempt: 0 while aiming, 1 once the crossing is fixed and the
         * meter runs, 2 once resolved.
         */
        public int aimStage;
        /**
         * Set when the countdown runs out. Like aimStage 2, it stops the aiming and the meter.
         */
        public boolean resultReady;
        /**
         * Attempts finished so far, 0..2. It picks the second or final banner and ends the stage
         * after the third attempt.
         */
        public byte scoreTier;
        /**
         * Sum of the finished attempts' scores; this is what paintScore shows.
         */
        public int accumulatedScore;
        /**
         * Frames to wait, counting down from 10, after the shown number reaches the score and
         * before the next attempt starts.
         */
        public byte retryCount;
        public Image leeImage;

        /**
         * Nulls the outer object's shared images and sprites as well as this scene's own, so other
         * scenes must not rely on them afterward.
         */
        public void releaseAssets() {
            if (physics != null) {
                physics.release();
            }
            sprites = null;
            spriteTypes = null;
            mapImage = null;
            nuqiImage = null;
            readyImage = null;
            goImage = null;
            gameoverImage = null;
            perfectImage = null;
            awesomeImage = null;
            goodImage = null;
            aimImage = null;
            miaozhunImage = null;
            xuliImage = null;
            xuli2Image = null;
            headImage = null;
            wordImage2 = null;
            turnImage = null;
            turn2Image = null;
            turn3Image = null;
            suishiImage = null;
            secondImage = null;
            finalImage = null;
            leeImage = null;
            System.gc();
        }

        public void updateState() {
            // Values below 40 are exit requests for runState, not scene states. Entering 40 or 41
            // runs its setup once and resets game.frameCounter.
            if (pendingState == currentState || pendingState < 40) {
                return;
            }
            game.frameCounter = 0;
            switch(pendingState) {
                case 40:
                    enterIntro();
                    break;
                case 41:
                    resetTimer();
                    break;
            }
            currentState = pendingState;
        }

        public int runState() {
            nextState = -1;
            switch(currentState) {
                case 40:
                    loadLevel();
                    break;
                case 41:
                    updateGame();
                    break;
            }
            // An exit code placed in pendingState during this frame is returned once, and
            // pendingState is set back to currentState, so updateState sees no change.
            if (pendingState < 40) {
                nextState = pendingState;
                pendingState = currentState;
            }
            return nextState;
        }

        public void paintState(Graphics g) {
            switch(currentState) {
                case 40:
                    paintIntro(g);
                    break;
                case 41:
                    paintGame(g);
                    break;
            }
        }

        public void handleInput(int keyCode) {
            switch(currentState) {
                case 40:
                    ignoreA(keyCode);
                    break;
                case 41:
                    onKeyPress(keyCode);
                    break;
            }
        }

        public void handleAction(int keyCode) {
            switch(currentState) {
                case 40:
                    ignoreB(keyCode);
                    break;
                case 41:
                    onKeyAction(keyCode);
                    break;
            }
        }

        public void resetTimer() {
            stateTimer = 0;
        }

        /**
         * Sets game.soundState to 1 whenever sound is on, then steps every sprite. The aiming,
         * meter and counting logic runs inside the paint methods this scene calls each frame.
         */
        public void updateGame() {
            if (game.soundOn && game.soundState != 1) {
                game.soundState = 1;
            }
            for (int i = 0; i < spriteTypes.length; i++) {
                sprites[i].update();
            }
        }

        /**
         * Draws a play frame in this order: backdrop, one half of leeImage, panel and meter unless
         * a banner runs, sprites, counting box, attempt banner, score, opening and closing
         * banners, and the soft key. Most game logic runs inside these paint calls, so skipping
         * one also stops its part of the game.
         */
        public void paintGame(Graphics g) {
            g.setClip(0, 0, 208, 208);
            g.setColor(0);
            g.fillRect(0, 0, 208, 208);
            paintBackdrop(g);
            // The clip is half of leeImage's width, centred, with its bottom at y 188. Drawing the
            // image at the clip's left edge shows its left half; shifting it left by half a width
            // when sceneFlag is set shows its right half.
            g.setClip((208 - (this.leeImage.getWidth() >> 1)) >> 1, 188 - this.leeImage.getHeight(), this.leeImage.getWidth() >> 1, this.leeImage.getHeight());
            if (!sceneFlag) {
                g.drawImage(this.leeImage, (208 - (this.leeImage.getWidth() >> 1)) >> 1, 188 - this.leeImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(this.leeImage, ((208 - (this.leeImage.getWidth() >> 1)) >> 1) - (this.leeImage.getWidth() >> 1), 188 - this.leeImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            // While the attempt banner moves, the panel, meter and counting box are neither drawn
            // nor advanced.
            if (bannerOffset == 0) {
                paintPanel(g);
                paintMeter(g);
            }
            for (int i = 0; i < spriteTypes.length; i++) {
                sprites[i].paint(g, sprites[i].x, sprites[i].y);
            }
            if (bannerOffset == 0) {
                paintCombat(g);
            }
            paintFlash(g);
            paintScore(g);
            paintFrame(g);
            Decor.drawSoftKey(g, game.frameImage, GameText.okBackLabels[0], 1);
        }

        /**
         * drawScene also uses this. It anchors mapImage to the bottom-left and shows
         * accumulatedScore at the top right.
         */
        public void paintBackdrop(Graphics g) {
            g.setClip(0, 0, 208, 208);
            g.setColor(0);
            g.fillRect(0, 0, 208, 208);
            g.drawImage(mapImage, 0, 208, Graphics.BOTTOM | Graphics.LEFT);
            paintScore(g);
        }

        /**
         * Key 5 counts only during play with no banner, while the score is still 0 this attempt.
         * The first press fixes the crossing and the second resolves the score, which is then at
         * least 10, so later presses do nothing until the next attempt sets the score back to 0.
         */
        public void onKeyPress(int keyCode) {
            switch(keyCode) {
                case 5:
                    if (bannerOffset == 0 && finished && !stageLocked) {
                        if (GameCanvas.score == 0 && this.aimStage < 2) {
                            this.aimStage++;
                            if (this.aimStage == 2) {
                                resolveScore();
                            }
                        }
                    }
                    return;
                // Key 10 sets game.pendingReset and GameCanvas.state -13; each scene handles it
                // the same way.
                case 10:
                    game.pendingReset = true;
                    GameCanvas.state = -13;
                    return;
                default:
                    return;
            }
        }

        public void onKeyAction(int keyCode) {
            switch(keyCode) {}
        }

        private void enterIntro() {
            stateLength = 34;
            stateTimer = 0;
        }

        // loads the level a step per frame while the progress bar fills
        private void loadLevel() {
            // Timeline with stateLength 34: counts 0..24 are idle frames, 25 builds sprites and
            // physics, 26 loads the shared images, and 27 resets banner and score state. 28 loads
            // this scene's images and fields, 29..33 are idle, and at 34 play is requested.
            if (stateTimer <= stateLength - 10) {
                stateTimer++;
            } else if (stateTimer == stateLength - 9) {
                // Ten sprites of type 0, all parked at the origin in state 0; paintMeter later
                // moves them and lights them.
                physics = new PhysicsWorld();
                sprites = new Sprite[10];
                spriteTypes = new short[10];
                for (int i = 0; i < spriteTypes.length; i++) {
                    spriteTypes[i] = 0;
                    sprites[i] = new Sprite((short) 0);
                }
                physics.init(spriteTypes.length, spriteTypes);
                for (int i = 0; i < spriteTypes.length; i++) {
                    sprites[i].attach(physics);
                    setSpriteState(i, (byte) 0);
                    sprites[i].spriteIndex = (byte) i;
                    sprites[i].baseX = 0;
                    sprites[i].x = sprites[i].baseX;
                    sprites[i].baseY = 0;
                    sprites[i].y = sprites[i].baseY;
                }
                stateTimer++;
            } else if (stateTimer == stateLength - 8) {
                // Each image load is preceded by GameCanvas.runGc() and System.gc(). Names ending
                // in languageIndex pick the image for the current language.
                GameCanvas.runGc();
                System.gc();
                mapImage = game.loader.loadImage("map11");
                GameCanvas.runGc();
                System.gc();
                nuqiImage = game.loader.loadImage("nuqi");
                GameCanvas.runGc();
                System.gc();
                readyImage = game.loader.loadImage("ready");
                GameCanvas.runGc();
                System.gc();
                goImage = game.loader.loadImage("go");
                GameCanvas.runGc();
                System.gc();
                gameoverImage = game.loader.loadImage(new StringBuffer().append("gameover").append(GameCanvas.languageIndex).toString());
                GameCanvas.runGc();
                System.gc();
                perfectImage = game.loader.loadImage(new StringBuffer().append("Perfect").append(GameCanvas.languageIndex).toString());
                GameCanvas.runGc();
                System.gc();
                awesomeImage = game.loader.loadImage(new StringBuffer().append("Awesome").append(GameCanvas.languageIndex).toString());
                GameCanvas.runGc();
                System.gc();
                goodImage = game.loader.loadImage(new StringBuffer().append("good").append(GameCanvas.languageIndex).toString());
                stateTimer++;
            } else if (stateTimer == stateLength - 7) {
                // Resets the shared banner state, so paintFrame starts with the ready image past
                // the right edge.
                GameCanvas.score = 0;
                gaugeWidth = 0;
                phase = 0;
                slideX = -64;
                slideDelay = 0;
                finished = false;
                stageLocked = false;
                slideX2 = -64;
                stateTimer++;
            } else if (stateTimer == stateLength - 6) {
                GameCanvas.runGc();
                System.gc();
                this.miaozhunImage = game.loader.loadImage("miaozhun");
                GameCanvas.runGc();
                System.gc();
                this.xuliImage = game.loader.loadImage("xuli");
                GameCanvas.runGc();
                System.gc();
                this.xuli2Image = game.loader.loadImage("xuli2");
                GameCanvas.runGc();
                System.gc();
                this.headImage = game.loader.loadImage("touxiang");
                GameCanvas.runGc();
                System.gc();
                this.wordImage2 = game.loader.loadImage("word2");
                GameCanvas.runGc();
                System.gc();
                this.turnImage = game.loader.loadImage("zhuantou");
                GameCanvas.runGc();
                System.gc();
                this.turn2Image = game.loader.loadImage("zhuantou2");
                GameCanvas.runGc();
                System.gc();
                this.turn3Image = game.loader.loadImage("zhuantou3");
                GameCanvas.runGc();
                System.gc();
                this.suishiImage = game.loader.loadImage("suishi");
                GameCanvas.runGc();
                System.gc();
                this.secondImage = game.loader.loadImage(new StringBuffer().append("second").append(GameCanvas.languageIndex).toString());
                GameCanvas.runGc();
                System.gc();
                this.finalImage = game.loader.loadImage(new StringBuffer().append("final").append(GameCanvas.languageIndex).toString());
                GameCanvas.runGc();
                System.gc();
                this.leeImage = game.loader.loadImage("lee10");
                // advanceRound repeats these starting values when a new attempt begins, so both
                // lists must change together.
                this.barWidth = 140;
                this.barHeight = 56;
                this.panelWidth = 140;
                this.panelHeight = 49;
                this.boxWidth = 85;
                this.boxHeight = 121;
                this.barFill = 0;
                this.barMarker = this.barHeight;
                this.barReversing = false;
                this.ticksShown = 0;
                this.roundCount = 0;
                this.pairCount = 0;
                this.pauseTicks = -1;
                this.bannerTimer = 0;
                this.pairMode = 0;
                this.introTimer = 12;
                for (int i = 0; i < this.rowY.length; i++) {
                    // Row i starts at the box bottom, 43 + 121 = 164, plus i half-heights of
                    // turnImage, so all rows begin below the box. The subtraction is done before
                    // the shift in (208 - boxHeight >> 1).
                    this.rowY[i] = (208 - this.boxHeight >> 1) + this.boxHeight + (i * (this.turnImage.getHeight() >> 1));
                }
                this.pairTypes[0] = 1;
                this.pairTypes[1] = 3;
                this.hitHighlight = 0;
                this.targetValue = 0;
                this.aimStage = 0;
                this.resultReady = false;
                this.scoreTier = 0;
                this.accumulatedScore = 0;
                this.retryCount = 10;
                sceneFlag = false;
                stateTimer++;
            } else if (stateTimer == stateLength - 5) {
                stateTimer++;
            } else if (stateTimer == stateLength - 4) {
                stateTimer++;
            } else if (stateTimer == stateLength - 3) {
                stateTimer++;
            } else if (stateTimer == stateLength - 2) {
                stateTimer++;
            } else if (stateTimer == stateLength - 1) {
                stateTimer++;
            } else {
                // Play is requested only here. updateState applies it on the next frame and resets
                // stateTimer.
                pendingState = 41;
            }
        }

        /**
         * Draws one 4-pixel cell per completed step. The grey level 64 + |32 - (4i & 63)| * 4 is
         * 192 at i 0, falls to 64 at i 8 and returns to 192 at i 16, repeating every 16 cells.
         */
        private void paintIntro(Graphics g) {
            g.setClip(0, 0, 208, 208);
            g.setColor(0);
            g.fillRect(0, 0, 208, 208);
            g.setColor(16777215);
            g.drawRect(34, 106, 139, 12);
            for (int i = 0; i < stateTimer; i++) {
                int colorValue = 64 + (Math.abs(32 - ((i << 2) & 63)) << 2);
                g.setColor(colorValue, colorValue, colorValue);
                g.fillRect(36 + (i << 2), 108, 4, 9);
            }
            // Language 0 draws through fontRenderer with fontImage; other languages use the
            // platform's drawString.
            if (GameCanvas.languageIndex == 0) {
                game.fontRenderer.drawString(g, GameText.loadingText[GameCanvas.languageIndex], 104, 178, 17, game.fontImage, 7, 11);
                return;
            }
            g.setClip(0, 0, 208, 208);
            g.setColor(16777215);
            g.drawString(GameText.loadingText[GameCanvas.languageIndex], 104, 178, 17);
        }

        private void ignoreA(int keyCode) {
        }

        private void ignoreB(int keyCode) {
        }

        /**
         * Called at the second key-5 press, or by paintCombat when the countdown reaches 0.
         */
        public void resolveScore() {
            int[] fillPoints = new int[11];
            fillPoints[0] = 1;
            fillPoints[1] = 1;
            fillPoints[2] = 3;
            fillPoints[3] = 5;
            fillPoints[4] = 7;
            fillPoints[5] = 10;
            fillPoints[6] = 7;
            fillPoints[7] = 5;
            fillPoints[8] = 3;
            fillPoints[9] = 1;
            fillPoints[10] = 1;
            int[] markerPoints = new int[9];
            markerPoints[0] = 1;
            markerPoints[1] = 3;
            markerPoints[2] = 5;
            markerPoints[3] = 7;
            markerPoints[4] = 10;
            markerPoints[5] = 7;
            markerPoints[6] = 5;
            markerPoints[7] = 3;
            markerPoints[8] = 1;
            int stepX = barWidth / 10;
            int stepY = barHeight / 8;
            // When the countdown has run out, the aim is ignored and the score is 5 plus
            // Decor.randomInt(10).
            if (introTimer <= 0) {
                game.score = 5 + Decor.randomInt(10);
            } else {
                // stepX is 140 / 10 = 14 and stepY is 56 / 8 = 7 with the sizes set in loadLevel.
                // So barFill 0..140 maps to fillPoints indices 0..10 and barMarker 0..56 to
                // markerPoints indices 0..8, and each table peaks at 10 in the middle. Example:
                // barFill 70, barMarker 28, pairCount 4, ticksShown 20 and roundCount 1 give (10 +
                // 10 + 4 + 20) * 5 + 10 = 230.
                game.score = (((fillPoints[barFill / stepX] + markerPoints[barMarker / stepY]) + pairCount) + ticksShown) * 5;
                game.score += roundCount * 10;
            }
            // sceneFlag switches leeImage to its other half until the next attempt clears it.
            sceneFlag = true;
        }

        // returns the point nudged by one step in a random direction, never the same as last time
        public int[] rollPair(int startX, int startY, int interval) {
            int[] pos = new int[2];
            pos[0] = startX;
            pos[1] = startY;
            int previousMode = this.pairMode;
            // The loop redraws until the mode differs from the previous one. interval is the step
            // in pixels on each moved axis; for example, mode 2 with interval 1 moves the point 1
            // left and 1 down, and any mode outside 0..7 leaves the point unchanged.
            while (this.pairMode == previousMode) {
                this.pairMode = Decor.randomInt(9);
            }
            switch(this.pairMode) {
                case 0:
                    pos[0] = startX - interval;
                    pos[1] = startY - interval;
                    break;
                case 1:
                    pos[0] = startX + interval;
                    pos[1] = startY + interval;
                    break;
                case 2:
                    pos[0] = startX - interval;
                    pos[1] = startY + interval;
                    break;
                case 3:
                    pos[0] = startX + interval;
                    pos[1] = startY - interval;
                    break;
                case 4:
                    pos[0] = startX - interval;
                    break;
                case 5:
                    pos[0] = startX + interval;
                    break;
                case 6:
                    pos[1] = startY - interval;
                    break;
                case 7:
                    pos[1] = startY + interval;
                    break;
            }
            return pos;
        }

        /**
         * Fills a box with a one-pixel border: the first colour covers one pixel beyond each side,
         * and the second colour fills the inside.
         */
        public void paintBox(Graphics g, int x, int y, int width, int height, int color1, int color2) {
            g.setClip(0, 0, 208, 208);
            g.setColor(color1);
            g.fillRect(x - 1, y - 1, width + 2, height + 2);
            g.setColor(color2);
            g.fillRect(x, y, width, height);
        }

        /**
         * Draws the aiming box. The lines move only while aimStage is 0 and the countdown has not
         * run out, so after the first press they simply stop where they are.
         */
        public void paintPanel(Graphics g) {
            if (finished) {
                int top = 13;
                int stepX = barWidth / 10;
                int stepY = barHeight / 8;
                if (aimStage == 0 && !resultReady) {
                    if (!barReversing) {
                        // barFill moves 7 per frame, from 0 to 140 in 20 frames and back. Because
                        // 140 is a multiple of 7, the exact checks for 140 and 0 are always hit.
                        if (barFill < barWidth) {
                            barFill += stepX >> 1;
                            if (barFill == barWidth) {
                                barReversing = true;
                            }
                        }
                    } else if (barFill > 0) {
                        barFill -= stepX >> 1;
                        if (barFill == 0) {
                            barReversing = false;
                        }
                    }
                    if (barMarker > 0) {
                        // The line drops 3 px a frame: 56, 53, ..., 5, 2, -1, then it refills to
                        // 56 on the next frame. So resolveScore can see -1, and -1 / 7 is 0 in
                        // Java, which still reads markerPoints[0].
                        barMarker -= stepY >> 1;
                    } else {
                        barMarker = barHeight;
                    }
                }
                // The box starts at x 34, so it is centred; the lines are drawn at 34 + barFill
                // and at 13 + barMarker.
                paintBox(g, (208 - barWidth) >> 1, top, barWidth, barHeight, 16777215, 0);
                g.setColor(16711680);
                g.drawImage(miaozhunImage, (208 - miaozhunImage.getWidth()) >> 1, top + barHeight, Graphics.BOTTOM | Graphics.LEFT);
                g.drawLine((208 - barWidth) >> 1, top + barMarker, 208 - ((208 - barWidth) >> 1) - 1, top + barMarker);
                g.drawLine(((208 - barWidth) >> 1) + barFill, top, ((208 - barWidth) >> 1) + barFill, top + barHeight - 1);
                // After the first press, a dot marks where the two lines cross.
                if (aimStage > 0) {
                    g.fillArc(((208 - barWidth) >> 1) + barFill - 5, top + barMarker - 5, 10, 10, 0, 360);
                    g.setColor(16776960);
                    g.fillArc(((208 - barWidth) >> 1) + barFill - 3, top + barMarker - 3, 6, 6, 0, 360);
                }
            }
        }

        /**
         * Runs only after the first press. During aimStage 1 it lights one more sprite every third
         * frame until ten are lit, waits, clears them and counts a round, and it also moves the
         * gauge line. From round 2 on, the panel and gauge shake by one pixel while the meter
         * runs.
         */
        public void paintMeter(Graphics g) {
            if (aimStage > 0) {
                int panelTop = 79;
                int gaugeTop = panelTop + panelHeight + 10;
                int[] pos = new int[2];
                if (roundCount >= 2 && aimStage <= 1 && !resultReady) {
                    pos = rollPair((208 - panelWidth) >> 1, panelTop, 1);
                } else {
                    pos[0] = (208 - panelWidth) >> 1;
                    pos[1] = panelTop;
                }
                paintBox(g, pos[0], pos[1], panelWidth, panelHeight, 16777215, 0);
                if (aimStage == 1) {
                    g.drawImage(headImage, pos[0], pos[1] + panelHeight, Graphics.BOTTOM | Graphics.LEFT);
                }
                if (bannerTimer > 0) {
                    bannerTimer--;
                    game.fontRenderer.drawString(g, "LEVEL UP", 119, panelTop + 15, 17, game.fontMedium, 9, 17);
                }
                g.setClip(0, 0, 208, 208);
                g.drawImage(xuli2Image, 208 - (((208 - panelWidth) >> 1) + 10), panelTop + panelHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
                // Sprites take state 2 in round 0, state 3 in rounds 1 and 2, and state 4 from
                // round 3 on. They are lined up from right to left, one tenth of xuli2Image's
                // width apart.
                if (aimStage == 1 && !resultReady) {
                    for (int i = 0; i < pairCount; i++) {
                        if (sprites[i].state == 0) {
                            if (roundCount < 1) {
                                setSpriteState(i, (byte) 2);
                            } else if (roundCount < 3) {
                                setSpriteState(i, (byte) 3);
                            } else {
                                setSpriteState(i, (byte) 4);
                            }
                        }
                        sprites[i].x = 208 - (((208 - panelWidth) >> 1) + 10) - 5 - ((xuli2Image.getWidth() / 10) * i);
                        sprites[i].y = (panelTop + panelHeight) - 8;
                    }
                    // After the tenth sprite, pauseTicks takes two frames to go from -1 to 1, and
                    // the third frame ends the round. The sprites go dark, pairCount returns to 0,
                    // and LEVEL UP shows for 10 frames.
                    if (pairCount < 10) {
                        if (GameCanvas.frameCounter % 3 == 0) {
                            pairCount++;
                        }
                    } else if (pauseTicks < 1) {
                        pauseTicks++;
                    } else {
                        for (int i = 0; i < pairCount; i++) {
                            setSpriteState(i, (byte) 0);
                        }
                        pairCount = 0;
                        roundCount++;
                        pauseTicks = -1;
                        bannerTimer = 10;
                    }
                } else if (pauseTicks < 2) {
                    pauseTicks++;
                }
                int[] gaugePos = new int[2];
                if (roundCount >= 2 && aimStage <= 1 && !resultReady) {
                    gaugePos = rollPair((208 - panelWidth) >> 1, gaugeTop, 1);
                } else {
                    gaugePos[0] = (208 - panelWidth) >> 1;
                    gaugePos[1] = gaugeTop;
                }
                // Four bands each take a fifth of xuliImage's height, and the fifth band takes the
                // rest, so integer division leaves no gap at the bottom.
                for (int i = 0; i < this.colorBands.length - 1; i++) {
                    g.setColor(this.colorBands[i]);
                    g.fillRect(gaugePos[0], gaugePos[1] + (i * (this.xuliImage.getHeight() / 5)), this.xuliImage.getWidth(), this.xuliImage.getHeight() / 5);
                }
                g.setColor(this.colorBands[this.colorBands.length - 1]);
                g.fillRect(gaugePos[0], gaugePos[1] + ((this.colorBands.length - 1) * (this.xuliImage.getHeight() / 5)), this.xuliImage.getWidth(), this.xuliImage.getHeight() - ((this.colorBands.length - 1) * (this.xuliImage.getHeight() / 5)));
                // The gauge line climbs 10 pixels per frame and wraps to 0 once it passes the
                // image height, so the value it adds to the score depends on when the second press
                // comes.
                if (aimStage == 1 && !resultReady) {
                    this.ticksShown += 10;
                    if (this.ticksShown > this.xuliImage.getHeight()) {
                        this.ticksShown = 0;
                    }
                }
                g.setColor(16711680);
                g.drawLine(gaugePos[0], (gaugePos[1] + this.xuliImage.getHeight()) - 1 - this.ticksShown, (gaugePos[0] + this.xuliImage.getWidth()) - 1, (gaugePos[1] + this.xuliImage.getHeight()) - 1 - this.ticksShown);
                g.drawImage(this.xuliImage, gaugePos[0], gaugePos[1], Graphics.TOP | Graphics.LEFT);
            }
        }

        /**
         * While the first row is below thr, every row moves up by 20 when hitHighlight is 5 or
         * more, and by hitHighlight otherwise. For example, hitHighlight 2 moves the rows 2 pixels
         * per frame.
         */
        public void scrollRows(int thr) {
            if (this.rowY[0] > thr) {
                for (int i = this.rowY.length - 1; i > -1; i--) {
                    if (this.hitHighlight / 5 > 0) {
                        this.rowY[i] -= 20;
                    } else {
                        this.rowY[i] -= this.hitHighlight;
                    }
                }
                return;
            }
            // Otherwise the first row is dropped: each entry takes the next one's value, and the
            // last entry moves half a turnImage height below where it was.
            for (int i = 0; i < this.rowY.length - 1; i++) {
                this.rowY[i] = this.rowY[i + 1];
            }
            this.rowY[this.rowY.length - 1] += this.turnImage.getHeight() >> 1;
        }

        /**
         * Draws frame number frame of a strip of four cells at x, y. A frame of -1 places the
         * image past the clip, so nothing shows.
         */
        public void paintSprite(Graphics g, Image img, int x, int y, int frame) {
            g.setClip(x, y, img.getWidth() >> 2, img.getHeight());
            g.drawImage(img, x - (frame * (img.getWidth() >> 2)), y, Graphics.TOP | Graphics.LEFT);
        }

        /**
         * Runs the countdown and, once the attempt is resolved, the counting box. advanceRound
         * moves targetValue toward the score, the rows scroll while the two differ, and the box
         * and number shake while the gap is above 15 and the countdown did not end the attempt.
         */
        public void paintCombat(Graphics g) {
            int rx = (208 - this.boxWidth) >> 1;
            int ry = (208 - this.boxHeight) >> 1;
            int gaugeTop = 79 + this.panelHeight + 10;
            // The countdown number is drawn on the gauge's top line until it reaches 0.
            if (finished && this.introTimer > 0) {
                if (this.introTimer > 0 && this.aimStage < 2) {
                    if (GameCanvas.frameCounter % 16 == 0) {
                        this.introTimer--;
                    }
                }
                // Reaching 0 resolves the attempt with the random score and sets resultReady,
                // which also stops the meter and the aiming.
                if (this.introTimer == 0) {
                    resolveScore();
                    this.resultReady = true;
                }
                paintNumber(g, this.introTimer, 208 - (((208 - this.panelWidth) >> 1) + 40) + 20, gaugeTop, false);
            }
            if (this.aimStage == 2 || this.resultReady) {
                advanceRound();
                int[] pos = new int[2];
                if (!this.resultReady && this.targetValue < GameCanvas.score - 15 && !stageLocked) {
                    pos = rollPair(rx, ry, 1);
                } else {
                    pos[0] = rx;
                    pos[1] = ry;
                }
                paintBox(g, pos[0], pos[1], this.boxWidth, this.boxHeight, 16777215, 0);
                g.drawImage(this.suishiImage, pos[0], pos[1] + ((this.boxHeight - this.suishiImage.getHeight()) >> 1), 0);
                if (!stageLocked && this.targetValue != GameCanvas.score) {
                    scrollRows(ry + 80 - this.hitHighlight);
                }
                g.setClip(rx, ry, this.boxWidth, this.boxHeight);
                // Rows are drawn from last to first, with alternate rows shifted one pixel left or
                // right, clipped to the box.
                for (int i = 9; i > -1; i--) {
                    if (i % 2 == 0) {
                        g.drawImage(this.turnImage, (rx + (this.boxWidth >> 1)) - 1, this.rowY[i], Graphics.TOP | Graphics.HCENTER);
                    } else {
                        g.drawImage(this.turnImage, (rx + (this.boxWidth >> 1)) + 1, this.rowY[i], Graphics.TOP | Graphics.HCENTER);
                    }
                }
                paintSprite(g, this.turn2Image, rx + ((this.boxWidth - (this.turn2Image.getWidth() >> 2)) >> 1), ry + 80 - 20 - this.hitHighlight, this.pairTypes[1]);
                paintSprite(g, this.turn3Image, rx + ((this.boxWidth - (this.turn3Image.getWidth() >> 2)) >> 1), ry + 80 - 40 - this.hitHighlight, this.pairTypes[0]);
                if (this.targetValue < GameCanvas.score - 15 && !stageLocked) {
                    paintNumber(g, this.targetValue, rx + (this.boxWidth >> 1) + 8, ry - 10, true);
                } else {
                    paintNumber(g, this.targetValue, rx + (this.boxWidth >> 1) + 8, ry - 10, false);
                }
            }
        }

        // counts the shown value up to the score, then starts the next attempt or ends the stage
        public void advanceRound() {
            if (!stageLocked) {
                // There are three speeds. More than 15 behind: +2 every frame, with both frames
                // flipping. More than 5 behind: +1 each time game.frameCounter is a multiple of 4.
                // Otherwise: +1 on multiples of 8. For a score of 230, the number reaches 216
                // after 108 frames, then 225 about 36 frames later, then 230 about 40 frames after
                // that.
                if (this.targetValue < GameCanvas.score - 15) {
                    for (int i = 0; i < 2; i++) {
                        if (i == 1) {
                            if (this.pairTypes[i] == 3) {
                                this.pairTypes[i] = 2;
                            } else {
                                this.pairTypes[i] = 3;
                            }
                        } else if (this.pairTypes[i] == 1) {
                            this.pairTypes[i] = 3;
                        } else {
                            this.pairTypes[i] = 1;
                        }
                    }
                    this.hitHighlight = 15;
                    this.targetValue += 2;
                } else if (this.targetValue < GameCanvas.score - 5) {
                    for (int i = 0; i < 2; i++) {
                        if (this.pairTypes[i] < 3) {
                            this.pairTypes[i] = this.pairTypes[i] + 1;
                        } else {
                            this.pairTypes[i] = 0;
                        }
                    }
                    this.hitHighlight = 5;
                    if (GameCanvas.frameCounter % 4 == 0) {
                        this.targetValue++;
                    }
                } else {
                    if (this.targetValue < GameCanvas.score) {
                        if (GameCanvas.frameCounter % 2 == 0) {
                            for (int i = 0; i < 2; i++) {
                                if (this.pairTypes[i] < 3) {
                                    this.pairTypes[i] = this.pairTypes[i] + 1;
                                } else {
                                    this.pairTypes[i] = 0;
                                }
                            }
                        }
                        this.hitHighlight = 2;
                        if (GameCanvas.frameCounter % 8 == 0) {
                            this.targetValue++;
                        }
                    } else {
                        for (int i = 0; i < 2; i++) {
                            this.pairTypes[i] = -1;
                        }
                        // Once the number matches a positive score, retryCount counts 10 frames
                        // down, and the frame after it reaches 0 ends the attempt.
                        if (GameCanvas.score > 0) {
                            // After the third attempt, GameCanvas.score becomes the sum of all
                            // three, which paintFrame then grades.
                            if (this.scoreTier >= 2) {
                                stageLocked = true;
                                this.accumulatedScore += GameCanvas.score;
                                GameCanvas.score = this.accumulatedScore;
                            } else if (this.retryCount == 0) {
                                bannerHold = 10;
                                bannerOffset = 32;
                                this.scoreTier = (byte) (this.scoreTier + 1);
                                this.accumulatedScore += GameCanvas.score;
                                for (int i = 0; i < spriteTypes.length; i++) {
                                    setSpriteState(i, (byte) 0);
                                }
                                this.barFill = 0;
                                this.barMarker = this.barHeight;
                                this.barReversing = false;
                                this.ticksShown = 0;
                                this.roundCount = 0;
                                this.pairCount = 0;
                                this.pauseTicks = -1;
                                this.bannerTimer = 0;
                                this.pairMode = 0;
                                this.introTimer = 12;
                                for (int i = 0; i < this.rowY.length; i++) {
                                    this.rowY[i] = (208 - this.boxHeight >> 1) + this.boxHeight + (i * (this.turnImage.getHeight() >> 1));
                                }
                                this.pairTypes[0] = 1;
                                this.pairTypes[1] = 3;
                                this.hitHighlight = 0;
                                this.targetValue = 0;
                                this.aimStage = 0;
                                this.resultReady = false;
                                GameCanvas.score = 0;
                                this.retryCount = 10;
                                sceneFlag = false;
                            } else {
                                this.retryCount = (byte) (this.retryCount - 1);
                            }
                        }
                    }
                }
            }
        }

        /**
         * paintGame calls this every frame. It is the only place in this scene that brings
         * bannerOffset back to 0, which re-enables the panel, meter, counting box and key 5.
         */
        public void paintFlash(Graphics g) {
            if (bannerHold > 0 || bannerOffset != 0) {
                g.setClip(0, 0, 208, 208);
                if (bannerHold > 0) {
                    // From 32 the offset runs 64, ..., 192, 224, then snaps to 208, where the
                    // banner sits centred for bannerHold (10) frames. It then runs on to 432 and
                    // resets to 0. Only scoreTier 1 or 2 has a banner to show.
                    if (bannerOffset < 208) {
                        bannerOffset += 32;
                    } else {
                        bannerOffset = 208;
                        bannerHold--;
                    }
                } else if (bannerOffset < 416) {
                    bannerOffset += 32;
                } else {
                    bannerOffset = 0;
                }
                if (this.scoreTier == 1) {
                    g.drawImage(this.secondImage, 208 - bannerOffset + ((208 - this.secondImage.getWidth()) >> 1), (208 - this.secondImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                } else if (this.scoreTier == 2) {
                    g.drawImage(this.finalImage, 208 - bannerOffset + ((208 - this.finalImage.getWidth()) >> 1), (208 - this.finalImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // draws up to four digits, skipping leading zeros
        public void paintNumber(Graphics g, int value, int startX, int startY, boolean shake) {
            int[] digits = new int[4];
            digits[0] = value / 1000;
            digits[1] = (value % 1000) / 100;
            digits[2] = (value % 100) / 10;
            digits[3] = value % 10;
            boolean seenNonzero = false;
            // seenNonzero turns on at the first nonzero digit and stays on. So 230 draws 2, 3, 0
            // with the last digit at startX, and 0 draws nothing. value must be 0..9999 to keep
            // each digit a frame of the 10-cell wordImage2 strip.
            for (int j = 0; j < digits.length; j++) {
                for (int k = j; k > -1; k--) {
                    if (digits[k] > 0) {
                        seenNonzero = true;
                        break;
                    }
                }
                if (seenNonzero) {
                    int[] pos = new int[2];
                    if (!shake) {
                        // Digit j sits 3 - j cells left of startX, each cell a tenth of
                        // wordImage2's width. The clip shows one cell, and the image is shifted
                        // left by digits[j] cells to expose that digit. With shake set, rollPair
                        // moves each digit separately.
                        pos[0] = startX - ((digits.length - 1 - j) * (wordImage2.getWidth() / 10));
                        pos[1] = startY;
                    } else {
                        pos = rollPair(startX - ((digits.length - 1 - j) * (wordImage2.getWidth() / 10)), startY, 1);
                    }
                    g.setClip(pos[0], pos[1], wordImage2.getWidth() / 10, wordImage2.getHeight());
                    g.drawImage(wordImage2, pos[0] - digits[j] * (wordImage2.getWidth() / 10), pos[1], Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        /**
         * Shows the sum of the finished attempts, not the attempt in progress.
         */
        public void paintScore(Graphics g) {
            game.fontRenderer.drawString(g, this.accumulatedScore + "", 186, 0, 24, game.fontMedium, 9, 17);
        }
    }

    /**
     * Balance stage. Each frame the lean of sprite 0 grows on the current side, and holding the
     * opposite direction key pulls it back. Leaning past the sixth step ends the stage. Above 1000
     * points, timed strikes put sprite 1 in state 1 and cost a life on contact. From 5000, wind
     * from a random side adds to or works against the lean.
     */
    public final class ShandianScene {
        public Image ballImage;
        public Image flashImage;
        public Image lightningImage;
        public Image boltImage;
        public Image balanceImage;
        public Image warningImage;
        /**
         * Horizontal scroll of flashImage, from 0 up to its width in steps of 2.
         */
        public int scrollOffset;
        /**
         * Frames until the next bolt. At 1 the screen is filled for one frame, and at 0 the bolt
         * is drawn.
         */
        public int flashTimer;
        /**
         * X position of the next bolt: 30 plus Decor.randomInt(60).
         */
        public int boltX;
        /**
         * Start x, y pairs for sprites 0..5.
         */
        public int[] barLevels = {104, 184, 104, 157, 104, 184, 4, 13, 20, 13, 36, 13};
        /**
         * State of sprite 0 for each lean step on side 0; side 1 adds 8.
         */
        public byte[] rowTypes = {1, 2, 3, 4, 5, 6};
        /**
         * Balance thresholds for leaving lean steps 0..5.
         */
        public int[] rowLimits = {17, 33, 47, 59, 68, 74};
        /**
         * Lean steps taken, 0..6; reaching 6 ends the stage.
         */
        public byte rowIndex;
        /**
         * Side of the current lean, 0 or 1. moveRow flips it when rowIndex is 0 and balance is
         * pulled back.
         */
        public byte rowDirection;
        /**
         * Running lean amount compared with rowLimits; it may go below 0.
         */
        public int balance;
        /**
         * Extra pull from pushing against the lean, up to 5. It drops by 1 on frames without such
         * a push.
         */
        public int balanceDrift;
        /**
         * Counts push frames from 0 to 10 and then restarts; balanceDrift grows only on the
         * counting frames.
         */
        public byte moveCounter;
        /**
         * Held direction key side, 0 or 1, or -1 when no key is held.
         */
        public byte moveDirection;
        /**
         * Lean step offset of the balance indicator: -rowIndex on side 0 and rowIndex on side 1.
         */
        public int tiltOffset;
        /**
         * Wind side, or -1 for no wind; it toggles each wind cycle.
         */
        public int hitIndex;
        /**
         * Wind strength, 4 plus sparkCount.
         */
        public int tiltLimit;
        /**
         * Warning frames before the wind takes effect.
         */
        public int holdTimer;
        /**
         * Frames until the next wind cycle.
         */
        public int lockTimer;
        /**
         * True while the wind acts on balance and the streaks slant.
         */
        public boolean locked;
        /**
         * Number of warning cells lit on the wind's side, from 1 up to 3.
         */
        public int sparkCount;
        /**
         * Frame index of each of the seven warning cells that paintTimer draws. Cell 3 follows the
         * strike timer, and the others follow the wind side.
         */
        public int[] columnLevels = {2, 2, 2, 7, 5, 5, 5};
        /**
         * Frames until the next strike, once the score is above 1000.
         */
        public int strikeDelay;

        public void releaseAssets() {
            if (physics != null) {
                physics.release();
            }
            sprites = null;
            spriteTypes = null;
            mapImage = null;
            nuqiImage = null;
            readyImage = null;
            goImage = null;
            gameoverImage = null;
            perfectImage = null;
            awesomeImage = null;
            goodImage = null;
            ballImage = null;
            flashImage = null;
            lightningImage = null;
            boltImage = null;
            balanceImage = null;
            warningImage = null;
            levelupImage = null;
            System.gc();
        }

        public void updateState() {
            if (pendingState == currentState || pendingState < 40) {
                return;
            }
            game.frameCounter = 0;
            switch(pendingState) {
                case 40:
                    enterIntro();
                    break;
                case 41:
                    resetTimer();
                    break;
            }
            currentState = pendingState;
        }

        public int runState() {
            nextState = -1;
            switch(currentState) {
                case 40:
                    loadLevel();
                    break;
                case 41:
                    updateGame();
                    break;
            }
            if (pendingState < 40) {
                nextState = pendingState;
                pendingState = currentState;
            }
            return nextState;
        }

        public void paintState(Graphics g) {
            switch(currentState) {
                case 40:
                    paintIntro(g);
                    break;
                case 41:
                    paintGame(g);
                    break;
            }
        }

        public void handleInput(int keyCode) {
            switch(currentState) {
                case 40:
                    ignoreA(keyCode);
                    break;
                case 41:
                    onKeyPress(keyCode);
                    break;
            }
        }

        public void handleAction(int keyCode) {
            switch(currentState) {
                case 40:
                    ignoreB(keyCode);
                    break;
                case 41:
                    onKeyAction(keyCode);
                    break;
            }
        }

        public void resetTimer() {
            stateTimer = 0;
        }

        /**
         * Play frame. While sprite 0 is not in state 8 and sprites 1 and 2 are not in state 1, it
         * adds points and moves the lean; the strike timer runs whenever play is on. Before sprite
         * 1 updates, tryMatch checks it against sprite 0. When sprite 2 raises resetFlag, sprite 0
         * gets back the state it had before the hit, and sprite 2 goes to 0.
         */
        public void updateGame() {
            if (game.soundOn && game.soundState != 1) {
                game.soundState = 1;
            }
            if (finished && !stageLocked) {
                if (!(sprites[0].state == 8 || sprites[1].state == 1 || sprites[2].state == 1)) {
                    updateScoreAndWind();
                    moveRow();
                }
                updateTimers();
            }
            for (int i = 0; i < spriteTypes.length; i++) {
                if (i == 1) {
                    tryMatch(0, i);
                }
                sprites[i].update();
            }
            if (sprites[2].resetFlag) {
                setRowState(0, sprites[0].lastState);
                setRowState(2, (byte) 0);
                sprites[2].resetFlag = false;
            }
        }

        /**
         * Draws in this order: backdrop, sprites, balance indicator, warning cells and countdown,
         * wind streaks, level-up banner, score, opening and closing banners, and the soft key.
         */
        public void paintGame(Graphics g) {
            g.setClip(0, 0, 208, 208);
            g.setColor(0);
            g.fillRect(0, 0, 208, 208);
            paintBackdrop(g);
            for (int i = 0; i < spriteTypes.length; i++) {
                sprites[i].paint(g, sprites[i].x, sprites[i].y);
            }
            paintBalance(g);
            paintTimer(g);
            paintSparks(g);
            paintTransition(g);
            paintScore(g);
            paintFrame(g);
            Decor.drawSoftKey(g, game.frameImage, GameText.okBackLabels[0], 1);
        }

        /**
         * The flash and cloud timers advance here, so they move once per paint, including paints
         * made through drawScene.
         */
        public void paintBackdrop(Graphics g) {
            g.setClip(0, 0, 208, 208);
            g.setColor(0);
            g.fillRect(0, 0, 208, 208);
            g.drawImage(mapImage, 0, 208 - mapImage.getHeight(), 0);
            // The fill at flashTimer 1 is painted over the map but under flashImage and
            // lightningImage, which are drawn after it.
            if (this.flashTimer == 1) {
                g.setColor(16777215);
                g.fillRect(0, 0, 208, 208);
            }
            if (this.flashTimer > 0) {
                this.flashTimer--;
            } else {
                g.drawImage(this.boltImage, this.boltX, this.flashImage.getHeight(), 0);
                this.flashTimer = 10 * (Decor.randomInt(4) + 1);
                this.boltX = 30 + Decor.randomInt(60);
            }
            // Two copies side by side cover the screen while the strip scrolls 2 pixels per frame
            // and wraps at its width.
            if (this.scrollOffset < this.flashImage.getWidth()) {
                this.scrollOffset += 2;
            } else {
                this.scrollOffset = 0;
            }
            for (int i = 0; i < 2; i++) {
                g.drawImage(this.flashImage, (i * this.flashImage.getWidth()) - this.scrollOffset, 0, 0);
            }
            g.drawImage(this.lightningImage, 0, 208 - this.lightningImage.getHeight(), 0);
        }

        /**
         * Direction keys set the held side and restart moveCounter. Key 5 saves sprite 0's state
         * in lastState and switches it to 8. All three need play running, no banner, sprite 2 not
         * in state 1, sprite 0 not already in 8, and rowIndex below 6.
         */
        public void onKeyPress(int keyCode) {
            switch(keyCode) {
                case 4:
                case 52:
                    if (bannerOffset == 0 && sprites[2].state != 1 && sprites[0].state != 8 && finished && !stageLocked && this.rowIndex < 6) {
                        this.moveDirection = 0;
                        this.moveCounter = 0;
                        return;
                    }
                    return;
                case 5:
                    if (bannerOffset == 0 && sprites[2].state != 1 && sprites[0].state != 8 && finished && !stageLocked && this.rowIndex < 6) {
                        sprites[0].lastState = sprites[0].state;
                        setRowState(0, (byte) 8);
                        return;
                    }
                    return;
                case 6:
                case 54:
                    if (bannerOffset == 0 && sprites[2].state != 1 && sprites[0].state != 8 && finished && !stageLocked && this.rowIndex < 6) {
                        this.moveDirection = 1;
                        this.moveCounter = 0;
                        return;
                    }
                    return;
                case 10:
                    game.pendingReset = true;
                    GameCanvas.state = -13;
                    return;
                default:
                    return;
            }
        }

        /**
         * Releasing any direction key clears the held side, so moveRow treats the following frames
         * as having no push.
         */
        public void onKeyAction(int keyCode) {
            switch(keyCode) {
                case 4:
                case 52:
                case 6:
                case 54:
                    this.moveDirection = -1;
                    return;
                default:
                    return;
            }
        }

        private void enterIntro() {
            stateLength = 34;
            stateTimer = 0;
        }

        // loads the level a step per frame while the progress bar fills
        private void loadLevel() {
            if (stateTimer <= stateLength - 10) {
                stateTimer++;
            } else if (stateTimer == stateLength - 9) {
                // Sprites 0..2 get types 0..2 and sprites 3..5 share type 3. Sprite 0 starts in
                // state 16, sprites 1 and 2 in state 0, and sprites 3..5 in state 1.
                physics = new PhysicsWorld();
                sprites = new Sprite[6];
                spriteTypes = new short[6];
                for (int i = 0; i < spriteTypes.length; i++) {
                    if (i < 3) {
                        spriteTypes[i] = (short) i;
                        sprites[i] = new Sprite((short) i);
                    } else {
                        spriteTypes[i] = 3;
                        sprites[i] = new Sprite((short) 3);
                    }
                }
                physics.init(spriteTypes.length, spriteTypes);
                for (int i = 0; i < spriteTypes.length; i++) {
                    sprites[i].attach(physics);
                    if (i == 0) {
                        setRowState(i, (byte) 16);
                    } else if (i < 3) {
                        setRowState(i, (byte) 0);
                    } else {
                        setRowState(i, (byte) 1);
                    }
                    if (i < 3) {
                        sprites[i].spriteIndex = (byte) i;
                    } else {
                        sprites[i].spriteIndex = 3;
                    }
                    sprites[i].baseX = this.barLevels[i * 2];
                    sprites[i].x = sprites[i].baseX;
                    sprites[i].baseY = this.barLevels[(i * 2) + 1];
                    sprites[i].y = sprites[i].baseY;
                }
                stateTimer++;
            } else if (stateTimer == stateLength - 8) {
                GameCanvas.runGc();
                System.gc();
                mapImage = game.loader.loadImage("map7");
                GameCanvas.runGc();
                System.gc();
                nuqiImage = game.loader.loadImage("nuqi");
                GameCanvas.runGc();
                System.gc();
                readyImage = game.loader.loadImage("ready");
                GameCanvas.runGc();
                System.gc();
                goImage = game.loader.loadImage("go");
                GameCanvas.runGc();
                System.gc();
                gameoverImage = game.loader.loadImage(new StringBuffer().append("gameover").append(GameCanvas.languageIndex).toString());
                GameCanvas.runGc();
                System.gc();
                perfectImage = game.loader.loadImage(new StringBuffer().append("Perfect").append(GameCanvas.languageIndex).toString());
                GameCanvas.runGc();
                System.gc();
                awesomeImage = game.loader.loadImage(new StringBuffer().append("Awesome").append(GameCanvas.languageIndex).toString());
                GameCanvas.runGc();
                System.gc();
                goodImage = game.loader.loadImage(new StringBuffer().append("good").append(GameCanvas.languageIndex).toString());
                stateTimer++;
            } else if (stateTimer == stateLength - 7) {
                GameCanvas.score = 0;
                gaugeWidth = 0;
                phase = 0;
                slideX = -64;
                slideDelay = 0;
                finished = false;
                stageLocked = false;
                slideX2 = -64;
                stateTimer++;
            } else if (stateTimer == stateLength - 6) {
                GameCanvas.runGc();
                System.gc();
                this.flashImage = game.loader.loadImage("yun6");
                GameCanvas.runGc();
                System.gc();
                this.lightningImage = game.loader.loadImage("luanshi2");
                GameCanvas.runGc();
                System.gc();
                this.boltImage = game.loader.loadImage("shandian");
                GameCanvas.runGc();
                System.gc();
                this.balanceImage = game.loader.loadImage("pingheng");
                GameCanvas.runGc();
                System.gc();
                this.warningImage = game.loader.loadImage("jingbao");
                // Starting values for the scroll, bolt, lean, wind and strike timers. The first
                // strike comes 50 countdown frames after the score passes 1000, and the first lean
                // side is random.
                this.scrollOffset = 0;
                this.flashTimer = 10 * (Decor.randomInt(4) + 1);
                this.boltX = 30 + Decor.randomInt(60);
                this.rowIndex = 0;
                this.rowDirection = (byte) Decor.randomInt(2);
                this.balance = 0;
                this.balanceDrift = 0;
                this.moveCounter = 0;
                this.moveDirection = -1;
                extraLives = 3;
                this.tiltOffset = 0;
                this.hitIndex = -1;
                this.tiltLimit = 0;
                this.holdTimer = 0;
                this.lockTimer = 0;
                this.locked = false;
                this.sparkCount = 0;
                this.strikeDelay = 50;
                bannerOffset = 0;
                GameCanvas.runGc();
                System.gc();
                levelupImage = game.loader.loadImage(new StringBuffer().append("levelup").append(GameCanvas.languageIndex).toString());
                stateTimer++;
            } else if (stateTimer == stateLength - 5) {
                stateTimer++;
            } else if (stateTimer == stateLength - 4) {
                stateTimer++;
            } else if (stateTimer == stateLength - 3) {
                stateTimer++;
            } else if (stateTimer == stateLength - 2) {
                stateTimer++;
            } else if (stateTimer == stateLength - 1) {
                stateTimer++;
            } else {
                pendingState = 41;
            }
        }

        private void paintIntro(Graphics g) {
            g.setClip(0, 0, 208, 208);
            g.setColor(0);
            g.fillRect(0, 0, 208, 208);
            g.setColor(16777215);
            g.drawRect(34, 106, 139, 12);
            for (int i = 0; i < stateTimer; i++) {
                int colorValue = 64 + (Math.abs(32 - ((i << 2) & 63)) << 2);
                g.setColor(colorValue, colorValue, colorValue);
                g.fillRect(36 + (i << 2), 108, 4, 9);
            }
            if (GameCanvas.languageIndex == 0) {
                game.fontRenderer.drawString(g, GameText.loadingText[GameCanvas.languageIndex], 104, 178, 17, game.fontImage, 7, 11);
                return;
            }
            g.setClip(0, 0, 208, 208);
            g.setColor(16777215);
            g.drawString(GameText.loadingText[GameCanvas.languageIndex], 104, 178, 17);
        }

        private void ignoreA(int keyCode) {
        }

        private void ignoreB(int keyCode) {
        }

        /**
         * Unlike setSpriteState, this sets the state even when it is unchanged, so setState runs
         * on every call.
         */
        public void setRowState(int index, byte state) {
            sprites[index].state = state;
            if (state == 0) {
                sprites[index].setState(state);
                sprites[index].active = false;
            } else {
                sprites[index].setState(state);
            }
        }

        // a hit knocks sprite "index" down and costs a life
        public void tryMatch(int index, int other) {
            // Both sprites must be in a state other than 0, and their bounds from getBounds(0)
            // must overlap.
            if (sprites[other].state != 0 && sprites[index].state != 0 && Decor.overlap(sprites[index].getBounds(0), sprites[other].getBounds(0)) > 0) {
                sprites[index].lastState = sprites[index].state;
                setRowState(index, (byte) 0);
                setRowState(2, (byte) 1);
                // extraLives 3, 2 and 1 mark sprites 5, 4 and 3 in that order. Sprite 2 in state 1
                // blocks play until its resetFlag. A hit with none left ends the stage.
                setRowState(2 + extraLives, (byte) 2);
                if (extraLives > 0) {
                    extraLives--;
                } else {
                    stageLocked = true;
                }
            }
        }

        /**
         * Moves the lean once per frame. Pushing against the lean subtracts 3 plus balanceDrift,
         * adjusted for wind, and at upright it flips the side. No key adds 2, and a key toward the
         * lean adds 4. Example with no key, no wind and drift 0: balance goes 2, 4, … and passes
         * 17 on the ninth frame, giving sprite 0 state 1 or 9 and rowIndex 1.
         */
        public void moveRow() {
            if (bannerOffset == 0) {
                // sideOffset is 0 or 8; adding it to rowTypes picks the same tilt step on the other
                // side. For example, rowIndex 2 leaning to side 1 gives state 3 + 8 = 11.
                byte sideOffset = (byte) (this.rowDirection << 3);
                int tiltValue = 0;
                int blowingSide = -1;
                if (this.locked) {
                    blowingSide = this.hitIndex;
                }
                if (this.rowIndex < 6) {
                    if (this.moveDirection != this.rowDirection && this.moveDirection != -1) {
                        // pushing against the lean
                        if (this.moveCounter < 10) {
                            this.moveCounter = (byte) (this.moveCounter + 1);
                            if (this.balanceDrift < 5) {
                                this.balanceDrift++;
                            }
                        } else {
                            this.moveCounter = 0;
                        }
                        // While the wind blows, a push toward the side equal to hitIndex pulls
                        // back an extra tiltLimit; a push the other way pulls back 1 less.
                        if (this.locked) {
                            if (blowingSide == this.moveDirection) {
                                tiltValue = this.tiltLimit;
                            } else {
                                tiltValue = -1;
                            }
                        }
                        this.balance -= 3 + this.balanceDrift + tiltValue;
                        // A lean step is undone when balance drops below the threshold at the
                        // current rowIndex.
                        if (this.rowIndex > 0) {
                            if (this.balance < this.rowLimits[this.rowIndex]) {
                                this.rowIndex = (byte) (this.rowIndex - 1);
                                setRowState(0, (byte) (this.rowTypes[this.rowIndex] + sideOffset));
                            }
                        } else {
                            // At upright, the push swaps rowDirection and puts sprite 0 in state
                            // 16, so further pushing starts a lean on the other side.
                            setRowState(0, (byte) 16);
                            if (this.rowDirection == 0) {
                                this.rowDirection = 1;
                            } else {
                                this.rowDirection = 0;
                            }
                        }
                    } else {
                        if (this.locked) {
                            tiltValue = this.tiltLimit;
                        }
                        // With no key held and wind from the side away from the lean, balance
                        // falls by tiltLimit minus 3 minus balanceDrift.
                        if (blowingSide != this.rowDirection && tiltValue > 0 && this.moveDirection == -1) {
                            this.balance -= (tiltValue - 3) - this.balanceDrift;
                            if (this.rowIndex > 0) {
                                if (this.balance < this.rowLimits[this.rowIndex]) {
                                    this.rowIndex = (byte) (this.rowIndex - 1);
                                    setRowState(0, (byte) (this.rowTypes[this.rowIndex] + sideOffset));
                                }
                            } else {
                                setRowState(0, (byte) 16);
                                if (this.rowDirection == 0) {
                                    this.rowDirection = 1;
                                } else {
                                    this.rowDirection = 0;
                                }
                            }
                        } else {
                            // Otherwise the lean grows by 2 with no key or by 4 with a key on the
                            // lean side, plus balanceDrift, plus tiltLimit while the wind blows.
                            if (this.moveDirection == -1) {
                                this.balance += 2 + tiltValue + this.balanceDrift;
                            } else {
                                this.balance += 4 + tiltValue + this.balanceDrift;
                            }
                            if (this.rowIndex < this.rowLimits.length && this.balance > this.rowLimits[this.rowIndex]) {
                                setRowState(0, (byte) (this.rowTypes[this.rowIndex] + sideOffset));
                                this.rowIndex = (byte) (this.rowIndex + 1);
                                // Leaning past the last row is a fall, which ends the stage.
                                if (this.rowIndex == 6) {
                                    stageLocked = true;
                                }
                            }
                        }
                        // balanceDrift drops by 1 on every frame without a push against the lean.
                        if (this.balanceDrift > 0) {
                            this.balanceDrift--;
                        }
                    }
                }
            }
        }

        /**
         * Adds 10 points each time it runs. The score starts at 0 and changes only here in this
         * scene, so it hits 1000, 5000, 10000 and 15000 exactly, and each of these starts the
         * level-up banner. From 5000 it also runs the wind cycle, which skips the call on which a
         * banner starts.
         */
        public void updateScoreAndWind() {
            GameCanvas.score += 10;
            if (GameCanvas.score != 5000) {
                if (GameCanvas.score != 10000) {
                    if (GameCanvas.score != 15000) {
                        if (GameCanvas.score == 1000) {
                            bannerHold = 10;
                            bannerOffset = 32;
                        }
                    } else {
                        bannerHold = 10;
                        bannerOffset = 32;
                    }
                } else {
                    bannerHold = 10;
                    bannerOffset = 32;
                }
            } else {
                bannerHold = 10;
                bannerOffset = 32;
            }
            if (bannerOffset == 0) {
                if (GameCanvas.score > 5000) {
                    // A new cycle toggles between no wind (-1) and a side from Decor.randomInt(2),
                    // arms a 20-frame warning and waits 40 times (Decor.randomInt(3) + 1) frames.
                    // Cells 0..2 return to frame 2 and cells 4..6 to frame 5. Then side 0 sets
                    // cells 3 - sparkCount..2 to frame 0, and side 1 sets cells 4..3 + sparkCount
                    // to frame 3; for example, side 1 with sparkCount 2 changes cells 4 and 5.
                    if (this.lockTimer == 0) {
                        if (this.hitIndex == -1) {
                            this.hitIndex = Decor.randomInt(2);
                        } else {
                            this.hitIndex = -1;
                        }
                        this.holdTimer = 20;
                        this.lockTimer = 40 * (Decor.randomInt(3) + 1);
                        if (GameCanvas.score < 10000) {
                            this.sparkCount = 1;
                        } else {
                            if (GameCanvas.score < 15000) {
                                this.sparkCount = Decor.randomInt(2) + 1;
                            } else {
                                this.sparkCount = Decor.randomInt(3) + 1;
                            }
                        }
                        this.tiltLimit = 4 + this.sparkCount;
                        for (int i = 0; i < this.columnLevels.length; i++) {
                            if (i < 3) {
                                this.columnLevels[i] = 2;
                            } else if (i > 3) {
                                this.columnLevels[i] = 5;
                            }
                        }
                        if (this.hitIndex == 0) {
                            for (int i = 3 - this.sparkCount; i < 3; i++) {
                                this.columnLevels[i] = 0;
                            }
                        } else if (this.hitIndex == 1) {
                            for (int i = 3 + this.sparkCount; i > 3; i--) {
                                this.columnLevels[i] = 3;
                            }
                        }
                        this.locked = false;
                        return;
                    }
                    // Between cycles both timers count down. The wind switches on when the warning
                    // reaches exactly 0 with a side chosen, and stays on until the next cycle
                    // starts.
                    this.lockTimer--;
                    this.holdTimer--;
                    if (this.hitIndex > -1 && this.holdTimer == 0) {
                        this.locked = true;
                    }
                }
            }
        }

        // counts down to the next lightning strike, blinking the warning light near the end
        public void updateTimers() {
            if (bannerOffset == 0) {
                if (GameCanvas.score > 1000) {
                    // At 0 the strike fires: sprite 1 goes to state 1, cell 3 shows frame 7, and
                    // the next delay is 100 times (Decor.randomInt(5) + 1) frames. During the last
                    // 50 frames before a strike, cell 3 alternates between frames 7 and 6.
                    if (this.strikeDelay == 0) {
                        this.columnLevels[3] = 7;
                        setRowState(1, (byte) 1);
                        this.strikeDelay = 100 * (Decor.randomInt(5) + 1);
                    } else {
                        this.strikeDelay--;
                        if (this.strikeDelay > 0 && this.strikeDelay <= 50) {
                            if (this.strikeDelay % 2 == 0) {
                                this.columnLevels[3] = 7;
                            } else {
                                this.columnLevels[3] = 6;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Draws the first 69 pixels of balanceImage as a fixed base at x 69, y 64. The rest of the
         * image is drawn as an indicator 5 pixels higher and moved 4 pixels per lean step, left on
         * side 0 and right on side 1; for example, three steps on side 0 shift it 12 pixels left.
         * At rowIndex 6 the last offset is kept.
         */
        public void paintBalance(Graphics g) {
            int baseWidth = 69;
            if (this.rowIndex < 6) {
                if (this.rowDirection == 0) {
                    this.tiltOffset = -this.rowIndex;
                } else {
                    this.tiltOffset = this.rowIndex;
                }
            }
            g.setClip(0, 0, 208, 208);
            g.setClip((208 - baseWidth) >> 1, 64, baseWidth, this.balanceImage.getHeight());
            g.drawImage(this.balanceImage, (208 - baseWidth) >> 1, 64, 0);
            // The second clip is as wide as the part of the image past its first 69 pixels, and
            // drawing the image 69 pixels left of the clip exposes only that part.
            g.setClip(((208 - (this.balanceImage.getWidth() - baseWidth)) >> 1) + 2 + (this.tiltOffset << 2), 59, this.balanceImage.getWidth() - baseWidth, this.balanceImage.getHeight());
            g.drawImage(this.balanceImage, ((((208 - (this.balanceImage.getWidth() - baseWidth)) >> 1) + 2) + (this.tiltOffset << 2)) - baseWidth, 59, 0);
        }

        /**
         * Each of the seven 8-pixel cells, at x 69 + 10i, shows frame columnLevels[i] of
         * warningImage.
         */
        public void paintTimer(Graphics g) {
            g.setClip(0, 0, 208, 208);
            for (int i = 0; i < 7; i++) {
                g.setClip(69 + (i * 10), 44, 8, this.warningImage.getHeight());
                g.drawImage(this.warningImage, (69 + (i * 10)) - (this.columnLevels[i] << 3), 44, 0);
            }
            // strikeDelay 49..40 shows 5, and so on down to 9..1, which shows 1. The first frame of
            // each digit (remainder 9) draws it large and 10 px higher.
            if (this.strikeDelay > 0 && this.strikeDelay < 50) {
                if (this.strikeDelay % 10 == 9) {
                    game.fontRenderer.drawString(g, ((this.strikeDelay / 10) + 1) + "", 104, 19, 17, game.fontImageXL, 13, 23);
                } else {
                    game.fontRenderer.drawString(g, ((this.strikeDelay / 10) + 1) + "", 104, 29, 17, game.fontMedium, 9, 17);
                }
            }
        }

        /**
         * Draws fifteen random streaks each frame, each 20 pixels tall. While the wind blows they
         * lean by twice tiltLimit, right for side 1 and left for side 0.
         */
        public void paintSparks(Graphics g) {
            g.setClip(0, 0, 208, 208);
            g.setColor(16777215);
            int tiltValue = 0;
            if (this.locked) {
                if (this.hitIndex == 1) {
                    tiltValue = this.tiltLimit;
                } else if (this.hitIndex == 0) {
                    tiltValue = -this.tiltLimit;
                }
            }
            for (int i = 0; i < 15; i++) {
                int rx = Decor.randomInt(208 + 20);
                int ry = Decor.randomInt(208 + 20);
                g.drawLine(rx - 10, ry - 20, ((rx - 10) + tiltValue) + tiltValue, ry);
            }
        }

        public void paintScore(Graphics g) {
            game.fontRenderer.drawString(g, GameCanvas.score + "", 186, 7, 24, game.fontMedium, 9, 17);
        }

        /**
         * Same slide as AimScene.paintFlash, but it always draws levelupImage.
         */
        public void paintTransition(Graphics g) {
            if (bannerHold > 0 || bannerOffset != 0) {
                g.setClip(0, 0, 208, 208);
                if (bannerHold > 0) {
                    if (bannerOffset < 208) {
                        bannerOffset += 32;
                    } else {
                        bannerOffset = 208;
                        bannerHold--;
                    }
                } else if (bannerOffset < 416) {
                    bannerOffset += 32;
                } else {
                    bannerOffset = 0;
                }
                g.drawImage(levelupImage, 208 - bannerOffset + ((208 - levelupImage.getWidth()) >> 1), (208 - levelupImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Timing stage. Targets scroll in from the right in ten lanes, and the key matching the
     * nearest unhit target must be pressed before it leaves the screen. Hits score, build a combo
     * and fill the gauge, while wrong keys and missed targets cost a life. Every 16th hit is a
     * level-up that speeds the lanes, and a full gauge starts feverMode, in which the gauge
     * drains, combo levels queue in a fixed cycle and targets pass by.
     */
    public final class TekkenScene {
        /**
         * Start x, y pairs for sprites 0..5.
         */
        public int[] layoutCoords = {65, 190, 116, 190, 4, 13, 4, 29, 20, 29, 36, 29};
        public Image tekkenImage;
        public Image effectImage;
        /**
         * Two-slot queue of combo levels for sprites 0 and 1. queuedCount never goes above 1, so
         * further pushes overwrite slot 1.
         */
        public int[] comboBuffer = new int[2];
        public int queuedCount;
        /**
         * Frame column, 0..3, of each lane's target; this is also the key index that hits it.
         */
        public int[] laneValues = new int[10];
        /**
         * X position of each lane's target; lanes are laneSpacing apart.
         */
        public int[] laneX = new int[10];
        /**
         * Pixels each target moves per frame: 6 at load, rising by one per level-up up to 12.
         */
        public int scrollSpeed;
        /**
         * Hits outside feverMode, counted up to 112; every 16th one is a level-up.
         */
        public int hitCount;
        /**
         * Gap between targets: 106 at load, dropping by 10 per level-up down to 36.
         */
        public int laneSpacing;
        /**
         * Whether each lane's target has been hit.
         */
        public boolean[] laneHit = new boolean[10];
        /**
         * Index of the next target to hit. A hit moves it forward, and shiftRows moves it back as
         * lanes drop off.
         */
        public int focusLane;
        /**
         * Hit effect shown for one paint at hitX, hitY with frame hitValue, then cleared by
         * paintEffect.
         */
        public boolean hitActive;
        public int hitX;
        public int hitY;
        public int hitValue;
        /**
         * Set when the gauge fills, cleared when advanceFlash has drained it.
         */
        public boolean feverMode;
        public int inputIndex;
        /**
         * Cycles through 0..4 in feverMode to queue combo levels 1..5 in turn.
         */
        public int frameIndex;
        /**
         * Screen flash step: 0..2 while the flash runs, 3 when idle. Lane movement and keys wait
         * for 3.
         */
        public int phaseFlag;
        /**
         * Pairs of states for sprites 0 and 1, indexed by combo level: level 0 gives 1 and 1, and
         * level 6 gives 7 and 5.
         */
        public int[] comboPattern = {1, 1, 2, 3, 3, 2, 4, 4, 5, 2, 6, 3, 7, 5, 8, 1};
        public int[] rowPattern = {0, 1, 2, 1};
        /**
         * Sprites drawn outside feverMode (focusPattern) and in it (lanePattern).
         */
        public int[] focusPattern = {0, 1};
        public int[] lanePattern = {0, 1, 2};
        /**
         * Set by a miss or a level-up; updateGame then rebuilds all lanes.
         */
        public boolean resetLanes;
        public int[] targetPattern = {1, 3, 4, 3};
        /**
         * Cycles 0..3 to flash the focused target through the four rows of tekkenImage.
         */
        public int flashTimer;
        public Image wordImageB;

        public void releaseAssets() {
            if (physics != null) {
                physics.release();
            }
            sprites = null;
            spriteTypes = null;
            mapImage = null;
            nuqiImage = null;
            readyImage = null;
            goImage = null;
            gameoverImage = null;
            perfectImage = null;
            awesomeImage = null;
            goodImage = null;
            wordImage = null;
            tekkenImage = null;
            effectImage = null;
            levelupImage = null;
            wordImageB = null;
            System.gc();
        }

        public void updateState() {
            if (pendingState == currentState || pendingState < 40) {
                return;
            }
            game.frameCounter = 0;
            switch(pendingState) {
                case 40:
                    enterIntro();
                    break;
                case 41:
                    resetTimer();
                    break;
            }
            currentState = pendingState;
        }

        public int runState() {
            nextState = -1;
            switch(currentState) {
                case 40:
                    loadLevel();
                    break;
                case 41:
                    updateGame();
                    break;
            }
            if (pendingState < 40) {
                nextState = pendingState;
                pendingState = currentState;
            }
            return nextState;
        }

        public void paintState(Graphics g) {
            switch(currentState) {
                case 40:
                    paintIntro(g);
                    break;
                case 41:
                    paintGame(g);
                    break;
            }
        }

        public void handleInput(int keyCode) {
            switch(currentState) {
                case 40:
                    ignoreB(keyCode);
                    break;
                case 41:
                    onKeyPress(keyCode);
                    break;
            }
        }

        /**
         * Releases are ignored in both states; only presses in state 41 reach onKeyPress.
         */
        public void handleAction(int keyCode) {
            switch(currentState) {
                case 40:
                    ignoreC(keyCode);
                    break;
                case 41:
                    ignoreA(keyCode);
                    break;
            }
        }

        public void resetTimer() {
            stateTimer = 0;
        }

        /**
         * Play frame. It rebuilds the lanes when asked, steps the sprites, then lets checkInput
         * drive sprites 0 and 1 from the combo queue. Scrolling, hits and drawing of targets
         * happen during paintGame.
         */
        public void updateGame() {
            if (game.soundOn && game.soundState != 1) {
                game.soundState = 1;
            }
            if (this.resetLanes) {
                for (int i = 0; i < this.comboBuffer.length; i++) {
                    this.comboBuffer[i] = 0;
                }
                this.queuedCount = 0;
                this.focusLane = 0;
                // New lanes start just past the right edge, at 208 plus a quarter of tekkenImage's
                // width, and then laneSpacing apart with new random frames, so spacing changed by
                // a level-up applies from here.
                for (int i = 0; i < this.laneValues.length; i++) {
                    this.laneValues[i] = Decor.randomInt(4);
                    this.laneX[i] = 208 + (this.tekkenImage.getWidth() >> 2) + (this.laneSpacing * i);
                    this.laneHit[i] = false;
                }
                // Level-ups also set resetLanes, but they set bannerOffset in the same call, so the
                // lane reset after a level-up costs no life. A miss leaves bannerOffset at 0 and
                // costs one; a miss with none left ends the stage.
                if (bannerOffset == 0 && extraLives > 0) {
                    sprites[2 + extraLives].setState(2);
                    sprites[2 + extraLives].state = 2;
                    extraLives--;
                } else if (bannerOffset == 0) {
                    stageLocked = true;
                }
                this.resetLanes = false;
            }
            for (int i = 0; i < spriteTypes.length; i++) {
                sprites[i].update();
            }
            checkInput();
        }

        /**
         * Clears the screen, then either shakes and draws the map with sprites 0 and 1, or, in
         * feverMode, drains the gauge and draws sprites 0..2 without the map.
         */
        public void paintGame(Graphics g) {
            g.setClip(0, 0, 208, 208);
            g.setColor(16733184);
            g.fillRect(0, 0, 208, 208);
            if (!this.feverMode) {
                if (hitStreak > 0) {
                    if (shakeX == -2) {
                        shakeX = 2;
                    } else {
                        shakeX = -2;
                    }
                    hitStreak--;
                } else {
                    shakeX = 0;
                }
                g.drawImage(mapImage, (shakeX - 2) + 2, 0, 0);
                for (int i = 0; i < this.focusPattern.length; i++) {
                    sprites[this.focusPattern[i]].paint(g, sprites[this.focusPattern[i]].x, sprites[this.focusPattern[i]].y);
                }
            } else {
                advanceFlash(g);
                for (int i = 0; i < this.lanePattern.length; i++) {
                    sprites[this.lanePattern[i]].paint(g, sprites[this.lanePattern[i]].x, sprites[this.lanePattern[i]].y);
                }
            }
            // Sprites 3..5 are always drawn, while sprite 2 is drawn only while feverMode is
            // set.
            for (int i = 3; i < spriteTypes.length; i++) {
                sprites[i].paint(g, sprites[i].x, sprites[i].y);
            }
            paintRows(g);
            paintTopBar(g);
            paintCombo(g);
            paintTransition(g);
            paintFlash(g);
            paintFrame(g);
            Decor.drawSoftKey(g, game.frameImage, GameText.okBackLabels[0], 1);
        }

        public void paintBackdrop(Graphics g) {
            g.setClip(0, 0, 208, 208);
            g.drawImage(mapImage, -2, 0, 0);
        }

        /**
         * Keys 2/50, 8/56, 6/54 and 4/52 try target values 0, 1, 2 and 3.
         */
        public void onKeyPress(int keyCode) {
            switch(keyCode) {
                case 2:
                case 50:
                    hitTarget(0);
                    return;
                case 4:
                case 52:
                    hitTarget(3);
                    return;
                case 6:
                case 54:
                    hitTarget(2);
                    return;
                case 8:
                case 56:
                    hitTarget(1);
                    return;
                case 10:
                    game.pendingReset = true;
                    GameCanvas.state = -13;
                    return;
                default:
                    return;
            }
        }

        public void ignoreA(int keyCode) {
            switch(keyCode) {
                default:
            }
        }

        private void enterIntro() {
            stateLength = 34;
            stateTimer = 0;
        }

        // loads the level a step per frame while the progress bar fills
        private void loadLevel() {
            // Same load timeline as AimScene.loadLevel. Here every sprite starts in state 1 at its
            // layoutCoords position, and the combo counters are reset along with the banners.
            if (stateTimer <= stateLength - 10) {
                stateTimer++;
            } else if (stateTimer == stateLength - 9) {
                physics = new PhysicsWorld();
                sprites = new Sprite[6];
                spriteTypes = new short[6];
                for (int i = 0; i < spriteTypes.length; i++) {
                    if (i < 3) {
                        spriteTypes[i] = (short) i;
                        sprites[i] = new Sprite((short) i);
                    } else {
                        spriteTypes[i] = 3;
                        sprites[i] = new Sprite((short) 3);
                    }
                }
                physics.init(spriteTypes.length, spriteTypes);
                for (int i = 0; i < spriteTypes.length; i++) {
                    sprites[i].attach(physics);
                    sprites[i].setState(1);
                    sprites[i].state = 1;
                    if (i < 3) {
                        sprites[i].spriteIndex = (byte) i;
                        sprites[i].baseX = this.layoutCoords[i * 2];
                        sprites[i].x = sprites[i].baseX;
                        sprites[i].baseY = this.layoutCoords[(i * 2) + 1];
                        sprites[i].y = sprites[i].baseY;
                    } else {
                        sprites[i].spriteIndex = 3;
                        sprites[i].baseX = this.layoutCoords[i * 2];
                        sprites[i].x = sprites[i].baseX;
                        sprites[i].baseY = this.layoutCoords[(i * 2) + 1];
                        sprites[i].y = sprites[i].baseY;
                    }
                }
                stateTimer++;
            } else if (stateTimer == stateLength - 8) {
                GameCanvas.runGc();
                System.gc();
                mapImage = game.loader.loadImage("map1");
                GameCanvas.runGc();
                System.gc();
                nuqiImage = game.loader.loadImage("nuqi");
                GameCanvas.runGc();
                System.gc();
                readyImage = game.loader.loadImage("ready");
                GameCanvas.runGc();
                System.gc();
                goImage = game.loader.loadImage("go");
                GameCanvas.runGc();
                System.gc();
                gameoverImage = game.loader.loadImage(new StringBuffer().append("gameover").append(GameCanvas.languageIndex).toString());
                GameCanvas.runGc();
                System.gc();
                perfectImage = game.loader.loadImage(new StringBuffer().append("Perfect").append(GameCanvas.languageIndex).toString());
                GameCanvas.runGc();
                System.gc();
                awesomeImage = game.loader.loadImage(new StringBuffer().append("Awesome").append(GameCanvas.languageIndex).toString());
                GameCanvas.runGc();
                System.gc();
                goodImage = game.loader.loadImage(new StringBuffer().append("good").append(GameCanvas.languageIndex).toString());
                GameCanvas.runGc();
                System.gc();
                wordImage = game.loader.loadImage("word2");
                stateTimer++;
            } else if (stateTimer == stateLength - 7) {
                GameCanvas.score = 0;
                gaugeWidth = 0;
                phase = 0;
                slideX = -64;
                slideDelay = 0;
                finished = false;
                stageLocked = false;
                slideX2 = -64;
                comboTimer = 0;
                comboSlide = 0;
                comboCount = 0;
                stateTimer++;
            } else if (stateTimer == stateLength - 6) {
                GameCanvas.runGc();
                System.gc();
                this.tekkenImage = game.loader.loadImage("tekken");
                GameCanvas.runGc();
                System.gc();
                this.effectImage = game.loader.loadImage("texiao");
                GameCanvas.runGc();
                System.gc();
                this.wordImageB = game.loader.loadImage("word7");
                for (int i = 0; i < this.comboBuffer.length; i++) {
                    this.comboBuffer[i] = 0;
                }
                this.queuedCount = 0;
                // Lane speed and spacing return to 6 and 106, and extraLives returns to 3.
                this.scrollSpeed = 6;
                this.laneSpacing = 106;
                this.focusLane = 0;
                for (int i = 0; i < this.laneValues.length; i++) {
                    this.laneValues[i] = Decor.randomInt(4);
                    this.laneX[i] = 208 + (this.tekkenImage.getWidth() >> 2) + (this.laneSpacing * i);
                    this.laneHit[i] = false;
                }
                this.hitActive = false;
                this.hitX = 0;
                this.hitY = 0;
                this.hitValue = 0;
                this.feverMode = false;
                this.inputIndex = 0;
                this.phaseFlag = 3;
                extraLives = 3;
                this.resetLanes = false;
                hitStreak = 0;
                shakeX = 0;
                bannerOffset = 0;
                GameCanvas.runGc();
                System.gc();
                levelupImage = game.loader.loadImage(new StringBuffer().append("levelup").append(GameCanvas.languageIndex).toString());
                this.flashTimer = 0;
                stateTimer++;
            } else if (stateTimer == stateLength - 5) {
                stateTimer++;
            } else if (stateTimer == stateLength - 4) {
                stateTimer++;
            } else if (stateTimer == stateLength - 3) {
                stateTimer++;
            } else if (stateTimer == stateLength - 2) {
                stateTimer++;
            } else if (stateTimer == stateLength - 1) {
                stateTimer++;
            } else {
                pendingState = 41;
            }
        }

        private void paintIntro(Graphics g) {
            g.setClip(0, 0, 208, 208);
            g.setColor(0);
            g.fillRect(0, 0, 208, 208);
            g.setColor(16777215);
            g.drawRect(34, 106, 139, 12);
            for (int i = 0; i < stateTimer; i++) {
                int colorValue = 64 + (Math.abs(32 - ((i << 2) & 63)) << 2);
                g.setColor(colorValue, colorValue, colorValue);
                g.fillRect(36 + (i << 2), 108, 4, 9);
            }
            if (GameCanvas.languageIndex == 0) {
                game.fontRenderer.drawString(g, GameText.loadingText[GameCanvas.languageIndex], 104, 178, 17, game.fontImage, 7, 11);
                return;
            }
            g.setClip(0, 0, 208, 208);
            g.setColor(16777215);
            g.drawString(GameText.loadingText[GameCanvas.languageIndex], 104, 178, 17);
        }

        private void ignoreB(int keyCode) {
        }

        private void ignoreC(int keyCode) {
        }

        /**
         * Puts sprites 0 and 1 into the pair of states for the level, calling setState even if a
         * state is unchanged.
         */
        public void applyCombo(int level) {
            sprites[0].setState(this.comboPattern[level * 2]);
            sprites[1].setState(this.comboPattern[(level * 2) + 1]);
            sprites[0].state = (byte) this.comboPattern[level * 2];
            sprites[1].state = (byte) this.comboPattern[(level * 2) + 1];
        }

        /**
         * Plays a queued level only while sprite 0 is not triggered, then sets the flag, so no
         * other queued level plays while it stays set.
         */
        public void tryCombo(int level) {
            if (!sprites[0].triggered && level > 0) {
                applyCombo(level);
                sprites[0].triggered = true;
                popInput();
            }
        }

        /**
         * Example starting empty: pushing 3 gives [3, 0] with count 1, pushing 5 gives [3, 5], and
         * pushing 2 gives [3, 2]. checkInput reads slot count - 1, which is slot 0.
         */
        public void pushInput(int level) {
            this.comboBuffer[this.queuedCount] = level;
            if (this.queuedCount < 1) {
                this.queuedCount++;
            }
        }

        /**
         * Moves slot 1 into slot 0 and lowers the count; slot 1 keeps its old value.
         */
        public void popInput() {
            for (int i = 0; i < this.comboBuffer.length - 1; i++) {
                this.comboBuffer[i] = this.comboBuffer[i + 1];
            }
            if (this.queuedCount > 0) {
                this.queuedCount--;
            }
        }

        /**
         * Does nothing while sprite 0 is in state 7 after a miss. Otherwise it plays the oldest
         * queued level, or returns both sprites to state 1 when the queue is empty and sprite 0 is
         * untriggered.
         */
        public void checkInput() {
            if (sprites[0].state != 7) {
                if (this.queuedCount > 0) {
                    tryCombo(this.comboBuffer[this.queuedCount - 1]);
                } else if (!sprites[0].triggered && sprites[0].state != 1) {
                    sprites[0].setState(1);
                    sprites[1].setState(1);
                    sprites[0].state = 1;
                }
            }
        }

        /**
         * Moves and draws the targets. A target keeps moving until one more step would take it
         * more than a quarter width plus 5 pixels past the left edge. Then, outside feverMode, an
         * unhit target is a miss, and a hit target, or any target in feverMode, drops out through
         * shiftRows.
         */
        public void paintRows(Graphics g) {
            if (sprites[0].state != 7) {
                if (bannerOffset == 0) {
                    for (int i = 0; i < this.laneValues.length; i++) {
                        if (this.phaseFlag == 3 && finished && sprites[0].state != 7) {
                            if (this.laneX[i] - this.scrollSpeed > (-(this.tekkenImage.getWidth() >> 2)) - 5) {
                                this.laneX[i] -= this.scrollSpeed;
                            } else if (!this.feverMode) {
                                if (!this.laneHit[i]) {
                                    // a target scrolled off without being hit
                                    if (sprites[0].state != 7) {
                                        applyCombo(6);
                                        this.resetLanes = true;
                                    }
                                } else {
                                    // shiftRows moves the next lane into index i, so the lane
                                    // moved on the following line is the one that came after the
                                    // dropped one.
                                    shiftRows();
                                    this.laneX[i] -= this.scrollSpeed;
                                }
                            } else {
                                shiftRows();
                                this.laneX[i] -= this.scrollSpeed;
                            }
                        }
                        // tekkenImage is a 4 by 4 grid. The column is the target's value; the row
                        // is 0 while waiting and 1 once hit, and it cycles through 0..3 on the
                        // focused target.
                        g.setClip(this.laneX[i], 98, this.tekkenImage.getWidth() >> 2, this.tekkenImage.getHeight() >> 2);
                        if (!this.laneHit[i]) {
                            if (this.focusLane == i) {
                                if (this.flashTimer < 3) {
                                    this.flashTimer++;
                                } else {
                                    this.flashTimer = 0;
                                }
                                g.drawImage(this.tekkenImage, this.laneX[i] - (this.laneValues[i] * (this.tekkenImage.getWidth() >> 2)), 98 - (this.flashTimer * (this.tekkenImage.getHeight() >> 2)), 0);
                            } else {
                                g.drawImage(this.tekkenImage, this.laneX[i] - (this.laneValues[i] * (this.tekkenImage.getWidth() >> 2)), 98, 0);
                            }
                        } else {
                            g.drawImage(this.tekkenImage, this.laneX[i] - (this.laneValues[i] * (this.tekkenImage.getWidth() >> 2)), 98 - (this.tekkenImage.getHeight() >> 2), 0);
                        }
                    }
                }
                paintEffect(g, this.hitActive, this.hitX, this.hitY, this.hitValue);
            }
        }

        /**
         * Drops lane 0 and appends a new random target laneSpacing behind the last one. Lowering
         * focusLane keeps it on the same target when it was above 0.
         */
        public void shiftRows() {
            for (int i = 0; i < this.laneValues.length - 1; i++) {
                this.laneValues[i] = this.laneValues[i + 1];
                this.laneX[i] = this.laneX[i + 1];
                this.laneHit[i] = this.laneHit[i + 1];
            }
            this.laneValues[this.laneValues.length - 1] = Decor.randomInt(4);
            this.laneX[this.laneValues.length - 1] = this.laneX[this.laneValues.length - 2] + this.laneSpacing;
            this.laneHit[this.laneValues.length - 1] = false;
            if (this.focusLane > 0) {
                this.focusLane--;
            }
        }

        /**
         * The gauge frame is the top half of nuqiImage. The bottom half, clipped to gaugeWidth, is
         * drawn over it as the fill.
         */
        public void paintTopBar(Graphics g) {
            g.setClip(4, 13, nuqiImage.getWidth(), nuqiImage.getHeight() >> 1);
            g.drawImage(nuqiImage, 4, 13, 0);
            g.setClip(4, 13, gaugeWidth, nuqiImage.getHeight() >> 1);
            g.drawImage(nuqiImage, 4, 13 - (nuqiImage.getHeight() >> 1), 0);
            game.fontRenderer.drawString(g, GameCanvas.score + "", 186, 7, 24, game.fontMedium, 9, 17);
        }

        public void hitTarget(int index) {
            // Keys count only until the stage locks, and while the focused target is at least
            // partly on screen.
            if (this.phaseFlag == 3 && finished && !stageLocked && sprites[0].state != 7 && bannerOffset == 0 && this.laneX[this.focusLane] > -(this.tekkenImage.getWidth() >> 2) && this.laneX[this.focusLane] < 208 + (this.tekkenImage.getWidth() >> 2)) {
                // While feverMode is set, any key marks the focused target hit, but only the
                // matching key scores (100 instead of the usual 50), and a wrong key costs
                // nothing.
                if (this.laneValues[this.focusLane] == index || this.feverMode) {
                    this.laneHit[this.focusLane] = true;
                    if (!this.feverMode) {
                        GameCanvas.score += 50;
                        comboCount++;
                        if (comboCount > 98) {
                            comboCount = 0;
                        }
                        comboTimer = 10;
                        comboSlide = 0;
                    } else if (this.laneValues[this.focusLane] == index) {
                        GameCanvas.score += 100;
                        comboCount++;
                        if (comboCount > 98) {
                            comboCount = 0;
                        }
                        comboTimer = 10;
                        comboSlide = 0;
                    }
                    this.hitActive = true;
                    this.hitX = this.laneX[this.focusLane] - 18;
                    this.hitY = 87;
                    this.hitValue = this.laneValues[this.focusLane];
                    this.focusLane++;
                    // Example: hitCount 16, 32, … 112 give seven level-ups. Speed goes 7, 8, … 12
                    // and then stays, and spacing goes 96, 86, … down to 36.
                    if (!this.feverMode && this.hitCount < 112) {
                        this.hitCount++;
                        // every 16 hits: level up and speed the lanes up
                        if (this.hitCount % 16 == 0) {
                            bannerOffset = 32;
                            bannerHold = 10;
                            sprites[0].setState(16);
                            sprites[1].setState(6);
                            this.resetLanes = true;
                            if (this.scrollSpeed < 12) {
                                this.scrollSpeed++;
                            }
                            if (this.laneSpacing > 36) {
                                this.laneSpacing -= 10;
                            }
                        }
                    }
                    // Outside feverMode, each hit adds nuqiImage's width / 30 to the gauge and
                    // queues combo level Decor.randomInt(5) + 1 for sprites 0 and 1.
                    if (!this.feverMode) {
                        if (gaugeWidth < nuqiImage.getWidth()) {
                            gaugeWidth += nuqiImage.getWidth() / 30;
                        }
                        // feverMode starts only on exact equality, so nuqiImage's width must be
                        // a multiple of 30; the gauge then fills after 30 hits.
                        if (gaugeWidth == nuqiImage.getWidth()) {
                            // Entering feverMode restarts the screen flash at phaseFlag 0, which
                            // pauses lanes and keys until three paints have run.
                            this.feverMode = true;
                            this.inputIndex = 0;
                            this.phaseFlag = 0;
                        }
                        pushInput(Decor.randomInt(5) + 1);
                    }
                } else if (!this.feverMode && sprites[0].state != 7) {
                    applyCombo(6);
                    this.resetLanes = true;
                    comboTimer = 0;
                }
            }
        }

        public void advanceFlash(Graphics g) {
            // While feverMode is set, the gauge drains 1 px per frame and the mode ends when it
            // is empty. Meanwhile levels 1..5 are queued in turn, one each frame.
            if (gaugeWidth > 0) {
                gaugeWidth--;
            } else {
                this.feverMode = false;
            }
            if (this.frameIndex < 4) {
                this.frameIndex++;
            } else {
                this.frameIndex = 0;
            }
            pushInput(this.frameIndex + 1);
        }

        /**
         * phaseFlag 0 and 2 draw the dot grid, phaseFlag 1 fills the whole screen, and the value
         * then stays at 3.
         */
        public void paintFlash(Graphics g) {
            g.setClip(0, 0, 208, 208);
            g.setColor(16776960);
            if (this.phaseFlag == 0 || this.phaseFlag == 2) {
                fillStripes(g, 2, 16776960);
            } else if (this.phaseFlag == 1) {
                g.fillRect(0, 0, 208, 208);
            }
            if (this.phaseFlag < 3) {
                this.phaseFlag++;
            }
        }

        /**
         * Draws (208 >> step) squared squares of size step at a pitch of 1 << step. For step 2
         * that is 52 by 52 squares of 2 pixels, one every 4 pixels.
         */
        public void fillStripes(Graphics g, int step, int color) {
            g.setClip(0, 0, 208, 208);
            g.setColor(color);
            for (int ix = 0; ix < 208 >> step; ix++) {
                for (int j = 0; j < 208 >> step; j++) {
                    g.fillRect(1 + (ix << step), 1 + (j << step), step, step);
                }
            }
        }

        public void paintCombo(Graphics g) {
            g.setClip(0, 0, 208, 208);
            if (comboTimer > 0) {
                // The rating shows only from the third hit in a row. Each hit resets comboTimer to
                // 10, and once it runs out comboCount drops to 0, so hits must come within 10
                // painted frames to keep the count.
                if (comboCount > 2) {
                    // comboSlide 1 and then 2 slide the text in to x 168 and then 138.
                    if (comboSlide < 2) {
                        comboSlide++;
                    }
                    if (comboCount > 0) {
                        // Example: comboCount 25 gives levelIndex 2 and rating row
                        // levelIndexMap[2] = 3, with digits 2 and 5.
                        int levelIndex = comboCount / 10;
                        if (levelIndex > 3) {
                            levelIndex = 3;
                        }
                        if (GameCanvas.languageIndex == 0) {
                            game.fontRenderer.drawString(g, GameText.scoreRatings[GameCanvas.languageIndex][levelIndexMap[levelIndex]], 198 - (comboSlide * 30), 50, 20, game.fontMedium, 9, 17);
                        } else {
                            g.setClip(198 - (comboSlide * 30), 50, this.wordImageB.getWidth(), this.wordImageB.getHeight() / 6);
                            g.drawImage(this.wordImageB, 198 - (comboSlide * 30), 50 - ((levelIndexMap[levelIndex] * this.wordImageB.getHeight()) / 6), 0);
                        }
                        int digitTens = comboCount / 10;
                        int digitOnes = comboCount % 10;
                        // The tens digit is drawn only from 10 on, at x 103, and the ones digit
                        // one tenth of wordImage's width to its right.
                        if (comboCount >= 10) {
                            g.setClip(103, 45, wordImage.getWidth() / 10, wordImage.getHeight());
                            g.drawImage(wordImage, 103 - (digitTens * (wordImage.getWidth() / 10)), 45, 0);
                        }
                        g.setClip(103 + (wordImage.getWidth() / 10), 45, wordImage.getWidth() / 10, wordImage.getHeight());
                        g.drawImage(wordImage, (103 + (wordImage.getWidth() / 10)) - (digitOnes * (wordImage.getWidth() / 10)), 45, 0);
                    } else if (GameCanvas.languageIndex == 0) {
                        game.fontRenderer.drawString(g, GameText.scoreRatings[GameCanvas.languageIndex][0], 208 - (comboSlide * 30), 50, 20, game.fontMedium, 9, 17);
                    } else {
                        g.setClip(208 - (comboSlide * 30), 50, this.wordImageB.getWidth(), this.wordImageB.getHeight() / 6);
                        g.drawImage(this.wordImageB, 208 - (comboSlide * 30), 50, 0);
                    }
                }
                comboTimer--;
            } else {
                comboCount = 0;
            }
        }

        /**
         * Same slide as the other scenes' banners. When it finishes, applyCombo(0) puts sprites 0
         * and 1 back in state 1 after the level-up states.
         */
        public void paintTransition(Graphics g) {
            if (bannerHold > 0 || bannerOffset != 0) {
                g.setClip(0, 0, 208, 208);
                if (bannerHold > 0) {
                    if (bannerOffset < 208) {
                        bannerOffset += 32;
                    } else {
                        bannerOffset = 208;
                        bannerHold--;
                    }
                } else if (bannerOffset < 416) {
                    bannerOffset += 32;
                } else {
                    bannerOffset = 0;
                    applyCombo(0);
                }
                g.drawImage(levelupImage, 208 - bannerOffset + ((208 - levelupImage.getWidth()) >> 1), (208 - levelupImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
            }
        }

        /**
         * Draws one quarter-width frame of effectImage and clears hitActive, so each hit's effect
         * shows for a single paint.
         */
        public void paintEffect(Graphics g, boolean show, int x, int y, int frame) {
            if (show) {
                g.setClip(x, y, this.effectImage.getWidth() >> 2, this.effectImage.getHeight());
                g.drawImage(this.effectImage, x - (frame * (this.effectImage.getWidth() >> 2)), y, 0);
                this.hitActive = false;
            }
        }
    }
}
