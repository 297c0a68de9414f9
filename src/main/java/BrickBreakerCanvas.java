/*
 * Runs the screens of a brick-breaking game as a state machine on one static currentState value,
 * which decides what paint queues and how keyPressed reacts. changeState is the normal way in: it
 * shifts a two-step state history, resets the per-state counter stepIndex, picks a soft-key layout
 * and does per-state setup. Each paint call first applies game-flow rules such as time-outs, level
 * ends and loading steps. It then queues draw commands through DrawQueue, sorts them by layer,
 * draws them into Graphics, and paints white outside the 240x320 play field. hideNotify and
 * restorePrevious save and restore the state around interruptions, and helper methods wrap and
 * page long text.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class BrickBreakerCanvas extends Canvas {
  /**
   * Logical screen size used for centring and for the white fill that paint draws past the right
   * and bottom edges.
   */
  public static final int screenWidth = 240;
  public static final int screenHeight = 320;
  public static final String anyKeyHint = "按任意键继续";
  /**
   * MIDP font constants: face 0 is the system face and style 0 is plain; size 8 is small, 0 is
   * medium and 16 is large.
   */
  protected static final Font smallFont = Font.getFont(0, 0, 8);
  protected static final Font mediumFont = Font.getFont(0, 0, 0);
  protected static final Font largeFont = Font.getFont(0, 0, 16);
  /**
   * Negative codes are the navigation and soft keys as compared in keyPressed; the digit keys
   * below are their character codes, where '0' is 48.
   */
  public static final int keyUp = -1;
  public static final int keyDown = -2;
  public static final int keyLeft = -3;
  public static final int keyRight = -4;
  public static final int keySoftLeft = -6;
  public static final int keySoftRight = -7;
  public static final int keyFire = -5;
  public static final int keyClear = -11;
  public static final byte key0 = 48;
  public static final byte key1 = 49;
  public static final byte key2 = 50;
  public static final byte key3 = 51;
  public static final byte key4 = 52;
  public static final byte key5 = 53;
  public static final byte key6 = 54;
  public static final byte key7 = 55;
  public static final byte key8 = 56;
  public static final byte key9 = 57;
  /**
   * Values of currentState; the literal states 99 and 115, which have no names here, are also
   * handled in paint, keyPressed, restorePrevious and hideNotify.
   */
  protected static final byte stateBoot3 = -3;
  protected static final byte stateBoot2 = -2;
  protected static final byte stateBoot1 = -1;
  protected static final byte stateBoot0 = 0;
  protected static final byte stateMainMenu = 2;
  protected static final byte stateGameMenu = 3;
  protected static final byte stateSettings = 4;
  protected static final byte stateHelpPage = 5;
  protected static final byte stateAbout = 6;
  protected static final byte statePlaying = 7;
  protected static final byte stateRecords = 8;
  protected static final byte statePaused = 9;
  protected static final byte stateUnused10 = 10;
  protected static final byte stateLevelLoading = 11;
  protected static final byte stateWin = 12;
  protected static final byte stateUnused13 = 13;
  protected static final byte stateQuitConfirm = 14;
  protected static final byte stateSuspended = 15;
  protected static final byte stateItemHelp = 16;
  protected static final byte stateLoading = 17;
  protected static final byte stateModeMenu = 20;
  protected static final byte statePaddleSelect = 25;
  protected static final byte stateStageSelect = 26;
  protected static final byte stateMapMenu = 27;
  protected static final byte stateBackgroundSelect = 31;
  protected static final byte stateMapSelect = 32;
  protected static final byte stateMapDelete = 33;
  protected static final byte stateSaving = 34;
  protected static final byte stateMessage = 35;
  /**
   * History shifted by changeState: previousState gets the old currentState and olderState gets
   * the old previousState, so stateItemHelp can jump back past the help page it was entered from.
   */
  public static int currentState;
  public static int previousState;
  public static int olderState;
  /**
   * Per-state counter, reset to 0 by changeState: a menu cursor, a page or scroll index, or a
   * frame count, depending on the state.
   */
  static int stepIndex = 0;
  public static GameEngine gameData;
  /**
   * Filled from DrawQueue.metrics in the constructor; lineHeight spaces the rows of the settings,
   * about and map-select screens.
   */
  static int menuLabelStart;
  static int lineHeight;
  static Font currentFont;
  /**
   * Set on entering the stage select in challenge mode: -1 when bestStage is below 23, 0 from 23
   * and 1 from 49; confirming a stage needs stepIndex <= unlockTier.
   */
  private static int unlockTier;
  private final int colorDark;
  private final int colorGray;
  private final int colorLight;
  /**
   * Image id of the splash now shown; loadSplashImage releases it when the next one loads.
   */
  private byte splashImage;
  public static final int rowHeight = 32;
  public static final int buttonHeight = 52;
  public static final int anchorCenter = 17;
  public static final byte iconKindA = 7;
  public static final byte iconKindB = 2;
  public static final int panelWidth = 310;
  /**
   * X positions of the soft-key buttons, indexed by the slot position inside a row of itemLayouts.
   */
  public static int[] itemXs;
  public static final byte cellEmpty = 0;
  public static final byte cellRed = 1;
  public static final byte cellBlue = 2;
  public static final byte cellGreen = 3;
  public static final byte cellYellow = 4;
  public static final byte cellPurple = 5;
  public static final byte cellSteel = 6;
  public static final byte cellBonus = 7;
  public static final byte cellBoss = 8;
  public static final byte cellNone = (byte) 255;
  private final String[] buttonLabels;
  private final byte[] buttonKinds;
  /**
   * Each row gives the item codes for the two soft-key slots, chosen by layoutIndex; -1 leaves a
   * slot empty. For example row 0 is confirm/back, row 2 shows only back, and row 7 is the yes/no
   * pair (codes 7 and 8).
   */
  public static final byte[][] itemLayouts = new byte[][] {
    { 0, 1 },
    { 0, -1 },
    { -1, 1 },
    { 3, 1 },
    { 4, 1 },
    { 5, 1 },
    { 6, 2 },
    { 7, 8 }
  };
  /**
   * Row of itemLayouts drawn by drawItemPanel; -1, set by changeState for states without buttons,
   * hides the panel.
   */
  public static int layoutIndex;
  /**
   * Item codes index buttonLabels and buttonKinds; code 8, the second yes/no button, has no
   * constant but drawItemPanel handles it.
   */
  public static final byte itemNone = -1;
  public static final byte itemConfirm = 0;
  public static final byte itemBack = 1;
  public static final byte itemPause = 2;
  public static final byte itemPreview = 3;
  public static final byte itemSave = 4;
  public static final byte itemHelpSwitch = 5;
  public static final byte itemMenu = 6;
  public static final byte itemYes = 7;
  private final String[] menuTitles;
  private static final byte menuItemCount = 3;
  private String messageText;
  private int highlightColor;
  private final byte cursorOffset;
  private static final byte keyCodeA = 50;
  private static final byte keyCodeB = 6;
  private static final int boardHeight = 240;
  private static final int maxTries = 2;
  private static final byte bannerY = 20;
  private final String[] itemTexts;
  private static int itemPage;
  private final byte gapLeft;
  private final byte lineGap;
  private final byte linesPerPage;
  private final byte charsPerLine;
  private static int pageCount;
  private byte[] activeMenu;
  private static final byte charWidth = 22;
  private static final byte charHeight = 22;
  private final String[] mainMenuLabels;
  private static final byte menuStart = 0;
  private static final byte menuContinue = 1;
  private static final byte menuSettings = 2;
  private static final byte menuHelp = 3;
  private static final byte menuAbout = 4;
  private static final byte menuExit = 5;
  private static final byte menuBack = 6;
  private static final byte menuForum = 8;
  private static final byte menuMore = 7;
  /**
   * Codes that index mainMenuLabels and choose the 22-pixel row of image 66 where drawStartMenu
   * finds the label glyphs; code 7 is absent, so only keyPressed's menuMore case would reach state
   * 115.
   */
  private static final byte[] mainMenuItems =
    new byte[] { 0, 1, 2, 3, 4, 5, 8 };
  /**
   * Menu shown mid-game: continue, settings, help and back to the main menu.
   */
  private static final byte[] gameMenuItems =
    new byte[] { 1, 2, 3, 6 };
  public static final byte imgPanel = 42;
  public static final byte imgBall = 4;
  public static final byte imgBoard = 110;
  public static final byte imgCursor = 30;
  public static final byte imgFrame = 54;
  public static final byte imgSelect = 35;
  public static final byte imgMark = 22;
  public static final byte imgCoin = 11;
  public static final byte imgTimer = 60;
  public static final byte imgHeart = 28;
  private final String[] selectLabels;
  private final byte slotWidth;
  private final byte slotGap;
  private final byte slotHeight;
  private final byte slotRows;
  public static final byte imgTitle = 95;
  public static final byte modeNone = 0;
  private final byte pageLeft;
  private final byte pageSpacing;
  private final byte pageInset;
  private final byte pageTop;
  public static final byte modeZero = 0;
  public static final byte modeOne = 1;
  private boolean pauseRequested;
  private int savedState;
  boolean hidden;
  public static final byte difficultyEasy = 0;
  public static final byte difficultyNormal = 1;
  public static final byte difficultyHard = 2;
  public static final byte difficultyExpert = 3;
  public static final byte difficultyMaster = 4;
  public static final byte difficultyMax = 5;
  public static final int timeLimit = 2000;
  /**
   * Five best challenge times in frame counts, kept in ascending order by the insertion in
   * changeState for stateHighScoreView.
   */
  public static int[] bestTimes = new int[5];
  protected static final byte statePurchaseInfo = 102;
  protected static final byte stateHighScoreView = 103;
  /**
   * Set when the first mode-menu entry is confirmed and cleared on entering the mode menu; it
   * sends level ends to drawPurchaseInfo and game over back to the mode menu, and makes paddle
   * select start level 0 at once.
   */
  public static boolean storyUnlocked;
  private static final int lastScore = 16776960;
  private static final String spacer = "     ";
  private static final boolean debugMode = true;
  /**
   * Soft-key hint rows; the first is reused as row 2 of helpPages.
   */
  private static final String[][] keyHints =
    new String[][] {
    { "手机左软键", "     中途菜单/确认", "手机右软键", "     返回/暂停" },
    { "手机左软键", "     确认", "手机右软键", "     取消/返回", "手机左软键", "     中途菜单", "手机右软键", "     暂停" }
  };
  /**
   * drawHelp lists every row but the last under the operation heading and the last row under the
   * contact heading.
   */
  private static final String[][] helpPages =
    new String[][] {
    { "档板左右移动", "     导航键左右", "     按键4/6", "弹球加速", "     数字键5", "阻挡墙", "     数字键0" },
    {
      "选择地图要素",
      "     0号键",
      "上方格子中移动",
      "     导航键上下左右",
      "     数字键2/4/6/8",
      "点击一次确认再点取消",
      "     5号键",
      "其它",
      "     有些特殊的机关摆放",
      "     则是需要摆放机关后",
      "     直接使用导航键左和右",
      "     或者按键“4”或“6”",
      "     来摆放相对的机关要素"
    },
    keyHints[0],
    { "客服电话", "     0100-12345678", "     13800000000", "客服邮箱", "     service@publisher.example" }
  };
  private static final String[] bracketOpen =
    new String[] { "【", "】" };
  private static final String markerPrefix = "*?";
  private static final byte dirNone = 0;
  private static final byte dirLeft = 1;
  private static final byte dirRight = 2;
  /**
   * Chooses the text section of drawPurchaseInfo and where its soft-left key leads: 0 goes on to
   * paddle or map menu, 1 to the mode menu; 2 is set on game over.
   */
  private static int mode;
  /**
   * waveFrame counts frames of the main-menu label animation and equals noWave (-1) when idle;
   * nextMenuIndex is the entry the cursor moves to partway through.
   */
  private static int noWave = -1;
  private static int waveFrame;
  private static int nextMenuIndex = 0;
  /**
   * Row is the animation frame and column the glyph position; the value lifts that glyph upward,
   * so the 12-14-9 bump moves one glyph right each frame.
   */
  private static byte[][] waveOffsets =
    new byte[][] {
    { 12, 0, 0, 0, 0 },
    { 14, 12, 0, 0, 0 },
    { 9, 14, 12, 0, 0 },
    { 0, 9, 14, 12, 0 },
    { 0, 0, 9, 14, 12 },
    { 0, 0, 0, 9, 14 },
    { 0, 0, 0, 0, 9 }
  };
  /**
   * Full-screen mode, fonts and metrics are set before the first state change; the boot sequence
   * starts at stateBoot2, so it runs -2, -1, 0 and then stateLoading.
   */
  private static int paddleSpeed = 170;
  public BrickBreakerCanvas() {
    this.colorDark = 3285538;
    this.colorGray = 11184810;
    this.colorLight = 16309256;
    this.splashImage = 0;
    this.buttonLabels =
      new String[] {
      "确认",
      "返回",
      "暂停",
      "预览",
      "保存",
      "切换帮助",
      "菜单",
      "是",
      "否"
    };
    // Multiplied by 17 to pick the row of the 32x16 button picture inside the button images;
    // indices match buttonLabels.
    this.buttonKinds = new byte[] { 0, 1, 2, 0, 1, 0, -1, 0, 1 };
    this.menuTitles =
      new String[] { "制作新地图", "修改地图", "删除地图", "选择背景图", "选择地图" };
    this.highlightColor = 65280;
    this.cursorOffset = 32 + 8;
    this.itemTexts =
      new String[] {
      "道具功能描述",
      "碰撞该道具后,弹球与挡板之间会出现一个联系绳,弹球会随着档板的左右移动而左右摇摆,有时间限制。",
      "碰撞该道具后玩家会横向出现一个相同的档板,两个挡板都可以碰撞弹球,有一定时间限制。",
      "碰撞该道具后会出现3个蓝色弹球,这些弹球可以撞击砖块。但是玩家如果没有接到主要的粉色弹球,则会失败。",
      "碰撞该道具后,弹球就会有很大的重力,挡板如果普通碰撞弹球,弹球只能弹很低的高度就落下,如果想要弹高必须要用挡板撞击弹球,有一定时间限制。",
      "碰撞该道具后,弹球就会有更快的速度前进。",
      "碰撞该道具后,弹球的运动方向会突然发生变化。",
      "碰撞该道具后,弹球会吸附在档板上,有时间限制。",
      "碰撞该道具后,档板可以发射子弹,有时间限制。",
      "碰撞该道具后弹球会在一段时间内持续火球状态.在此时间内弹球可以消除一直线上所有的砖块。",
      "碰撞该道具后则玩家的气槽会有所增长。",
      "碰撞该道具后则玩家的生命值增加一个。"
    };
    this.gapLeft = 12;
    // DrawQueue.metrics slots 2-4 hold the line gap, lines per page and characters per line used
    // by the paged text screens.
    this.lineGap = DrawQueue.metrics[2];
    this.linesPerPage = DrawQueue.metrics[3];
    this.charsPerLine = DrawQueue.metrics[4];
    this.aboutLines =
      new String[] {
      "",
      "",
      "游戏名称:极品3D-霹雳弹球",
      "发行商:示例发行商",
      "客服电话:",
      "0100-87654321,13800000000",
      "客服邮箱：",
      "service@publisher.example",
      "开发：示例工作室"
    };
    this.mainMenuLabels =
      new String[] {
      "开始游戏",
      "继续游戏",
      "设置",
      "帮助",
      "关于",
      "退出游戏",
      "返回主菜单",
      "更多精彩",
      "qq中心"
    };
    this.selectLabels =
      new String[] {
      "选择挡板",
      "选择关卡",
      "选择对战怪物"
    };
    this.slotWidth = 78;
    this.slotGap = 24;
    this.slotHeight = 28;
    this.slotRows = 4;
    this.pageTop = 104;
    this.pageLeft = 56;
    this.pageSpacing = 34;
    this.pageInset = 36;
    this.pauseRequested = false;
    this.hidden = false;
    setFullScreenMode(true);
    currentFont = smallFont;
    menuLabelStart = DrawQueue.metrics[0];
    lineHeight = DrawQueue.metrics[1];
    changeState(stateBoot2);
  }
  private final String[] aboutLines;
  /**
   * The sound is stopped on every switch. The first switch below picks the soft-key layout, and
   * the second runs setup for the new state; the order matters because some setup overrides
   * stepIndex after the reset.
   */
  public static void changeState(int newState) {
    soundCommand(2, -1, -1);
    stepIndex = 0;
    olderState = previousState;
    previousState = currentState;
    currentState = newState;
    itemPage = 0;
    waveFrame = noWave;
    switch (currentState) {
      case stateSettings:
        // Starts the cursor on the current volume setting (0 or 1), then falls through so settings
        // shares layout 1 with the two info screens.
        stepIndex = soundCommand(3, -1, -1);
      case statePurchaseInfo:
      case stateHighScoreView:
        layoutIndex = 1;
        break;
      case stateHelpPage:
        layoutIndex = 5;
        break;
      case stateAbout:
      case stateItemHelp:
      case stateMessage:
        layoutIndex = 2;
        break;
      case statePlaying:
        // While paused in play the screen is the map editor and gets the preview/back layout; in
        // normal play it gets menu/pause. soundCommand(1) plays the world's track unless paused.
        if (GameEngine.paused) {
          layoutIndex = 3;
        } else {
          layoutIndex = 6;
        }
        soundCommand(1, GameMap.worldNo, -1);
        break;
      case stateQuitConfirm:
      case stateModeMenu:
      case statePaddleSelect:
      case stateStageSelect:
      case stateMapMenu:
      case stateBackgroundSelect:
      case stateMapSelect:
        layoutIndex = 0;
        break;
      case stateMapDelete:
        layoutIndex = 7;
        break;
      default:
        layoutIndex = -1;
        break;
    }
    switch (currentState) {
      case stateMainMenu:
        GameEngine.paused = false;
        GameEngine.bonusActive = false;
        GameEngine.showMessage = false;
        GameEngine.loadingSave = false;
        GameEngine.gameMode = -1;
        GameEngine.slotAction = -1;
        // Once a game exists the cursor starts on "continue" (entry 1); when firstRun is set it
        // stays on entry 0.
        if (!GameEngine.firstRun) {
          stepIndex = 1;
        }
        GameEngine.player.slotCount[9] = 0;
        GameEngine.player.slotActive[9] = false;
        // falls through to release the cached images
      case stateLevelLoading:
        DrawQueue.releaseAllImages();
        break;
      case stateModeMenu:
        GameEngine.bossMode = false;
        GameEngine.paused = false;
        storyUnlocked = false;
        break;
      case stateStageSelect:
        switch (GameEngine.gameMode) {
          case GameEngine.MODE_STORY:
            // Outside the first mode entry, story stage select opens on the last stage played.
            if (!storyUnlocked) {
              stepIndex = GameEngine.lastStage;
            }
            break;
          case GameEngine.MODE_CHALLENGE:
            unlockTier = -1;
            if (GameEngine.bestStage >= 49) {
              unlockTier = 1;
            } else if (GameEngine.bestStage >= 23) {
              unlockTier = 0;
            }
            break;
          default:
            break;
        }
        break;
      case stateMapMenu:
        GameEngine.paused = false;
        GameEngine.screen = null;
        // Fresh all-zero flags, one per map slot, for the map menu's selections.
        gameData.selectedMaps = new int[3];
        break;
      case stateMapSelect:
        // Puts the cursor on the first filled slot; dates[m][3] == 1 marks a slot as filled, and
        // with none filled the cursor stays at 0.
        for (int m = 0; m < 3; m++) {
          if (GameEngine.dates[m][3] == 1) {
            stepIndex = m;
            break;
          }
        }
        break;
      // Inserts frameCount before the first entry that is not smaller, shifting the tail right and
      // dropping the last. Example: {100,200,300,400,500} with 250 stops at i = 2, giving
      // {100,200,250,300,400}.
      case stateHighScoreView: {
        int i = 0;
        while (true) {
          if (i >= bestTimes.length) {
            break;
          }
          if (
            GameEngine.frameCount <= bestTimes[i]) {
            System.arraycopy(bestTimes, i, bestTimes, i + 1, bestTimes.length - 1 - i);
            bestTimes[i] = GameEngine.frameCount;
            break;
          }
          i++;
        }
        gameData.saveRecord(1, false);
        break;
      }
      default:
        break;
    }
  }
  /**
   * Fills 250 pixels past every screen edge, shifted by the map offset, so the fill still covers
   * the screen while GameMap.offsetX/Y is moved by up to that much.
   */
  public static void clearScreen(int color) {
    DrawQueue.addFilledShape(
      (byte) 1,
      GameMap.offsetX - 250,
      GameMap.offsetY - 250,
      screenWidth + 500,
      screenHeight + 500,
      true,
      20,
      color,
      0);
  }
  /**
   * On the first frame of a boot state the image loads. It is shown for 8 frames in stateBoot2 and
   * 16 in the others, then changeState moves to the next boot state and stepIndex restarts at 0.
   */
  private void updateSplash() {
    if (stepIndex == 0) {
      splashImage = loadSplashImage(currentState);
    }
    int limit = currentState == stateBoot2 ? 8 : 16;
    if (stepIndex >= limit) {
      switch (currentState) {
        case stateBoot3:
          changeState(stateBoot2);
          break;
        case stateBoot2:
          changeState(stateBoot1);
          break;
        case stateBoot1:
          changeState(stateBoot0);
          break;
        case stateBoot0:
          changeState(stateLoading);
          break;
        default:
          break;
      }
    } else {
      stepIndex++;
      clearScreen(16777215);
      switch (currentState) {
        case stateBoot0:
          // stateBoot0 draws from the top-left corner (anchor 20 is Graphics TOP|LEFT), while the
          // others are centred (3 is HCENTER|VCENTER).
          DrawQueue.addSprite(splashImage, 0, 0, 20, (byte) 0, 120);
          break;
        default:
          DrawQueue.addSprite(splashImage, screenWidth / 2, screenHeight / 2, 3, (byte) 0, 120);
          break;
      }
    }
  }
  /**
   * Releases the previous splash, except when entering stateBoot3 where there is none, then loads
   * the new one into the cache. A state without a splash returns (byte) -1.
   */
  private byte loadSplashImage(int state) {
    int image = -1;
    byte oldImage = splashImage;
    switch (state) {
      case stateBoot3:
        oldImage = -1;
        image = 92;
        break;
      case stateBoot2:
        image = 89;
        break;
      case stateBoot1:
        image = 90;
        break;
      case stateBoot0:
        image = 91;
        break;
      default:
        break;
    }
    if (oldImage != -1) {
      DrawQueue.releaseImage(oldImage);
    }
    if (image != -1) {
      DrawQueue.getCachedImage(image);
    }
    return (byte) image;
  }
  /**
   * Draws in layer order and then empties the queue, so each paint starts from no queued commands.
   */
  public static void flushDrawQueue(Graphics g) {
    sortDrawQueue();
    for (int i = 0; i < DrawQueue.drawCount; i++) {
      DrawQueue.drawQueued(g, DrawQueue.drawOrder[i]);
    }
    DrawQueue.drawCount = 0;
  }
  // Insertion sort of the queued draw order by layer.
  private static void sortDrawQueue() {
    int entry = 0;
    for (int i = 1; i < DrawQueue.drawCount; i++) {
      if (
        DrawQueue.layers[DrawQueue.drawOrder[i]]
          < DrawQueue.layers[DrawQueue.drawOrder[i - 1]]
      ) {
        entry = DrawQueue.drawOrder[i];
        int k = i - 1;
        do {
          DrawQueue.drawOrder[k + 1] = DrawQueue.drawOrder[k];
        } while (--k >= 0 && DrawQueue.layers[entry] < DrawQueue.layers[DrawQueue.drawOrder[k]]);
        DrawQueue.drawOrder[k + 1] = entry;
      }
    }
  }
  /**
   * Buttons are hidden while suspended, paused, on the main menu and during normal play; they show
   * in the editor and on every state whose layoutIndex is not -1.
   */
  private void drawItemPanel() {
    if (
      currentState != stateSuspended
        && currentState != statePaused
        && currentState != stateMainMenu
        && (currentState != statePlaying || GameEngine.paused)
        && layoutIndex != -1) {
      for (int i = 0; i < itemLayouts[layoutIndex].length; i++) {
        if (itemLayouts[layoutIndex][i] != itemNone) {
          byte kind = itemLayouts[layoutIndex][i];
          switch (kind) {
            case itemConfirm:
            case itemBack:
              // The button row is 17 * buttonKinds[kind]; confirm (kind 0) uses the top row and
              // back (kind 1) the row starting at 17.
              DrawQueue.addSpriteRegion(
                40,
                itemXs[i],
                screenHeight - 10,
                0,
                17 * buttonKinds[kind],
                32,
                16,
                3,
                (byte) 0,
                120);
              break;
            case itemPause:
            case itemMenu:
              // Drawn as red text, since 255 * 65536 is 0xFF0000.
              DrawQueue.addText(
                (byte) 4,
                this.buttonLabels[kind],
                itemXs[i],
                screenHeight - 10,
                32 + 1,
                255 * 65536,
                120);
              break;
            case itemPreview:
            case itemSave:
              DrawQueue.addSpriteRegion(
                41,
                itemXs[i],
                screenHeight - 10,
                0,
                17 * buttonKinds[kind],
                32,
                16,
                3,
                (byte) 0,
                120);
              break;
            case itemHelpSwitch:
              DrawQueue.addSprite(43, itemXs[i] - 16, screenHeight - 10, 6, (byte) 0, 120);
              break;
            case itemYes:
            case 8:
              DrawQueue.addSpriteRegion(
                42,
                itemXs[i],
                screenHeight - 10,
                0,
                17 * buttonKinds[kind],
                32,
                16,
                3,
                (byte) 0,
                120);
              break;
            default:
              break;
          }
        }
      }
    }
  }
  /**
   * The first switch applies game-flow rules and may change the state; the second draws for
   * whatever state results. Both then share the soft-key panel, the queue flush and the edge fill.
   */
  public void paint(Graphics g) {
    switch (currentState) {
      case statePlaying:
        if (!GameEngine.paused) {
          if (!GameEngine.bonusActive && !GameEngine.showMessage) {
            // Outside challenge mode, once frameCount / 10 reaches the map's time limit, one life
            // is lost, the ball stops and the level-end fade starts with stageDone set, so the
            // level is replayed.
            if (
              GameEngine.gameMode != GameEngine.MODE_CHALLENGE
                && !GameEngine.stageDone
                && !GameEngine.levelEnded
                && GameEngine.frameCount / 10 >= GameMap.timeBonus) {
              PlayerUnit.lives--;
              GameEngine.stageDone = true;
              GameEngine.levelEnded = true;
              GameEngine.fadeSteps = new int[11];
              gameData.ball.active = false;
            }
            // When lives run out, the level-end flags are cleared so the message branch below runs
            // instead of the fade branch.
            if (PlayerUnit.lives < 0) {
              GameEngine.stageDone = false;
              GameEngine.levelEnded = false;
              GameEngine.bonusActive = false;
              GameEngine.showMessage = true;
              GameEngine.bonusTimer = 0;
            }
          }
          if (GameEngine.levelEnded) {
            // Waits for the fade counter in fadeSteps[0] to reach 28 before acting on the level
            // end.
            if (GameEngine.fadeSteps[0] >= 28) {
              if (GameEngine.stageDone) {
                switch (GameEngine.gameMode) {
                  case 23:
                    // In game mode 23, the highest-index map flag that is -1 is set back to 1
                    // before the level reloads.
                    for (int i = 2; i >= 0; i--) {
                      if (gameData.selectedMaps[i] == -1) {
                        gameData.selectedMaps[i] = 1;
                        break;
                      }
                    }
                    break;
                  default:
                    break;
                }
                GameEngine.player.slotCount[9] = 0;
                GameEngine.player.slotActive[9] = false;
                changeState(stateLevelLoading);
              } else {
                GameEngine.bonusActive = false;
                GameEngine.levelEnded = false;
                advanceStage();
              }
            }
          } else if (GameEngine.showMessage) {
            // After 25 frames of the message the progress is reset and saved. The player then goes
            // to the mode menu (first mode), the map menu (mode 23) or Settings.setChoice(2) with
            // mode 2.
            if (GameEngine.bonusTimer >= 25) {
              GameEngine.player.slotCount[9] = 0;
              GameEngine.player.slotActive[9] = false;
              startNewGame();
              if (storyUnlocked) {
                changeState(stateModeMenu);
              } else {
                if (GameEngine.gameMode == 23) {
                  changeState(stateMapMenu);
                } else {
                  mode = 2;
                  Settings.setChoice(2);
                }
              }
            }
          }
        }
        break;
      case stateLevelLoading:
        // The loading screen runs for 41 frames; drawProgressBar does its work at fixed stepIndex
        // values within that range.
        stepIndex++;
        if (stepIndex > 40) {
          GameEngine.loadingSave = false;
          changeState(statePlaying);
        }
        break;
      case stateLoading:
        // This test runs before drawLoading increments stepIndex, so the full bar drawn at step 20
        // is shown for one frame before the main menu.
        if (stepIndex >= 20) {
          changeState(stateMainMenu);
        }
        break;
      case 99:
        clearScreen(0);
        Settings.onTouch(GameMap.offsetX, GameMap.offsetY);
        break;
      case 115:
        Settings.render();
        break;
      default:
        break;
    }
    switch (currentState) {
      case stateBoot3:
      case stateBoot2:
      case stateBoot1:
      case stateBoot0:
        updateSplash();
        break;
      case stateMainMenu:
      case stateGameMenu:
        clearScreen(0);
        drawStartMenu();
        break;
      case stateSettings:
        clearScreen(3285538);
        drawSettings();
        break;
      case stateHelpPage:
        clearScreen(3285538);
        drawHelp();
        break;
      case stateAbout:
        clearScreen(3285538);
        drawAbout();
        break;
      case statePlaying:
        clearScreen(0);
        gameData.tick();
        gameData.render();
        // The state is set directly, not through changeState, so the history, stepIndex and layout
        // stay as they were; the soft-right key returns with changeState(statePlaying).
        if (pauseRequested) {
          currentState = statePaused;
          soundCommand(2, -1, -1);
        }
        break;
      case statePaused:
        DrawQueue.addSpriteRegion(
          40,
          120,
          screenHeight / 2,
          0,
          17 * buttonKinds[2],
          32,
          16,
          3,
          (byte) 0,
          120);
        // Nothing is cleared here, so only the pause button is queued for this frame.
        pauseRequested = false;
        break;
      case stateLevelLoading:
        clearScreen(0);
        drawProgressBar();
        break;
      case stateWin:
        clearScreen(3285538);
        showWinScreen();
        break;
      case stateQuitConfirm:
        clearScreen(3285538);
        drawQuitConfirm();
        break;
      case stateSuspended:
        clearScreen(0);
        DrawQueue.addText((byte) 4, "暂   停", screenWidth / 2, screenHeight / 2 - 10, 17, 16777215, 120);
        DrawQueue.addText(
          (byte) 4,
          anyKeyHint,
          screenWidth / 2,
          screenHeight / 2 - 10 + 30,
          17,
          16777215,
          120);
        break;
      case stateItemHelp:
        clearScreen(3285538);
        drawItemDescription();
        break;
      case stateLoading:
        clearScreen(0);
        drawLoading();
        break;
      case stateModeMenu:
      case statePaddleSelect:
      case stateStageSelect:
      case stateMapMenu:
        clearScreen(6684829);
        drawStageMenu();
        break;
      case stateBackgroundSelect:
      case stateMapSelect:
      case stateMapDelete:
      case stateMessage:
        clearScreen(0);
        drawSlotMenu();
        break;
      case stateSaving:
        clearScreen(0);
        drawSavingProgress();
        break;
      case statePurchaseInfo:
        clearScreen(3285538);
        drawPurchaseInfo();
        break;
      case stateHighScoreView:
        clearScreen(3285538);
        drawHighScores();
        break;
      default:
        break;
    }
    drawItemPanel();
    flushDrawQueue(g);
    // The clip is widened first so an earlier clip cannot limit the fills that paint white right
    // of x = 240 and below y = 320.
    g.setClip(0, 0, 400, 400);
    g.setColor(16777215);
    g.fillRect(screenWidth, 0, 400, 400);
    g.fillRect(0, screenHeight, 400, 400);
  }
  /**
   * Chooses the next step after a cleared level. Challenge goes from the world 1 boss to the world
   * 3 boss; after the world 3 boss it shows the time ranking. Custom mode plays flagged maps, and
   * story steps through levels and bosses.
   */
  private void advanceStage() {
    if (storyUnlocked) {
      mode = 1;
      changeState(statePurchaseInfo);
    } else {
      switch (GameEngine.gameMode) {
        case GameEngine.MODE_CHALLENGE:
          int boss = 0;
          // boss is compared as 0, so this matches world 1, and boss++ makes the jump use 1: world
          // 3, level 13. From world 3 the test fails and the time is recorded.
          if (GameMap.worldNo == boss++ * 2 + 1) {
            GameMap.worldNo = boss * 2 + 1;
            GameMap.levelNo = 11 + boss * 2;
            changeState(stateLevelLoading);
          } else {
            changeState(stateHighScoreView);
          }
          break;
        case GameEngine.MODE_CUSTOM:
          int noneLeft = 1;
          // A flag of 1 marks a map still to play; when none is left the player returns to the map
          // menu.
          for (int i = 0; i < 3; i++) {
            if (gameData.selectedMaps[i] == 1) {
              noneLeft = 0;
              break;
            }
          }
          if (noneLeft != 0) {
            changeState(stateMapMenu);
          } else {
            changeState(stateLevelLoading);
          }
          break;
        default:
          if (GameEngine.player.slotActive[9]) {
            GameEngine.player.slotCount[9] = 0;
            GameEngine.player.slotActive[9] = false;
          }
          if (!GameEngine.bossMode) {
            switch (GameEngine.gameMode) {
              case GameEngine.MODE_STORY:
                // Worlds end at level 11, or 13 in world 3. The end of worlds 1 and 3 leads to a
                // boss stage, while the end of the others moves straight to level 0 of the next
                // world.
                int lastLevel = 11;
                if (GameMap.worldNo == 3) {
                  lastLevel += 2;
                }
                if (GameMap.levelNo >= lastLevel) {
                  if (GameMap.worldNo == 1 || GameMap.worldNo == 3) {
                    GameEngine.bossMode = true;
                  } else {
                    GameEngine.duelPlayed = false;
                    GameMap.levelNo = 0;
                    GameMap.worldNo++;
                  }
                } else {
                  GameMap.levelNo++;
                }
                break;
              case GameEngine.MODE_CUSTOM:
                GameEngine.gameMode = GameEngine.MODE_STORY;
                break;
              default:
                break;
            }
          } else if (GameEngine.bossMode) {
            GameEngine.bossMode = false;
            GameEngine.duelPlayed = false;
            GameMap.levelNo = 0;
            GameMap.worldNo++;
          }
          if (!GameEngine.bossMode) {
            // Stage number is world * 12 + level; for example world 2 level 5 gives 29. It is
            // recorded only outside a boss stage.
            int reached = GameMap.worldNo * 12 + GameMap.levelNo;
            if (reached > GameEngine.bestStage) {
              GameEngine.bestStage = reached;
            }
            GameEngine.lastStage = reached;
            gameData.saveRecord(1, false);
          }
          // Past world 3 the game is won, and the save is written with the true flag before the
          // win screen.
          if (GameMap.worldNo >= 4) {
            gameData.saveRecord(2, true);
            changeState(stateWin);
          } else {
            changeState(stateLevelLoading);
          }
          break;
      }
    }
  }
  /**
   * Shows the message for 21 frames, then returns to the main menu.
   */
  private void showWinScreen() {
    stepIndex++;
    DrawQueue.addText((byte) 4, "恭喜，全部通关", screenWidth / 2, screenHeight / 2, 33, 16309256, 100);
    if (stepIndex > 20) {
      changeState(stateMainMenu);
    }
  }
  private void drawSettings() {
    DrawQueue.addText((byte) 4, "游戏设置", screenWidth / 2, 40, 17, 16309256, 120);
    // Two rows, sound on (row 0) and off (row 1), each lineHeight + 10 apart from y = 150; the
    // cursor follows stepIndex.
    int rowGap = lineHeight + 10;
    String label = null;
    for (int k = 0; k < 2; k++) {
      label = "声音   " + (k == 0 ? "开" : "关");
      int y = 150 + rowGap * k;
      DrawQueue.addText((byte) 4, label, screenWidth / 2, y, 17, 16309256, 120);
      if (stepIndex == k) {
        drawCursorMarks(0, 60, -1, -1, y + lineHeight / 2, true, 1);
      }
    }
  }
  private void drawSlotMenu() {
    int y = 0;
    int rowGap = -1;
    switch (currentState) {
      case stateBackgroundSelect:
        DrawQueue.addText((byte) 4, this.menuTitles[3], screenWidth / 2, screenHeight / 2, 17, 16309256, 120);
        // The background preview sits at the bottom, GameMap.gaugeH high. The arrows are hidden at
        // the first and last backgrounds, matching the clamp in handleSlotKey.
        y = screenHeight - GameMap.gaugeH;
        GameMap.drawBackground(0, y, GameMap.worldBgImages[stepIndex], 0 + stepIndex);
        if (stepIndex != GameMap.worldBgImages.length - 1) {
          DrawQueue.addText((byte) 4, ">>", screenWidth / 2 + 1, y + 3, 20, 16309256, 120);
        }
        if (stepIndex != 0) {
          DrawQueue.addText((byte) 4, "<<", screenWidth / 2 - 1, y + 3, 24, 16309256, 120);
        }
        break;
      case stateMapSelect:
        y = 5 * 2;
        DrawQueue.addText((byte) 4, this.menuTitles[4], screenWidth / 2, y, 17, this.highlightColor, 120);
        rowGap = lineHeight + 5;
        for (int m = 0; m < 3; m++) {
          String label = "--------";
          int rowY = y + rowGap + 2 + m * rowGap;
          // Only filled slots show their date. The selected filled slot also copies its label into
          // GameEngine.title, which the delete prompt shows.
          if (GameEngine.dates[m][3] == 1) {
            label = GameEngine.formatDate(m);
            if (stepIndex == m) {
              GameEngine.title = label;
              drawCursorMarks(0, 105, -1, -1, rowY + rowGap / 2, true, 1);
            }
          }
          DrawQueue.addText(
            (byte) 4,
            label,
            screenWidth / 2,
            rowY,
            17,
            stepIndex != m ? 11184810 : 16309256,
            120);
          // An 8-pixel hollow circle marks each row, and a 6-pixel filled dot (0xAA0000) is added
          // when that map's flag is 1.
          int boxSize = 2 * 4;
          DrawQueue.addRoundShape(
            (byte) 2,
            20,
            rowY + rowGap / 2 - boxSize / 2,
            boxSize,
            boxSize,
            0,
            360,
            false,
            20,
            11184810,
            120);
          byte dotSize = (byte) (boxSize - 2);
          if (gameData.selectedMaps[m] == 1) {
            DrawQueue.addRoundShape(
              (byte) 2,
              21,
              rowY + rowGap / 2 - dotSize / 2,
              dotSize,
              dotSize,
              0,
              360,
              true,
              20,
              11141120,
              120);
          }
        }
        break;
      case stateMapDelete:
        DrawQueue.addText(
          (byte) 4,
          "是否删除地图:" + GameEngine.title,
          screenWidth / 2,
          screenHeight / 2,
          17,
          16309256,
          120);
        break;
      case stateMessage:
        DrawQueue.addText(
          (byte) 4,
          messageText,
          screenWidth / 2,
          screenHeight / 2,
          33,
          16776960,
          120);
        break;
      default:
        break;
    }
  }
  private void drawSavingProgress() {
    stepIndex++;
    // phase cycles 0, 1, 2 every two frames. "...".substring(phase) gives 3, 2 or 1 dots and "
    // ".substring(2 - phase) adds 1, 2 or 3 spaces, so the text width stays constant.
    int phase = stepIndex / 2 % 3;
    DrawQueue.addText(
      (byte) 4,
      "保存中" + "...".substring(phase) + "   ".substring(2 - phase),
      screenWidth / 2,
      screenHeight / 2,
      33,
      16777215,
      120);
    switch (stepIndex) {
      // The saving work is spread over frames 5, 8 and 10: mark a new map's slot as filled, save
      // the shared record, then save the map's own record 3 + dateSlot.
      case 5:
        if (GameEngine.slotAction == GameEngine.ACTION_NEW_MAP) {
          GameEngine.filledSlots++;
          GameEngine.dates[GameEngine.dateSlot][3] = 1;
        }
        break;
      case 8:
        gameData.saveRecord(1, false);
        break;
      case 10:
        gameData.saveRecord(3 + GameEngine.dateSlot, false);
        break;
      default:
        break;
    }
    if (stepIndex == 20) {
      changeState(stateMapMenu);
    }
  }
  private void drawProgressBar() {
    byte kind = 1;
    // The bar fills 50 * stepIndex / 40 pixels; step 20 gives 25 pixels and step 40 the full 50.
    DrawQueue.addFilledShape(kind, 94, 156, 50 + 1, 6 + 1, false, 20, 65280, 120);
    DrawQueue.addFilledShape(
      kind,
      94 + 1,
      156 + 1,
      50 * stepIndex * 1000 / 40 / 1000,
      6,
      true,
      20,
      16711680,
      120);
    // Three loading paths: restoring a save (record 2 at step 3), entering the editor (paused,
    // startLevel at step 3), or a normal level (background at step 1, resetLevel at step 3). The
    // first and last preload images on every step.
    if (GameEngine.loadingSave) {
      switch (stepIndex) {
        case 3:
          gameData.loadRecord(2, null);
          break;
        default:
          break;
      }
      gameData.preloadImage(stepIndex);
    } else if (GameEngine.paused) {
      switch (stepIndex) {
        case 3:
          gameData.startLevel();
          break;
        default:
          break;
      }
    } else {
      switch (stepIndex) {
        case 1:
          GameMap.bgType = GameMap.worldBgImages[GameMap.worldNo];
          GameMap.wallFrame = 0 + GameMap.worldNo;
          break;
        case 3:
          gameData.resetLevel();
          break;
        default:
          break;
      }
      gameData.preloadImage(stepIndex);
    }
  }
  /**
   * The bar grows 240 * stepIndex / 20 pixels. The engine is created at step 2, before its record
   * loads at step 15, and the sound object is created at step 18.
   */
  private void drawLoading() {
    stepIndex++;
    int barY = screenHeight / 2 + 8;
    DrawQueue.addText((byte) 4, "加载中", screenWidth / 2, barY - 6, 33, 16777215, 120);
    DrawQueue.addFilledShape(
      (byte) 1,
      0,
      barY,
      screenWidth * stepIndex * 1000 / 20 / 1000,
      1 + 1,
      true,
      20,
      16711680,
      120);
    switch (stepIndex) {
      case 2:
        gameData = new GameEngine();
        break;
      case 15:
        gameData.loadRecord(1, null);
        break;
      case 18:
        soundCommand(0, -1, -1);
        break;
      default:
        break;
    }
  }
  private void drawQuitConfirm() {
    DrawQueue.addText((byte) 4, "退出游戏吗?", screenWidth / 2, screenHeight / 2, 33, 16309256, 120);
  }
  /**
   * Page 0 is the heading with no picture, starting at y = 120; pages 1-11 draw item picture
   * itemPage - 1 and start the text 30 pixels below it.
   */
  private void drawItemDescription() {
    int y = 360 / 3;
    if (itemPage >= 1) {
      y = DrawQueue.metrics[5];
      gameData.drawSprite(itemPage - 1, screenWidth / 2, y, 0);
      y += 30;
    }
    String text = this.itemTexts[itemPage];
    // Sized for the chunk count plus spare room; for example 45 characters at 20 per line gives
    // chunks of 20, 20 and 5, so count is 3.
    String[] lines = new String[text.length() / charsPerLine + linesPerPage];
    int count = 0;
    int start = 0;
    int end = 0;
    do {
      end = Math.min(start + charsPerLine, text.length());
      lines[count++] = text.substring(start, end);
      start += charsPerLine;
    } while (end < text.length());
    // Two lines fewer fit per page here than elsewhere because of the picture above the text.
    pageCount =
      drawPagedListEx(
        lines,
        count,
        lineGap,
        screenWidth / 2,
        y,
        linesPerPage - 2,
        16309256,
        335,
        120,
        stepIndex,
        false);
  }
  /**
   * Returns the index of the first non-space at or after start, looking at most 50 characters
   * ahead; start + 50 must not exceed the string's length or substring throws.
   */
  public int skipSpaces(String str, int start) {
    char[] chars =
      str.substring(start, start + 50).toCharArray();
    int count = 0;
    for (int k = 0; k < chars.length; k++) {
      if (chars[k] == ' ') {
        count++;
      } else {
        break;
      }
    }
    return start + count;
  }
  /**
   * An empty string counts as blank.
   */
  public boolean isBlank(String str) {
    char[] chars = str.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      if (chars[i] != ' ') {
        return false;
      }
    }
    return true;
  }
  public static int drawPagedList(
    String[] lines,
    int count,
    int lineGap,
    int x,
    int y,
    int perPage,
    int color,
    int arrowY,
    int layer,
    int page) {
    // Scrolls one line at a time: pages is the number of start lines, so 10 lines at 4 per page
    // gives 7. Out-of-range pages wrap, so 7 becomes 0 and -1 becomes 6.
    int pages = count - perPage + 1;
    if (page >= pages || page < 0) {
      page = (page + pages) % pages;
    }
    int first = page;
    for (int n = 0; n < perPage && first + n < count; n++) {
      String str = lines[first + n];
      int textColor = color;
      // Lines starting with "*?" are headings: the marker is removed and the line is drawn in
      // 0xFF00FF.
      if (str.startsWith("*?")) {
        str = str.substring(2, str.length());
        textColor = 16711935;
      }
      DrawQueue.addText((byte) 4, str, 30, y + n * lineGap, 20, textColor, layer);
    }
    if (page != pages - 1) {
      DrawQueue.addSpriteRegion(66, x + 1, arrowY, 0, 22 * 7, 8, 6, 36, (byte) 0, layer);
    }
    if (page != 0) {
      DrawQueue.addSpriteRegion(66, x - 1, arrowY, 8, 22 * 7, 8, 6, 40, (byte) 0, layer);
    }
    return pages;
  }
  /**
   * The text scrolls up 2 pixels a frame from the bottom edge. Once the block, (lines + 1) *
   * rowGap tall, has passed above the top, stepIndex resets and the scroll starts again.
   */
  private void drawAbout() {
    int rowGap = lineHeight + 3;
    int top = screenHeight - stepIndex * 2;
    int height = (aboutLines.length + 1) * rowGap;
    DrawQueue.addText((byte) 4, "游戏关于", screenWidth / 2, top, 17, 16309256, 120);
    int left = 5 * 2;
    for (int line = 0; line < aboutLines.length; line++) {
      DrawQueue.addText((byte) 4, aboutLines[line], left, top + (line + 1) * rowGap, 20, 16309256, 120);
    }
    stepIndex += 1;
    if (top + height < 0) {
      stepIndex = 0;
    }
  }
  private void drawStartMenu() {
    int x = 0;
    int y = 0;
    switch (currentState) {
      case stateMainMenu:
        activeMenu = mainMenuItems;
        break;
      case stateGameMenu:
        activeMenu = gameMenuItems;
        break;
      default:
        break;
    }
    // The selected label is built from glyph cells of image 66 at row 22 * item code. Normal
    // labels use four 22x22 cells; code 8 uses five 16x16 cells and runs the wave one frame longer
    // so its fifth glyph gets the whole bump.
    DrawQueue.addSprite(91, 0, 0, 20, (byte) 0, 120);
    x = screenWidth / 2;
    y = 295;
    // The button sprite rises 3 pixels on wave frame 1.
    DrawQueue.addSprite(
      60,
      x,
      y + (waveFrame == 1 ? -3 : 0),
      3,
      (byte) 0,
      120);
    int[] charSize = new int[] { charWidth, charHeight };
    int charCount = 4;
    int waveEnd = waveOffsets.length - 1;
    if (activeMenu[stepIndex] == 8) {
      charSize = new int[] { charWidth - 6, charHeight - 6 };
      charCount = 5;
      waveEnd = waveOffsets.length;
    }
    for (int n = 0; n < charCount; n++) {
      byte lift = 0;
      if (waveFrame != noWave) {
        lift = waveOffsets[waveFrame][n];
      }
      DrawQueue.addSpriteRegion(
        66,
        76 + charSize[0] * n,
        y - lift,
        charSize[0] * n,
        22 * activeMenu[stepIndex],
        charSize[0],
        charSize[1],
        6,
        (byte) 0,
        120);
    }
    if (waveFrame != noWave) {
      waveFrame++;
      // On frame 3 the label switches to the new entry, midway through the bump. waveEnd is read
      // again each frame, so it follows the entry in view.
      if (waveFrame == 3) {
        stepIndex = nextMenuIndex;
      }
      if (waveFrame == waveEnd) {
        waveFrame = noWave;
      }
    }
  }
  private void drawStageMenu() {
    byte labelIndex = -1;
    int labelY = 117;
    int centerX = screenWidth / 2;
    switch (currentState) {
      case stateModeMenu:
        DrawQueue.addSprite(62, centerX, 0, 17, (byte) 0, 120);
        break;
      case statePaddleSelect:
      case stateStageSelect:
        drawGrid(true);
        break;
      case stateMapMenu:
        drawGrid(false);
        break;
      default:
        break;
    }
    switch (currentState) {
      case stateModeMenu: {
        // Highlight band from image 61, a 30-pixel row per entry, placed 42 pixels apart from y =
        // 95, with a marker 54 pixels to each side.
        int rowY = 95 + (buttonHeight - 10) * stepIndex;
        DrawQueue.addSpriteRegion(
          61,
          centerX,
          rowY,
          0,
          30 * stepIndex,
          110,
          30,
          3,
          (byte) 0,
          120);
        for (int n = 0; n < 2; n++) {
          DrawQueue.addSpriteRegion(
            4,
            centerX + (n == 0 ? -1 : 1) * 54,
            rowY,
            0,
            0,
            8,
            8,
            3,
            (byte) 0,
            120);
        }
        break;
      }
      case statePaddleSelect: {
        drawCursorMarks(0, 35, -1, -1, 160, false, 2);
        drawCursorMarks(1, -1, 22, centerX, -1, false, 2);
        // stepIndex / 3 picks one of three paddle sprites and stepIndex % 3 one of three frame
        // rectangles, giving nine choices. Each is drawn twice with the flip flag 0 and 1 and
        // opposite anchors.
        byte[] frame = SpriteLayout.SPRITE_RECTS[7 * (stepIndex % 3)];
        for (int half = 0; half < 2; half++) {
          DrawQueue.addRegionSprite(
            PlayerUnit.SPRITE_IDS[stepIndex / 3],
            centerX,
            160 + PlayerUnit.SMALL_HEIGHT / 2,
            frame,
            half == 0 ? 40 : 36,
            half == 0 ? (byte) 0 : (byte) 1,
            120);
        }
        labelIndex = 0;
        break;
      }
      case stateStageSelect:
        drawCursorMarks(1, -1, 22, centerX, -1, false, 2);
        switch (GameEngine.gameMode) {
          case GameEngine.MODE_STORY:
            drawCursorMarks(0, 35, -1, -1, 160, false, 2);
            // The number shifts 5 pixels left for single-digit stages (stepIndex below 9) to stay
            // centred.
            GameMap.drawNumber(
              (byte) 0,
              stepIndex + 1,
              centerX + (stepIndex < 9 ? -5 : 0),
              160,
              6,
              120);
            labelIndex = 1;
            break;
          case GameEngine.MODE_CHALLENGE:
            labelIndex = 2;
            break;
          default:
            break;
        }
        break;
      case stateMapMenu:
        // Four buttons from image 63, 24-pixel rows spaced 28 apart from y = 104; cursor marks
        // bracket the selected one.
        for (int n = 0; n < 4; n++) {
          DrawQueue.addSpriteRegion(
            63,
            centerX,
            104 + 28 * n + 24 / 2,
            0,
            24 * n,
            78,
            24,
            3,
            (byte) 0,
            120);
          if (n == stepIndex) {
            drawCursorMarks(0, 39, -1, -1, 104 + 28 * n + 24 / 2, true, 2);
          }
        }
        break;
      default:
        break;
    }
    if (labelIndex != -1) {
      DrawQueue.addText(
        (byte) 4,
        this.selectLabels[labelIndex],
        centerX,
        labelY,
        33,
        16711680,
        120);
    }
  }
  /**
   * Tiles 56 pixels apart outward from x = 92 in rows 56 pixels apart until the screen edge. Tiles
   * to the left use anchor 24 (TOP|RIGHT) and to the right 20 (TOP|LEFT), so they meet at x = 92.
   */
  private void drawGrid(boolean withFrame) {
    int i = 0;
    int j = 0;
    int originX = 92;
    for (int row = 0; row < 100; row++) {
      j = 56 * row;
      if (j >= screenHeight) {
        break;
      }
      int n = 0;
      for (n = 0; n < 100; n++) {
        i = originX - 56 * n;
        if (i <= 0) {
          break;
        }
        DrawQueue.addSprite(64, i, j, 24, (byte) 0, 120);
      }
      for (n = 0; n < 100; n++) {
        i = originX + 56 * n;
        if (i >= screenWidth) {
          break;
        }
        DrawQueue.addSprite(64, i, j, 20, (byte) 0, 120);
      }
    }
    if (withFrame) {
      j = 86;
      i = 142;
      for (int n = 0; n < 2; n++) {
        DrawQueue.addSprite(65, j + 34 * n, i, 20, n == 0 ? (byte) 0 : (byte) 1, 120);
      }
    }
  }
  /**
   * Kind 0 places marks at the screen centre ± dx on row y and ignores x and dy; kind 1 places
   * them at x and the vertical centre ± dy. The first mark is on the minus side, and count 1 draws
   * only that one.
   */
  public void drawCursorMarks(
    int kind,
    int dx,
    int dy,
    int x,
    int y,
    boolean flip,
    int count) {
    int mark = 0;
    switch (kind) {
      case 0:
        for (mark = 0; mark < count;) {
          DrawQueue.addSpriteRegion(
            59,
            screenWidth / 2 + (0 == mark ? -1 : 1) * dx,
            y,
            11 * mark,
            0,
            11,
            11,
            0 == mark ? 5 + 5 : 5 + 1,
            flip ? (byte) 1 : (byte) 0,
            120);
          mark++;
        }
        break;
      case 1:
        for (mark = 0; mark < count;) {
          DrawQueue.addSpriteRegion(
            59,
            x,
            screenHeight / 2 + (0 == mark ? -1 : 1) * dy,
            11 * mark,
            12,
            11,
            11,
            0 == mark ? 33 : 22 - 5,
            flip ? (byte) 1 : (byte) 0,
            120);
          mark++;
        }
        break;
      default:
        break;
    }
  }
  protected void keyPressed(int key) {
    switch (currentState) {
      case stateMainMenu:
      case stateGameMenu:
        // Keys are ignored while the label animation runs, so a second press cannot change
        // nextMenuIndex halfway.
        if (waveFrame != noWave) {
          return;
        }
        switch (key) {
          case keySoftLeft:
          case keyFire:
          case key5:
            switch (activeMenu[stepIndex]) {
              case menuStart:
                changeState(stateModeMenu);
                break;
              case menuContinue:
                switch (currentState) {
                  case stateMainMenu:
                    GameEngine.loadingSave = true;
                    changeState(stateLevelLoading);
                    break;
                  case stateGameMenu:
                    // Releases the menu images before going back to play.
                    DrawQueue.releaseImage(91);
                    DrawQueue.releaseImage(60);
                    DrawQueue.releaseImage(66);
                    changeState(statePlaying);
                    break;
                  default:
                    break;
                }
                break;
              case menuSettings:
                changeState(stateSettings);
                break;
              case menuHelp:
                changeState(stateHelpPage);
                break;
              case menuAbout:
                changeState(stateAbout);
                break;
              case menuExit:
                changeState(stateQuitConfirm);
                break;
              case menuBack:
                // Progress is saved when leaving to the main menu, except in the first mode.
                if (!storyUnlocked) {
                  gameData.saveRecord(2, false);
                  gameData.saveRecord(1, false);
                }
                changeState(stateMainMenu);
                break;
              case menuMore:
                changeState(115);
                break;
              case menuForum:
                Settings.openHelp();
                break;
              default:
                break;
            }
            break;
          case keyRight:
          case key6:
            if (stepIndex < activeMenu.length - 1) {
              nextMenuIndex = stepIndex + 1;
              // With firstRun set on the main menu, the "continue" entry is skipped; for example
              // right from entry 0 goes to entry 2.
              if (nextMenuIndex == 1 && currentState == stateMainMenu && GameEngine.firstRun) {
                nextMenuIndex = 2;
              }
              waveFrame = 0;
            }
            break;
          case keyLeft:
          case key4:
            if (stepIndex >= 1) {
              nextMenuIndex = stepIndex - 1;
              if (nextMenuIndex == 1 && currentState == stateMainMenu && GameEngine.firstRun) {
                nextMenuIndex = 0;
              }
              waveFrame = 0;
            }
            break;
          default:
            break;
        }
        break;
      case stateSettings:
        switch (key) {
          case keySoftLeft:
          case keyFire:
          case key5:
            // Stores the chosen row as the volume setting, then returns to the screen that opened
            // settings.
            soundCommand(4, stepIndex, -1);
            changeState(previousState);
            break;
          case keyDown:
          case key8:
            stepIndex = 1;
            break;
          case keyUp:
          case key2:
            stepIndex = 0;
            break;
          default:
            break;
        }
        break;
      case stateHelpPage:
        switch (key) {
          case keySoftRight:
            changeState(previousState);
            break;
          case keySoftLeft:
            changeState(stateItemHelp);
            break;
          case keyDown:
          case key8:
            stepIndex++;
            // pageCount comes from the last drawHelp call, so the scroll stops at the last start
            // line.
            if (stepIndex >= pageCount) {
              stepIndex = pageCount - 1;
            }
            break;
          case keyUp:
          case key2:
            if (stepIndex > 0) {
              stepIndex--;
            }
            break;
          default:
            break;
        }
        break;
      case stateAbout:
        switch (key) {
          case keyClear:
          case keySoftRight:
            changeState(previousState);
            break;
          default:
            break;
        }
        break;
      case statePlaying:
        // Every key reaches the engine first. While paused, the editor's soft keys are handled and
        // the method returns before the play keys below.
        gameData.sendKey(key);
        if (GameEngine.paused) {
          switch (key) {
            case keySoftRight:
              // Soft-right first cancels a pending save confirmation and restores the preview/back
              // buttons; without one it leaves the editor.
              if (GameEngine.confirming) {
                GameEngine.confirming = false;
                layoutIndex = 3;
              } else {
                changeState(stateMapMenu);
              }
              break;
            case keySoftLeft:
              if (GameEngine.confirming) {
                changeState(stateSaving);
                return;
              }
              // A map whose tiles are all -1 cannot be saved. Otherwise it is titled with today's
              // date and asks for confirmation with the save/back buttons.
              boolean empty = true;
              for (int i = 0; i < GameEngine.screen.tiles.length; i++) {
                if (GameEngine.screen.tiles[i] != -1) {
                  empty = false;
                  break;
                }
              }
              if (!empty) {
                GameEngine.title = GameEngine.dateToday();
                GameEngine.confirming = true;
                layoutIndex = 4;
              }
              break;
            default:
              break;
          }
          return;
        }
        if (!GameEngine.bonusActive && !GameEngine.showMessage) {
          switch (key) {
            case keySoftRight:
              // Applied at the end of the next paint, after that frame's tick and render.
              pauseRequested = true;
              break;
            case keySoftLeft:
              changeState(stateGameMenu);
              break;
            default:
              break;
          }
        }
        break;
      case statePaused:
        switch (key) {
          case keySoftRight:
            changeState(statePlaying);
            break;
          default:
            break;
        }
        break;
      case stateQuitConfirm:
        switch (key) {
          case keySoftRight:
            changeState(previousState);
            break;
          case keySoftLeft:
            GameMIDlet.shutdown();
            break;
          default:
            break;
        }
        break;
      case stateSuspended:
        restorePrevious();
        break;
      case stateItemHelp:
        switch (key) {
          case keySoftRight:
            changeState(olderState);
            break;
          case keyRight:
          case key6:
            // Right on the last page of an item moves to the next item, up to item 11 (twelve
            // texts); left on the first page moves back one item.
            if (stepIndex == pageCount - 1 && itemPage < 11) {
              itemPage++;
              stepIndex = 0;
              return;
            }
            if (stepIndex < pageCount - 1) {
              stepIndex++;
            }
            break;
          case keyLeft:
          case key4:
            if (stepIndex == 0 && itemPage > 0) {
              itemPage--;
              stepIndex = 0;
            } else if (stepIndex > 0) {
              stepIndex--;
            }
            break;
          default:
            break;
        }
        break;
      case stateModeMenu:
      case statePaddleSelect:
      case stateStageSelect:
        handleMenuKey(key);
        break;
      case stateMessage:
        switch (key) {
          case keySoftRight:
            changeState(previousState);
            break;
          default:
            break;
        }
        break;
      case 99:
        Settings.handleKey(key);
        break;
      case statePurchaseInfo:
        switch (key) {
          case keySoftLeft:
            switch (mode) {
              case 0:
                switch (GameEngine.gameMode) {
                  case 23:
                    changeState(stateMapMenu);
                    break;
                  default:
                    changeState(statePaddleSelect);
                    break;
                }
                break;
              case 1:
                changeState(stateModeMenu);
                break;
              default:
                break;
            }
            break;
          case keyDown:
          case key8:
            stepIndex++;
            if (stepIndex >= pageCount) {
              stepIndex = pageCount - 1;
            }
            break;
          case keyUp:
          case key2:
            if (stepIndex > 0) {
              stepIndex--;
            }
            break;
          default:
            break;
        }
        break;
      case stateHighScoreView:
        switch (key) {
          case keySoftLeft:
            changeState(stateMainMenu);
            break;
          default:
            break;
        }
        break;
      case 115:
        switch (key) {
          case keySoftRight:
            changeState(stateMainMenu);
            break;
          case keySoftLeft:
          case keyFire:
          case key5:
            Settings.confirmChoice(stepIndex);
            break;
          case keyRight:
          case key6:
            if (stepIndex < 2) {
              stepIndex++;
            }
            break;
          case keyLeft:
          case key4:
            if (stepIndex >= 1) {
              stepIndex--;
            }
            break;
          default:
            break;
        }
        break;
      default:
        handleSlotKey(key);
        break;
    }
  }
  /**
   * Resets lives to 3 and score to 0, sets firstRun so the main menu skips "continue", and writes
   * both records.
   */
  private void startNewGame() {
    GameEngine.firstRun = true;
    PlayerUnit.lives = 3;
    GameMap.score = 0;
    gameData.saveRecord(1, false);
    gameData.saveRecord(2, true);
  }
  private void handleMenuKey(int key) {
    switch (currentState) {
      case stateModeMenu:
        switch (key) {
          case keySoftRight:
            changeState(stateMainMenu);
            break;
          case keySoftLeft:
          case keyFire:
          case key5:
            // The four entries map to game modes 21, 21, 22 and 23. Entry 0 goes straight to
            // paddle select; the others first check Settings.choices[0] and then [1], calling
            // setChoice while either is 0.
            GameEngine.gameMode = (new byte[] { 21, 21, 22, 23 })[stepIndex];
            if (stepIndex == 0) {
              storyUnlocked = true;
              changeState(statePaddleSelect);
            } else if (Settings.choices[modeZero] == 0) {
              Settings.setChoice(0);
            } else {
              if (Settings.choices[modeOne] == 0) {
                Settings.setChoice(1);
              } else {
                mode = 0;
                switch (mode) {
                  case 0:
                    switch (GameEngine.gameMode) {
                      case 23:
                        changeState(stateMapMenu);
                        break;
                      default:
                        changeState(statePaddleSelect);
                        break;
                    }
                    break;
                  case 1:
                    changeState(stateMainMenu);
                    break;
                  default:
                    break;
                }
              }
            }
            break;
          case keyDown:
          case key8:
            if (stepIndex < 3) {
              stepIndex++;
            }
            break;
          case keyUp:
          case key2:
            if (stepIndex > 0) {
              stepIndex--;
            }
            break;
          default:
            break;
        }
        break;
      case statePaddleSelect:
        // Nine paddles in three groups of three. Example from 4: right gives min(7, 8) / 3 * 3 =
        // 6, left gives max(1, 0) / 3 * 3 = 0, and down and up stay inside 3..5.
        int groupStart = (stepIndex / 3) * 3;
        switch (key) {
          case keySoftRight:
            changeState(stateModeMenu);
            break;
          case keySoftLeft:
          case keyFire:
          case key5:
            GameEngine.player.setVariant(stepIndex);
            int m = 0;
            switch (GameEngine.gameMode) {
              case GameEngine.MODE_STORY:
                if (storyUnlocked) {
                  gameData.level.setLevel(m);
                  GameEngine.lastStage = m;
                  GameEngine.bossMode = false;
                  startNewGame();
                  changeState(stateLevelLoading);
                } else {
                  changeState(stateStageSelect);
                }
                break;
              case GameEngine.MODE_CHALLENGE:
                // Challenge from paddle select always starts the world 1 boss stage (level 11),
                // with the frame timer reset.
                m = 0;
                GameMap.worldNo = m * 2 + 1;
                GameMap.levelNo = 11 + m * 2;
                GameEngine.bossMode = true;
                GameEngine.frameCount = 0;
                startNewGame();
                changeState(stateLevelLoading);
                break;
              default:
                break;
            }
            break;
          case keyRight:
          case key6:
            stepIndex = Math.min(stepIndex + 3, 8) / 3 * 3;
            break;
          case keyLeft:
          case key4:
            stepIndex = Math.max(stepIndex - 3, 0) / 3 * 3;
            break;
          case keyDown:
          case key8:
            if (stepIndex < groupStart + (3 - 1)) {
              stepIndex++;
            }
            break;
          case keyUp:
          case key2:
            if (stepIndex > groupStart) {
              stepIndex--;
            }
            break;
          default:
            break;
        }
        break;
      case stateStageSelect:
        // Story can scroll up to bestStage, or only 0 in the first mode; other modes allow two
        // entries.
        int lastIndex = 1;
        if (GameEngine.gameMode == 21) {
          lastIndex = storyUnlocked ? 0 : GameEngine.bestStage;
        }
        switch (key) {
          case keySoftRight:
            changeState(statePaddleSelect);
            break;
          case keySoftLeft:
          case keyFire:
          case key5:
            switch (GameEngine.gameMode) {
              case GameEngine.MODE_STORY:
                gameData.level.setLevel(stepIndex);
                GameEngine.lastStage = stepIndex;
                GameEngine.bossMode = false;
                startNewGame();
                changeState(stateLevelLoading);
                break;
              case GameEngine.MODE_CHALLENGE:
                if (unlockTier >= 0 && stepIndex <= unlockTier) {
                  // Entry 0 is the world 1 boss at level 11 and entry 1 the world 3 boss at level
                  // 13, matching the last levels in advanceStage.
                  GameMap.worldNo = stepIndex * 2 + 1;
                  GameMap.levelNo = 11 + stepIndex * 2;
                  GameEngine.bossMode = true;
                  startNewGame();
                  changeState(stateLevelLoading);
                }
                break;
              default:
                break;
            }
            break;
          case keyRight:
          case key6:
            switch (GameEngine.gameMode) {
              case GameEngine.MODE_STORY:
                stepIndex = Math.min(stepIndex + 10, lastIndex);
                break;
              default:
                break;
            }
            break;
          case keyLeft:
          case key4:
            switch (GameEngine.gameMode) {
              case GameEngine.MODE_STORY:
                stepIndex = Math.max(stepIndex - 10, 0);
                break;
              default:
                break;
            }
            break;
          case keyDown:
          case key8:
            if (stepIndex < lastIndex) {
              stepIndex++;
            }
            break;
          case keyUp:
          case key2:
            if (stepIndex > 0) {
              stepIndex--;
            }
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
  }
  private void handleSlotKey(int key) {
    switch (currentState) {
      case stateMapMenu:
        switch (key) {
          case keySoftRight:
            changeState(stateModeMenu);
            break;
          case keySoftLeft:
          case keyFire:
          case key5:
            switch (stepIndex) {
              case 0:
                GameEngine.slotAction = GameEngine.ACTION_NEW_MAP;
                // A new map needs a free slot; the first slot with dates[i][3] == 0 becomes
                // dateSlot for saving.
                if (GameEngine.filledSlots < 3) {
                  changeState(stateBackgroundSelect);
                  for (int i = 0; i < 3; i++) {
                    if (GameEngine.dates[i][3] == 0) {
                      GameEngine.dateSlot = i;
                      break;
                    }
                  }
                } else {
                  changeState(stateMessage);
                  messageText = "存档已满";
                }
                break;
              case 1:
                GameEngine.slotAction = GameEngine.ACTION_EDIT_MAP;
                if (GameEngine.filledSlots > 0) {
                  changeState(stateMapSelect);
                } else {
                  changeState(stateMessage);
                  messageText = "没有任何存档";
                }
                break;
              case 2:
                GameEngine.slotAction = GameEngine.ACTION_DELETE_MAP;
                if (GameEngine.filledSlots > 0) {
                  changeState(stateMapSelect);
                } else {
                  changeState(stateMessage);
                  messageText = "没有任何存档";
                }
                break;
              case 3:
                GameEngine.slotAction = GameEngine.ACTION_PLAY_MAPS;
                if (GameEngine.filledSlots > 0) {
                  changeState(stateMapSelect);
                } else {
                  changeState(stateMessage);
                  messageText = "没有任何存档";
                }
                break;
              default:
                break;
            }
            break;
          case keyDown:
          case key8:
            if (stepIndex < 3) {
              stepIndex++;
            }
            break;
          case keyUp:
          case key2:
            if (stepIndex > 0) {
              stepIndex--;
            }
            break;
          default:
            break;
        }
        break;
      case stateBackgroundSelect:
        switch (key) {
          case keySoftRight:
            changeState(stateMapMenu);
            break;
          case keySoftLeft:
          case keyFire:
          case key5:
            // paused marks the level as the editor; the chosen background index becomes the world
            // number.
            GameEngine.paused = true;
            GameEngine.confirming = false;
            GameMap.worldNo = stepIndex;
            changeState(stateLevelLoading);
            break;
          case keyRight:
          case key6:
            if (stepIndex < GameMap.worldBgImages.length - 1) {
              stepIndex++;
            }
            break;
          case keyLeft:
          case key4:
            if (stepIndex > 0) {
              stepIndex--;
            }
            break;
          default:
            break;
        }
        break;
      case stateMapSelect:
        switch (key) {
          case keySoftRight:
            changeState(stateMapMenu);
            break;
          case keySoftLeft: {
            int k = 0;
            // k records whether any map is flagged, and dateSlot ends on the highest flagged slot.
            for (int i = 0; i < 3; i++) {
              if (gameData.selectedMaps[i] != 0) {
                k = 1;
                GameEngine.dateSlot = i;
              }
            }
            switch (GameEngine.slotAction) {
              case GameEngine.ACTION_EDIT_MAP:
                if (k != 0) {
                  GameEngine.paused = true;
                  GameEngine.confirming = false;
                  changeState(stateLevelLoading);
                } else {
                  changeState(stateMessage);
                  messageText = "请选择一张地图";
                }
                break;
              case GameEngine.ACTION_DELETE_MAP:
                if (gameData.selectedMaps[stepIndex] != 0) {
                  changeState(stateMapDelete);
                } else {
                  changeState(stateMessage);
                  messageText = "请选择一张地图";
                }
                break;
              case GameEngine.ACTION_PLAY_MAPS:
                if (k != 0) {
                  gameData.level.setLevel(GameEngine.bestStage);
                  // Picks a random paddle from 0 to 8 for playing the flagged maps.
                  k = Math.abs(GameEngine.random.nextInt() / 1000 % 1000) % 9;
                  GameEngine.player.setVariant(k);
                  startNewGame();
                  changeState(stateLevelLoading);
                } else {
                  changeState(stateMessage);
                  messageText = "请选择一些地图";
                }
                break;
              default:
                break;
            }
            break;
          }
          case keyFire:
          case key5:
            switch (GameEngine.slotAction) {
              // Playing maps allows several flags at once. The other actions keep one at most, so
              // for example flags {1,0,0} with the cursor on 2 become {0,0,1}.
              case GameEngine.ACTION_PLAY_MAPS:
                gameData.selectedMaps[stepIndex]++;
                gameData.selectedMaps[stepIndex] %= 2;
                break;
              default:
                for (int i = 0; i < 3; i++) {
                  if (i == stepIndex) {
                    gameData.selectedMaps[i]++;
                    gameData.selectedMaps[i] %= 2;
                  } else {
                    gameData.selectedMaps[i] = 0;
                  }
                }
                break;
            }
            break;
          case keyDown:
          case key8:
            // Down and up move to the next filled slot in that direction, and stay put when there
            // is none.
            for (int i = stepIndex + 1; i < 3; i++) {
              if (GameEngine.dates[i][3] == 1) {
                stepIndex = i;
                break;
              }
            }
            break;
          case keyUp:
          case key2:
            if (stepIndex > 0) {
              for (int i = stepIndex - 1; i >= 0; i--) {
                if (GameEngine.dates[i][3] == 1) {
                  stepIndex = i;
                  break;
                }
              }
            }
            break;
          default:
            break;
        }
        break;
      case stateMapDelete:
        switch (key) {
          case keySoftLeft:
            // dateSlot was set by map select's soft-left to the only flagged slot. After clearing
            // it and saving, the case falls through to return to the map menu.
            GameEngine.filledSlots--;
            GameEngine.dates[GameEngine.dateSlot][3] = 0;
            gameData.saveRecord(1, false);
          case keySoftRight:
            changeState(stateMapMenu);
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
  }
  protected void keyReleased(int key) {
    switch (currentState) {
      case statePlaying:
        gameData.releaseKey(key);
        break;
      default:
        break;
    }
  }
  public void showNotify() {
    GameMap.offsetX = 0;
    GameMap.offsetY = 0;
    soundCommand(2, -1, -1);
  }
  /**
   * Restores the state saved by hideNotify directly. Normal play and the pause screen go to the
   * game menu instead, and the editor (playing while paused) resumes as it was.
   */
  private void restorePrevious() {
    if (currentState == 99) {
      return;
    }
    currentState = savedState;
    switch (savedState) {
      case statePlaying:
        if (GameEngine.paused) {
          break;
        }
      case statePaused:
        changeState(stateGameMenu);
        break;
      default:
        break;
    }
    hidden = false;
  }
  public void hideNotify() {
    if (currentState == 99) {
      return;
    }
    soundCommand(2, -1, -1);
    // Only the first hide records the state, so a second hide before a key press cannot save
    // stateSuspended over it.
    if (!hidden) {
      savedState = currentState;
    }
    hidden = true;
    currentState = stateSuspended;
  }
  /**
   * Command 0 creates the sound object, 1 plays track param unless paused, 2 stops, 3 returns the
   * volume and 4 sets it. All commands except 3 return -1, and the third argument is ignored.
   */
  public static int soundCommand(int command, int param, int unused) {
    int result = -1;
    switch (command) {
      case 0:
        new Sound();
        break;
      case 1:
        if (GameEngine.paused) {
          break;
        }
        Sound.play(param);
        break;
      case 2:
        Sound.stop();
        break;
      case 3:
        result = Sound.volume;
        break;
      case 4:
        Sound.volume = param;
        break;
      default:
        break;
    }
    return result;
  }
  public void drawHelp() {
    String[] texts =
      new String[] {
      "*?【描述】",
      "该游戏是一款休闲性的敲砖块游戏。在游戏开始时，可以有4个模式供玩家来进行选择，分别是试玩模式，剧情模式，挑战模式以及娱乐模式。",
      "*?【试玩模式】",
      "进入该模式，只有一关，免费试玩，可以一直不停的玩该关卡。",
      "*?【剧情模式】",
      "在该模式下，玩家可以选择9种挡板体现四种场景几十关卡，玩家利用弹球将关卡中的所有砖块消除干净即可过关。每次玩家拥有4条生命，如果挡板没有碰撞到弹球，让球掉落到屏幕下方，则扣除一条生命，同时每个关卡都有时间限制，时间倒计为零或者生命值耗尽则游戏结束。每种场景都会有不同的怪物骚扰玩家，并且在最后关卡还会有关卡BOSS迎战玩家。",
      "*?【挑战模式】",
      "剧情模式下每个场景的BOSS可以在挑战模式直接进行挑战，BOSS的难度将会大幅度提升，并且记录玩家的挑战时间。",
      "*?【自主模式】",
      "玩家可以在该模式下自己亲历打造弹球的地图，游戏中的所有场景以及机关都可以自行设置。打造完毕之后，不仅可以试玩，还可以将其保存下来。一共有"
        + (new String[] { "一", "二", "三", "四", "五", "六" })[2]
      + "个存档供玩家选择。" };
    byte helpCharsPerLine = DrawQueue.metrics[6];
    String[] lines = new String[100];
    String[] parts = null;
    int i = 0;
    int count = 0;
    int k = 0;
    // even entries are headers, odd entries get wrapped
    for (k = 0; k < texts.length; k++) {
      if (k % 2 == 0) {
        parts = new String[] { texts[k] };
      } else {
        parts = wrapText(texts[k], null, linesPerPage, helpCharsPerLine);
      }
      for (i = 0; i < parts.length;) {
        if (parts[i] == null) {
          break;
        }
        rebalanceLines(parts, i + 1, "BOSS");
        lines[count++] = parts[i++];
      }
    }
    lines[count++] = "*?【操作】";
    // Every helpPages row except the last goes under the operation heading.
    for (k = 0; k < helpPages.length - 1; k++) {
      for (i = 0; i < helpPages[k].length; i++) {
        parts = new String[] { helpPages[k][i] };
        for (int n = 0; n < parts.length && parts[n] != null; n++) {
          lines[count++] = parts[n];
        }
      }
    }
    lines[count++] = "*?【联系方式】";
    k = helpPages.length - 1;
    for (i = 0; i < helpPages[k].length; i++) {
      lines[count++] = helpPages[k][i];
    }
    pageCount =
      drawPagedListEx(
        lines,
        count,
        lineGap,
        screenWidth / 2,
        DrawQueue.metrics[5],
        linesPerPage,
        16777133,
        screenHeight - 5,
        120,
        stepIndex,
        true);
  }
  private void drawHighScores() {
    int x = screenWidth / 2;
    int y = 25;
    DrawQueue.addText((byte) 4, "【时间排行榜】", x, y, 17, 16776960, 0);
    y += 35;
    for (int k = 0; k < bestTimes.length; k++) {
      int time = bestTimes[k];
      int color = 16711680;
      // The row equal to the current frameCount, the run just inserted, is drawn yellow
      // (0xFFFF00); the others are red.
      if (time == GameEngine.frameCount) {
        color = 16776960;
      }
      DrawQueue.addText((byte) 4, "【" + (k + 1) + "】", 60, y, 17, color, 0);
      GameMap.drawClock(x + 20, y, time);
      y += 25;
    }
  }
  private void drawPurchaseInfo() {
    String[] texts =
      new String[] {
      "*?【剧情模式】",
      "永久开启剧情模式，可以终身挑战四大场景几十关卡，只需支付信息费4元，发送2条短信，2元/条(不含通信费)",
      "*?【挑战模式】",
      "加入更加激烈的挑战BOSS的行列，向着排行榜首位进发，只需支付信息费2元，发送1条短信，2元/条(不含通信费)",
      "*?【自主模式】",
      "还在烦恼关卡太过简单吗？自己做主自己拼自创地图，只需支付信息费4元，发送2条短信，2元/条(不含通信费)",
      "*?【提示】",
      "试玩结束，请购买正式版本",
      "*?【提示】",
      "不小心挂掉，不要紧。只需支付信息费1元，发送1条短信，1元/条(不含通信费).便可立即拥有三条生命，继续当前的挑战！" };
    String[] lines = new String[100];
    String[] wrapped = null;
    int section = 0;
    int count = 0;
    // Game modes 21-23 choose sections 0-2; mode 1 and mode 2 override this with sections 3 and 4,
    // which hold the trial-end and game-over texts.
    section = GameEngine.gameMode - 21;
    switch (mode) {
      case 1:
        section = 3;
        break;
      case 2:
        section = 4;
        break;
      default:
        break;
    }
    lines[count++] = texts[section * 2 + 0];
    wrapped = wrapText(texts[section * 2 + 1], null, linesPerPage, charsPerLine);
    for (int k = 0; k < wrapped.length;) {
      if (wrapped[k] == null) {
        break;
      }
      rebalanceLines(wrapped, k + 1, "BOSS");
      lines[count++] = wrapped[k++];
    }
    pageCount =
      drawPagedListEx(
        lines,
        count,
        lineGap,
        screenWidth / 2,
        DrawQueue.metrics[5],
        linesPerPage,
        16309256,
        screenHeight - 5,
        120,
        stepIndex,
        false);
  }
  // Keeps a word that was split across two wrapped lines on the first line.
  private void rebalanceLines(String[] lines, int next, String word) {
    if (next >= 0 && next != lines.length && lines[next] != null) {
      String prev = lines[next - 1];
      if (prev.length() <= 5) {
        return;
      }
      String joined = prev + lines[next];
      int pos = word.indexOf(prev.charAt(prev.length() - 1));
      if (pos != -1 && pos != prev.length()) {
        boolean split = false;
        if (pos != 0 && prev.charAt(prev.length() - 2) == word.charAt(pos - 1)) {
          split = true;
        } else if (pos == 0 && joined.charAt(prev.length()) == word.charAt(pos + 1)) {
          split = true;
        }
        if (!split) {
          return;
        }
        int moved = word.length() - pos - 1;
        lines[next - 1] =
          lines[next - 1] + lines[next].substring(0, moved);
        lines[next] =
          lines[next].substring(moved, lines[next].length());
      }
    }
  }
  // Splits text into lines of at most max chars; a single char followed only by spaces is pulled up.
  private String[] wrapText(
    String text,
    String[] unusedLines,
    int unusedSpacing,
    int max) {
    String[] result = new String[50];
    int count = 0;
    int end = 0;
    int start = 0;
    char[] rest = null;
    boolean lone;
    while (true) {
      end = Math.min(start + max, text.length());
      result[count++] = text.substring(start, end);
      if (start + max * 2 < text.length()) {
        rest = text.substring(end, start + max * 2).toCharArray();
        if (rest[0] != ' ') {
          lone = true;
          for (int i = 1; i < rest.length; i++) {
            if (rest[i] != ' ') {
              lone = false;
              break;
            }
          }
          if (lone) {
            result[count - 1] = new StringBuffer().append(result[count - 1]).append(rest[0]).toString();
            start++;
          }
        }
      }
      if (end >= text.length()) {
        break;
      }
      start += max;
    }
    if (result[count - 1].length() <= 1) {
      result[(count - 2)] = new StringBuffer().append(result[(count - 2)]).append(result[(count - 1)]).toString();
      result[(count - 1)] = null;
    }
    return result;
  }
  // Draws one page of lines; when scrollByLine is set the list scrolls line by line.
  public static int drawPagedListEx(
    String[] lines,
    int count,
    int lineGap,
    int x,
    int y,
    int perPage,
    int color,
    int arrowY,
    int layer,
    int page,
    boolean scrollByLine) {
    int pages = (count - 1) / perPage + 1;
    if (scrollByLine) {
      pages = count - perPage + 1;
    }
    if ((page >= pages) || (page < 0)) {
      page = (page + pages) % pages;
    }
    int first = page * perPage;
    int anchor = 17;
    if (scrollByLine) {
      first = page;
      x = 30;
      anchor = 20;
    }
    for (int m = 0; (m < perPage) && (first + m < count); m++) {
      String str = lines[(first + m)];
      int textColor = color;
      if (str.startsWith("*?")) {
        str = str.substring(2, str.length());
        textColor = 16776960;
      }
      DrawQueue.addText((byte) 4, str, x, y + m * lineGap, anchor, textColor, layer);
    }
    int centerX = screenWidth / 2;
    if (currentState == stateItemHelp) {
      int hintY = screenHeight - 10;
      // On item help, items past 0 with a single page show no arrows. Item 0 always shows ">>"
      // because right moves on to item 1.
      if ((pages == 1) && (itemPage != 0)) {
        return pages;
      }
      if ((page != pages - 1) || (itemPage == 0)) {
        DrawQueue.addText((byte) 4, ">>", centerX + 1, hintY, 36, color, layer);
      }
      if (page != 0) {
        DrawQueue.addText((byte) 4, "<<", centerX - 1, hintY, 40, color, layer);
      }
    } else {
      // Outside item help the arrows are 8x6 pieces of image 66; the right one is hidden on the
      // last page and the left one on the first.
      short[][] rects = { { 80, 182, 8, 6 }, { 80, 176, 8, 6 } };
      if (page != pages - 1) {
        DrawQueue.addRegionSprite(66, centerX + 1, arrowY, rects[0], 36, (byte) 0, layer);
      }
      if (page != 0) {
        DrawQueue.addRegionSprite(66, centerX - 1, arrowY, rects[1], 40, (byte) 0, layer);
      }
    }
    return pages;
  }
}
