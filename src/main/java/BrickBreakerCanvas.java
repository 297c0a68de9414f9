import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class BrickBreakerCanvas extends Canvas {
  public static final int screenWidth = 240;
  public static final int screenHeight = 320;
  public static final String anyKeyHint = "按任意键继续";
  protected static final Font smallFont = Font.getFont(0, 0, 8);
  protected static final Font mediumFont = Font.getFont(0, 0, 0);
  protected static final Font largeFont = Font.getFont(0, 0, 16);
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
  protected static final byte stateBoot3 = -3;
  protected static final byte stateBoot2 = -2;
  protected static final byte stateBoot1 = -1;
  protected static final byte stateBoot0 = 0;
  protected static final byte stateMainMenu = 2;
  protected static final byte stateModeSelect = 3;
  protected static final byte stateSettings = 4;
  protected static final byte stateHelpPage = 5;
  protected static final byte stateAbout = 6;
  protected static final byte statePlaying = 7;
  protected static final byte stateRecords = 8;
  protected static final byte statePausedMenu = 9;
  protected static final byte stateUnused10 = 10;
  protected static final byte stateNextLevel = 11;
  protected static final byte stateWin = 12;
  protected static final byte stateUnused13 = 13;
  protected static final byte stateHighScoreList = 14;
  protected static final byte statePause = 15;
  protected static final byte stateLevelSelect = 16;
  protected static final byte stateLoading = 17;
  protected static final byte stateStoryMenu = 20;
  protected static final byte stateStoryLevels = 25;
  protected static final byte stateStoryChoice = 26;
  protected static final byte stateSaveMenu = 27;
  protected static final byte stateSlotMenu = 31;
  protected static final byte stateSlotSelect = 32;
  protected static final byte stateSlotDelete = 33;
  protected static final byte stateSaving = 34;
  protected static final byte stateMessage = 35;
  public static int currentState;
  public static int previousState;
  public static int olderState;
  static int stepIndex = 0;
  public static GameEngine gameData;
  static int menuLabelStart;
  static int lineHeight;
  static Font currentFont;
  private static int unlockTier;
  private final int colorDark;
  private final int colorGray;
  private final int colorLight;
  private byte cursorCode;
  public static final int rowHeight = 32;
  public static final int buttonHeight = 52;
  public static final int anchorCenter = 17;
  public static final byte iconKindA = 7;
  public static final byte iconKindB = 2;
  public static final int panelWidth = 310;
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
  public static int layoutIndex;
  public static final byte itemNone = -1;
  public static final byte itemDefault = 0;
  public static final byte itemPrev = 1;
  public static final byte itemNext = 2;
  public static final byte itemSelect = 3;
  public static final byte itemSlot = 4;
  public static final byte itemLeft = 5;
  public static final byte itemRight = 6;
  public static final byte itemExtra = 7;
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
  private final String[] helpTexts;
  private static int helpPage;
  private final byte gapLeft;
  private final byte labelNext;
  private final byte lineSpacing;
  private final byte charsPerLine;
  private static int pageCount;
  private byte[] activeMenu;
  private static final byte speedA = 22;
  private static final byte speedB = 22;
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
  private static final byte[] shapesA =
    new byte[] { 0, 1, 2, 3, 4, 5, 8 };
  private static final byte[] shapesB =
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
  public static int[] highScores = new int[5];
  protected static final byte stateStoryIntro = 102;
  protected static final byte stateHighScoreView = 103;
  public static boolean storyUnlocked;
  private static final int lastScore = 16776960;
  private static final String spacer = "     ";
  private static final boolean debugMode = true;
  private static final String[][] keyHints =
    new String[][] {
    { "手机左软键", "     中途菜单/确认", "手机右软键", "     返回/暂停" },
    { "手机左软键", "     确认", "手机右软键", "     取消/返回", "手机左软键", "     中途菜单", "手机右软键", "     暂停" }
  };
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
  private static int mode;
  private static int noSelection = -1;
  private static int shapeCursor;
  private static int nextStep = 0;
  private static byte[][] shapeTable =
    new byte[][] {
    { 12, 0, 0, 0, 0 },
    { 14, 12, 0, 0, 0 },
    { 9, 14, 12, 0, 0 },
    { 0, 9, 14, 12, 0 },
    { 0, 0, 9, 14, 12 },
    { 0, 0, 0, 9, 14 },
    { 0, 0, 0, 0, 9 }
  };
  private static int paddleSpeed = 170;
  public BrickBreakerCanvas() {
    this.colorDark = 3285538;
    this.colorGray = 11184810;
    this.colorLight = 16309256;
    this.cursorCode = 0;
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
    this.buttonKinds = new byte[] { 0, 1, 2, 0, 1, 0, -1, 0, 1 };
    this.menuTitles =
      new String[] { "制作新地图", "修改地图", "删除地图", "选择背景图", "选择地图" };
    this.highlightColor = 65280;
    this.cursorOffset = (byte) (32 + 8);
    this.helpTexts =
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
    this.labelNext = DrawQueue.metrics[2];
    this.lineSpacing = DrawQueue.metrics[3];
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
    this.slotWidth = (byte) 78;
    this.slotGap = (byte) 24;
    this.slotHeight = (byte) 28;
    this.slotRows = (byte) 4;
    this.pageTop = (byte) 104;
    this.pageLeft = (byte) 56;
    this.pageSpacing = (byte) 34;
    this.pageInset = (byte) 36;
    this.pauseRequested = false;
    this.hidden = false;
    setFullScreenMode(true);
    currentFont = smallFont;
    menuLabelStart = DrawQueue.metrics[0];
    lineHeight = DrawQueue.metrics[1];
    changeState(-2);
  }
  private final String[] aboutLines;
  public static void changeState(int newState) {
    dispatchCommand(2, -1, -1);
    stepIndex = 0;
    olderState = previousState;
    previousState = currentState;
    currentState = newState;
    helpPage = 0;
    shapeCursor = noSelection;
    switch (currentState) {
      case 4:
        stepIndex = dispatchCommand(3, -1, -1);
      case 102:
      case 103:
        layoutIndex = 1;
        break;
      case 5:
        layoutIndex = 5;
        break;
      case 6:
      case 16:
      case 35:
        layoutIndex = 2;
        break;
      case 7:
        if (GameEngine.paused) {
          layoutIndex = 3;
        } else {
          layoutIndex = 6;
        }
        dispatchCommand(1, GameMap.worldNo, -1);
        break;
      case 14:
      case 20:
      case 25:
      case 26:
      case 27:
      case 31:
      case 32:
        layoutIndex = 0;
        break;
      case 33:
        layoutIndex = 7;
        break;
      default:
        layoutIndex = -1;
        break;
    }
    switch (currentState) {
      case 2:
        GameEngine.paused = false;
        GameEngine.bonusActive = false;
        GameEngine.showMessage = false;
        GameEngine.loadingSave = false;
        GameEngine.gameMode = -1;
        GameEngine.slotAction = -1;
        if (!GameEngine.firstRun) {
          stepIndex = 1;
        }
        GameEngine.player.slotCount[9] = 0;
        GameEngine.player.slotActive[9] = false;
        // falls through to release the cached images
      case 11:
        DrawQueue.releaseAllImages();
        break;
      case 20:
        GameEngine.bossMode = false;
        GameEngine.paused = false;
        storyUnlocked = false;
        break;
      case 26:
        switch (GameEngine.gameMode) {
          case 21:
            if (!storyUnlocked) {
              stepIndex = GameEngine.savedBest;
            }
            break;
          case 22:
            unlockTier = -1;
            if (GameEngine.bestScore >= 49) {
              unlockTier = 1;
            } else if (GameEngine.bestScore >= 23) {
              unlockTier = 0;
            }
            break;
          default:
            break;
        }
        break;
      case 27:
        GameEngine.paused = false;
        GameEngine.screen = null;
        gameData.counters = new int[3];
        break;
      case 32:
        for (int m = 0; m < 3; m++) {
          if (GameEngine.dates[m][3] == 1) {
            stepIndex = m;
            break;
          }
        }
        break;
      case 103: {
        int i = 0;
        while (true) {
          if (i >= highScores.length) {
            break;
          }
          if (
            GameEngine.frameCount <= highScores[i]) {
            System.arraycopy(highScores, i, highScores, i + 1, highScores.length - 1 - i);
            highScores[i] = GameEngine.frameCount;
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
  public static void clearScreen(int color) {
    DrawQueue.addFilledShape(
      (byte) 1,
      GameMap.offsetX - 250,
      GameMap.offsetY - 250,
      240 + 500,
      320 + 500,
      true,
      20,
      color,
      0);
  }
  private void updateSplash() {
    if (stepIndex == 0) {
      cursorCode = selectCursor(currentState);
    }
    int limit = currentState == -2 ? 8 : 16;
    if (stepIndex >= limit) {
      switch (currentState) {
        case -3:
          changeState(-2);
          break;
        case -2:
          changeState(-1);
          break;
        case -1:
          changeState(0);
          break;
        case 0:
          changeState(17);
          break;
        default:
          break;
      }
    } else {
      stepIndex++;
      clearScreen(16777215);
      switch (currentState) {
        case 0:
          DrawQueue.addSprite(cursorCode, 0, 0, 20, (byte) 0, 120);
          break;
        default:
          DrawQueue.addSprite(cursorCode, 240 / 2, 320 / 2, 3, (byte) 0, 120);
          break;
      }
    }
  }
  private byte selectCursor(int state) {
    int code = -1;
    byte cursor = cursorCode;
    switch (state) {
      case -3:
        cursor = (byte) -1;
        code = 92;
        break;
      case -2:
        code = 89;
        break;
      case -1:
        code = 90;
        break;
      case 0:
        code = 91;
        break;
      default:
        break;
    }
    if (cursor != (byte) -1) {
      DrawQueue.releaseImage(cursor);
    }
    if (code != -1) {
      DrawQueue.getCachedImage(code);
    }
    return (byte) code;
  }
  public static void flushDrawQueue(Graphics g) {
    sortDrawQueue();
    for (int i = 0; i < DrawQueue.drawCount; i++) {
      DrawQueue.drawQueued(g, DrawQueue.drawOrder[i]);
    }
    DrawQueue.drawCount = 0;
  }
  // Insertion sort of the queued draw order by layer.
  private static void sortDrawQueue() {
    int j = 0;
    for (int i = 1; i < DrawQueue.drawCount; i++) {
      if (
        DrawQueue.layers[DrawQueue.drawOrder[i]]
          < DrawQueue.layers[DrawQueue.drawOrder[i - 1]]
      ) {
        j = DrawQueue.drawOrder[i];
        int k = i - 1;
        do {
          DrawQueue.drawOrder[k + 1] = DrawQueue.drawOrder[k];
        } while (--k >= 0 && DrawQueue.layers[j] < DrawQueue.layers[DrawQueue.drawOrder[k]]);
        DrawQueue.drawOrder[k + 1] = j;
      }
    }
  }
  private void drawItemPanel() {
    if (
      currentState != 15
        && currentState != 9
        && currentState != 2
        && (currentState != 7 || GameEngine.paused)
        && layoutIndex != -1) {
      for (int i = 0; i < itemLayouts[layoutIndex].length; i++) {
        if (itemLayouts[layoutIndex][i] != -1) {
          byte kind = itemLayouts[layoutIndex][i];
          switch (kind) {
            case 0:
            case 1:
              DrawQueue.addSpriteRegion(
                40,
                itemXs[i],
                320 - 10,
                0,
                17 * buttonKinds[kind],
                32,
                16,
                3,
                (byte) 0,
                120);
              break;
            case 2:
            case 6:
              DrawQueue.addText(
                (byte) 4,
                this.buttonLabels[kind],
                itemXs[i],
                320 - 10,
                32 + 1,
                255 * 65536,
                120);
              break;
            case 3:
            case 4:
              DrawQueue.addSpriteRegion(
                41,
                itemXs[i],
                320 - 10,
                0,
                17 * buttonKinds[kind],
                32,
                16,
                3,
                (byte) 0,
                120);
              break;
            case 5:
              DrawQueue.addSprite(43, itemXs[i] - 16, 320 - 10, 6, (byte) 0, 120);
              break;
            case 7:
            case 8:
              DrawQueue.addSpriteRegion(
                42,
                itemXs[i],
                320 - 10,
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
  public void paint(Graphics g) {
    switch (currentState) {
      case 7:
        if (!GameEngine.paused) {
          if (!GameEngine.bonusActive && !GameEngine.showMessage) {
            if (
              GameEngine.gameMode != 22
                && !GameEngine.stageDone
                && !GameEngine.levelEnded
                && GameEngine.frameCount / 10 >= GameMap.timeBonus) {
              PlayerUnit.lives--;
              GameEngine.stageDone = true;
              GameEngine.levelEnded = true;
              GameEngine.endStats = new int[11];
              gameData.ball.active = false;
            }
            if (PlayerUnit.lives < 0) {
              GameEngine.stageDone = false;
              GameEngine.levelEnded = false;
              GameEngine.bonusActive = false;
              GameEngine.showMessage = true;
              GameEngine.bonusTimer = 0;
            }
          }
          if (GameEngine.levelEnded) {
            if (GameEngine.endStats[0] >= 28) {
              if (GameEngine.stageDone) {
                switch (GameEngine.gameMode) {
                  case 23:
                    for (int i = 2; i >= 0; i--) {
                      if (gameData.counters[i] == -1) {
                        gameData.counters[i] = 1;
                        break;
                      }
                    }
                    break;
                  default:
                    break;
                }
                GameEngine.player.slotCount[9] = 0;
                GameEngine.player.slotActive[9] = false;
                changeState(11);
              } else {
                GameEngine.bonusActive = false;
                GameEngine.levelEnded = false;
                advanceStage();
              }
            }
          } else if (GameEngine.showMessage) {
            if (GameEngine.bonusTimer >= 25) {
              GameEngine.player.slotCount[9] = 0;
              GameEngine.player.slotActive[9] = false;
              startNewGame();
              if (storyUnlocked) {
                changeState(20);
              } else {
                if (GameEngine.gameMode == 23) {
                  changeState(27);
                } else {
                  mode = 2;
                  Settings.setChoice(2);
                }
              }
            }
          }
        }
        break;
      case 11:
        stepIndex++;
        if (stepIndex > 40) {
          GameEngine.loadingSave = false;
          changeState(7);
        }
        break;
      case 17:
        if (stepIndex >= 20) {
          changeState(2);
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
      case -3:
      case -2:
      case -1:
      case 0:
        updateSplash();
        break;
      case 2:
      case 3:
        clearScreen(0);
        drawStartMenu();
        break;
      case 4:
        clearScreen(3285538);
        drawSettings();
        break;
      case 5:
        clearScreen(3285538);
        drawHelp();
        break;
      case 6:
        clearScreen(3285538);
        drawAbout();
        break;
      case 7:
        clearScreen(0);
        gameData.tick();
        gameData.render();
        if (pauseRequested) {
          currentState = 9;
          dispatchCommand(2, -1, -1);
        }
        break;
      case 9:
        DrawQueue.addSpriteRegion(
          40,
          120,
          320 / 2,
          0,
          17 * buttonKinds[2],
          32,
          16,
          3,
          (byte) 0,
          120);
        pauseRequested = false;
        break;
      case 11:
        clearScreen(0);
        drawProgressBar();
        break;
      case 12:
        clearScreen(3285538);
        showWinScreen();
        break;
      case 14:
        clearScreen(3285538);
        drawQuitConfirm();
        break;
      case 15:
        clearScreen(0);
        DrawQueue.addText((byte) 4, "暂   停", 240 / 2, 320 / 2 - 10, 17, 16777215, 120);
        DrawQueue.addText(
          (byte) 4,
          anyKeyHint,
          240 / 2,
          320 / 2 - 10 + 30,
          17,
          16777215,
          120);
        break;
      case 16:
        clearScreen(3285538);
        drawItemDescription();
        break;
      case 17:
        clearScreen(0);
        drawLoading();
        break;
      case 20:
      case 25:
      case 26:
      case 27:
        clearScreen(6684829);
        drawStageMenu();
        break;
      case 31:
      case 32:
      case 33:
      case 35:
        clearScreen(0);
        drawSlotMenu();
        break;
      case 34:
        clearScreen(0);
        drawSavingProgress();
        break;
      case 102:
        clearScreen(3285538);
        drawStoryMenu();
        break;
      case 103:
        clearScreen(3285538);
        drawHighScores();
        break;
      default:
        break;
    }
    drawItemPanel();
    flushDrawQueue(g);
    g.setClip(0, 0, 400, 400);
    g.setColor(16777215);
    g.fillRect(240, 0, 400, 400);
    g.fillRect(0, 320, 400, 400);
  }
  private void advanceStage() {
    if (storyUnlocked) {
      mode = 1;
      changeState(102);
    } else {
      switch (GameEngine.gameMode) {
        case 22:
          int m = 0;
          if (GameMap.worldNo == m++ * 2 + 1) {
            GameMap.worldNo = m * 2 + 1;
            GameMap.levelNo = 11 + m * 2;
            changeState(11);
          } else {
            changeState(103);
          }
          break;
        case 23:
          int j = 1;
          for (int i = 0; i < 3; i++) {
            if (gameData.counters[i] == 1) {
              j = 0;
              break;
            }
          }
          if (j != 0) {
            changeState(27);
          } else {
            changeState(11);
          }
          break;
        default:
          if (GameEngine.player.slotActive[9]) {
            GameEngine.player.slotCount[9] = 0;
            GameEngine.player.slotActive[9] = false;
          }
          if (!GameEngine.bossMode) {
            switch (GameEngine.gameMode) {
              case 21:
                int k = 11;
                if (GameMap.worldNo == 3) {
                  k += 2;
                }
                if (GameMap.levelNo >= k) {
                  if (GameMap.worldNo == 1 || GameMap.worldNo == 3) {
                    GameEngine.bossMode = true;
                  } else {
                    GameEngine.gameOver = false;
                    GameMap.levelNo = 0;
                    GameMap.worldNo++;
                  }
                } else {
                  GameMap.levelNo++;
                }
                break;
              case 23:
                GameEngine.gameMode = 21;
                break;
              default:
                break;
            }
          } else if (GameEngine.bossMode) {
            GameEngine.bossMode = false;
            GameEngine.gameOver = false;
            GameMap.levelNo = 0;
            GameMap.worldNo++;
          }
          if (!GameEngine.bossMode) {
            int n = GameMap.worldNo * 12 + GameMap.levelNo;
            if (n > GameEngine.bestScore) {
              GameEngine.bestScore = n;
            }
            GameEngine.savedBest = n;
            gameData.saveRecord(1, false);
          }
          if (GameMap.worldNo >= 4) {
            gameData.saveRecord(2, true);
            changeState(12);
          } else {
            changeState(11);
          }
          break;
      }
    }
  }
  private void showWinScreen() {
    stepIndex++;
    DrawQueue.addText((byte) 4, "恭喜，全部通关", 240 / 2, 320 / 2, 33, 16309256, 100);
    if (stepIndex > 20) {
      changeState(2);
    }
  }
  private void drawSettings() {
    DrawQueue.addText((byte) 4, "游戏设置", 240 / 2, 40, 17, 16309256, 120);
    int i = lineHeight + 10;
    String str = null;
    for (int k = 0; k < 2; k++) {
      str = "声音   " + (k == 0 ? "开" : "关");
      int j = 150 + i * k;
      DrawQueue.addText((byte) 4, str, 240 / 2, j, 17, 16309256, 120);
      if (stepIndex == k) {
        drawCursorMarks(0, 60, -1, -1, j + lineHeight / 2, true, 1);
      }
    }
  }
  private void drawSlotMenu() {
    int j = 0;
    int k = -1;
    switch (currentState) {
      case 31:
        DrawQueue.addText((byte) 4, this.menuTitles[3], 240 / 2, 320 / 2, 17, 16309256, 120);
        j = 320 - GameMap.gaugeH;
        GameMap.drawGauge(0, j, GameMap.moveSprites[stepIndex], 0 + stepIndex);
        if (stepIndex != GameMap.moveSprites.length - 1) {
          DrawQueue.addText((byte) 4, ">>", 240 / 2 + 1, j + 3, 20, 16309256, 120);
        }
        if (stepIndex != 0) {
          DrawQueue.addText((byte) 4, "<<", 240 / 2 - 1, j + 3, 24, 16309256, 120);
        }
        break;
      case 32:
        j = 5 * 2;
        DrawQueue.addText((byte) 4, this.menuTitles[4], 240 / 2, j, 17, this.highlightColor, 120);
        k = lineHeight + 5;
        for (int m = 0; m < 3; m++) {
          String str = "--------";
          int n = j + k + 2 + m * k;
          if (GameEngine.dates[m][3] == 1) {
            str = GameEngine.formatDate(m);
            if (stepIndex == m) {
              GameEngine.title = str;
              drawCursorMarks(0, 105, -1, -1, n + k / 2, true, 1);
            }
          }
          DrawQueue.addText(
            (byte) 4,
            str,
            240 / 2,
            n,
            17,
            stepIndex != m ? 11184810 : 16309256,
            120);
          int i1 = 2 * 4;
          DrawQueue.addRoundShape(
            (byte) 2,
            20,
            n + k / 2 - i1 / 2,
            i1,
            i1,
            0,
            360,
            false,
            20,
            11184810,
            120);
          byte b = (byte) (i1 - 2);
          if (gameData.counters[m] == 1) {
            DrawQueue.addRoundShape(
              (byte) 2,
              21,
              n + k / 2 - b / 2,
              b,
              b,
              0,
              360,
              true,
              20,
              11141120,
              120);
          }
        }
        break;
      case 33:
        DrawQueue.addText(
          (byte) 4,
          "是否删除地图:" + GameEngine.title,
          240 / 2,
          320 / 2,
          17,
          16309256,
          120);
        break;
      case 35:
        DrawQueue.addText(
          (byte) 4,
          messageText,
          240 / 2,
          320 / 2,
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
    int i = stepIndex / 2 % 3;
    DrawQueue.addText(
      (byte) 4,
      "保存中" + "...".substring(i) + "   ".substring(2 - i),
      240 / 2,
      320 / 2,
      33,
      16777215,
      120);
    switch (stepIndex) {
      case 5:
        if (GameEngine.slotAction == 31) {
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
      changeState(27);
    }
  }
  private void drawProgressBar() {
    byte b = 1;
    DrawQueue.addFilledShape((byte) b, 94, 156, 50 + 1, 6 + 1, false, 20, 65280, 120);
    DrawQueue.addFilledShape(
      (byte) b,
      94 + 1,
      156 + 1,
      50 * stepIndex * 1000 / 40 / 1000,
      6,
      true,
      20,
      16711680,
      120);
    if (GameEngine.loadingSave) {
      switch (stepIndex) {
        case 3:
          gameData.loadRecord(2, null);
          break;
        default:
          break;
      }
      gameData.playSound(stepIndex);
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
          GameMap.bgType = GameMap.moveSprites[GameMap.worldNo];
          GameMap.mapFlags = 0 + GameMap.worldNo;
          break;
        case 3:
          gameData.resetLevel();
          break;
        default:
          break;
      }
      gameData.playSound(stepIndex);
    }
  }
  private void drawLoading() {
    stepIndex++;
    int j = 320 / 2 + 8;
    DrawQueue.addText((byte) 4, "加载中", 240 / 2, j - 6, 33, 16777215, 120);
    byte b = 1;
    DrawQueue.addFilledShape(
      (byte) b,
      0,
      j,
      240 * stepIndex * 1000 / 20 / 1000,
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
        dispatchCommand(0, -1, -1);
        break;
      default:
        break;
    }
  }
  private void drawQuitConfirm() {
    int i = 320 / 2;
    DrawQueue.addText((byte) 4, "退出游戏吗?", 240 / 2, i, 33, 16309256, 120);
  }
  private void drawItemDescription() {
    int j = 360 / 3;
    if (helpPage >= 1) {
      j = DrawQueue.metrics[5];
      gameData.drawSprite(helpPage - 1, 240 / 2, j, 0);
      j += 30;
    }
    String str = this.helpTexts[helpPage];
    String[] lines = new String[str.length() / charsPerLine + lineSpacing];
    int i = 0;
    int k = 0;
    int m = 0;
    do {
      m = Math.min(k + charsPerLine, str.length());
      String line = str.substring(k, m);
      lines[i++] = line;
      k += charsPerLine;
    } while (m < str.length());
    pageCount =
      drawPagedListEx(
        lines,
        i,
        labelNext,
        240 / 2,
        j,
        lineSpacing - 2,
        16309256,
        335,
        120,
        stepIndex,
        false);
  }
  public int skipSpaces(String str, int i) {
    char[] chars =
      str.substring(i, i + 50).toCharArray();
    int j = 0;
    for (int k = 0; k < chars.length; k++) {
      if (chars[k] == ' ') {
        j++;
      } else {
        break;
      }
    }
    return i + j;
  }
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
    int pages = count - perPage + 1;
    if (page >= pages || page < 0) {
      page = (page + pages) % pages;
    }
    int first = page;
    for (int n = 0; n < perPage && first + n < count; n++) {
      String str = lines[first + n];
      int textColor = color;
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
  private void drawAbout() {
    int i = lineHeight + 3;
    int j = 320 - stepIndex * 2;
    int k = (aboutLines.length + 1) * i;
    DrawQueue.addText((byte) 4, "游戏关于", 240 / 2, j, 17, 16309256, 120);
    int m = 5 * 2;
    for (int i1 = 0; i1 < aboutLines.length; i1++) {
      DrawQueue.addText((byte) 4, aboutLines[i1], m, j + (i1 + 1) * i, 20, 16309256, 120);
    }
    stepIndex += 1;
    if (j + k < 0) {
      stepIndex = 0;
    }
  }
  private void drawStartMenu() {
    int i = 0;
    int j = 0;
    switch (currentState) {
      case 2:
        activeMenu = shapesA;
        break;
      case 3:
        activeMenu = shapesB;
        break;
      default:
        break;
    }
    DrawQueue.addSprite(91, 0, 0, 20, (byte) 0, 120);
    i = 240 / 2;
    j = 295;
    DrawQueue.addSprite(
      60,
      i,
      j + (shapeCursor == 1 ? -3 : 0),
      3,
      (byte) 0,
      120);
    int[] sizes = new int[] { speedA, speedB };
    int k = 4;
    int m = shapeTable.length - 1;
    if (activeMenu[stepIndex] == 8) {
      sizes = new int[] { speedA - 6, speedB - 6 };
      k = 5;
      m = shapeTable.length;
    }
    for (int n = 0; n < k; n++) {
      byte b2 = 0;
      if (shapeCursor != noSelection) {
        b2 = shapeTable[shapeCursor][n];
      }
      DrawQueue.addSpriteRegion(
        66,
        76 + sizes[0] * n,
        j - b2,
        sizes[0] * n,
        22 * activeMenu[stepIndex],
        sizes[0],
        sizes[1],
        6,
        (byte) 0,
        120);
    }
    if (shapeCursor != noSelection) {
      shapeCursor++;
      if (shapeCursor == 3) {
        stepIndex = nextStep;
      }
      if (shapeCursor == m) {
        shapeCursor = noSelection;
      }
    }
  }
  private void drawStageMenu() {
    byte b1 = -1;
    int k = 117;
    int m = 240 / 2;
    switch (currentState) {
      case 20:
        DrawQueue.addSprite(62, m, 0, 17, (byte) 0, 120);
        break;
      case 25:
      case 26:
        drawGrid(true);
        break;
      case 27:
        drawGrid(false);
        break;
      default:
        break;
    }
    switch (currentState) {
      case 20: {
        int i = 95 + (buttonHeight - 10) * stepIndex;
        DrawQueue.addSpriteRegion(
          61,
          m,
          i,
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
            m + (n == 0 ? -1 : 1) * 54,
            i,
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
      case 25: {
        drawCursorMarks(0, 35, -1, -1, 160, false, 2);
        drawCursorMarks(1, -1, 22, m, -1, false, 2);
        int n = 7 * (stepIndex % 3);
        byte[] frame = SpriteLayout.SPRITE_RECTS[n];
        for (int i1 = 0; i1 < 2; i1++) {
          DrawQueue.addRegionSprite(
            PlayerUnit.SPRITE_IDS[stepIndex / 3],
            m,
            160 + PlayerUnit.SMALL_HEIGHT / 2,
            frame,
            i1 == 0 ? 40 : 36,
            i1 == 0 ? (byte) 0 : (byte) 1,
            120);
        }
        b1 = 0;
        break;
      }
      case 26:
        drawCursorMarks(1, -1, 22, m, -1, false, 2);
        switch (GameEngine.gameMode) {
          case 21:
            drawCursorMarks(0, 35, -1, -1, 160, false, 2);
            GameMap.drawNumber(
              (byte) 0,
              stepIndex + 1,
              m + (stepIndex < 9 ? -5 : 0),
              160,
              6,
              120);
            b1 = 1;
            break;
          case 22:
            b1 = 2;
            break;
          default:
            break;
        }
        break;
      case 27:
        for (int n = 0; n < 4; n++) {
          DrawQueue.addSpriteRegion(
            63,
            m,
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
    if (b1 != -1) {
      DrawQueue.addText(
        (byte) 4,
        this.selectLabels[b1],
        m,
        k,
        33,
        16711680,
        120);
    }
  }
  private void drawGrid(boolean withFrame) {
    int i = 0;
    int j = 0;
    int k = 92;
    for (int m = 0; m < 100; m++) {
      j = 56 * m;
      if (j >= 320) {
        break;
      }
      int n = 0;
      for (n = 0; n < 100; n++) {
        i = k - 56 * n;
        if (i <= 0) {
          break;
        }
        DrawQueue.addSprite(64, i, j, 24, (byte) 0, 120);
      }
      for (n = 0; n < 100; n++) {
        i = k + 56 * n;
        if (i >= 240) {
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
            240 / 2 + (0 == mark ? -1 : 1) * dx,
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
            320 / 2 + (0 == mark ? -1 : 1) * dy,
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
      case 2:
      case 3:
        if (shapeCursor != noSelection) {
          return;
        }
        switch (key) {
          case -6:
          case -5:
          case 53:
            switch (activeMenu[stepIndex]) {
              case 0:
                changeState(20);
                break;
              case 1:
                switch (currentState) {
                  case 2:
                    GameEngine.loadingSave = true;
                    changeState(11);
                    break;
                  case 3:
                    DrawQueue.releaseImage(91);
                    DrawQueue.releaseImage(60);
                    DrawQueue.releaseImage(66);
                    changeState(7);
                    break;
                  default:
                    break;
                }
                break;
              case 2:
                changeState(4);
                break;
              case 3:
                changeState(5);
                break;
              case 4:
                changeState(6);
                break;
              case 5:
                changeState(14);
                break;
              case 6:
                if (!storyUnlocked) {
                  gameData.saveRecord(2, false);
                  gameData.saveRecord(1, false);
                }
                changeState(2);
                break;
              case 7:
                changeState(115);
                break;
              case 8:
                Settings.openHelp();
                break;
              default:
                break;
            }
            break;
          case -4:
          case 54:
            if (stepIndex < activeMenu.length - 1) {
              nextStep = stepIndex + 1;
              if (nextStep == 1 && currentState == 2 && GameEngine.firstRun) {
                nextStep = 2;
              }
              shapeCursor = 0;
            }
            break;
          case -3:
          case 52:
            if (stepIndex >= 1) {
              nextStep = stepIndex - 1;
              if (nextStep == 1 && currentState == 2 && GameEngine.firstRun) {
                nextStep = 0;
              }
              shapeCursor = 0;
            }
            break;
          default:
            break;
        }
        break;
      case 4:
        switch (key) {
          case -6:
          case -5:
          case 53:
            dispatchCommand(4, stepIndex, -1);
            changeState(previousState);
            break;
          case -2:
          case 56:
            stepIndex = 1;
            break;
          case -1:
          case 50:
            stepIndex = 0;
            break;
          default:
            break;
        }
        break;
      case 5:
        switch (key) {
          case -7:
            changeState(previousState);
            break;
          case -6:
            changeState(16);
            break;
          case -2:
          case 56:
            stepIndex++;
            if (stepIndex >= pageCount) {
              stepIndex = pageCount - 1;
            }
            break;
          case -1:
          case 50:
            if (stepIndex > 0) {
              stepIndex--;
            }
            break;
          default:
            break;
        }
        break;
      case 6:
        switch (key) {
          case -11:
          case -7:
            changeState(previousState);
            break;
          default:
            break;
        }
        break;
      case 7:
        gameData.sendKey(key);
        if (GameEngine.paused) {
          switch (key) {
            case -7:
              if (GameEngine.confirming) {
                GameEngine.confirming = false;
                layoutIndex = 3;
              } else {
                changeState(27);
              }
              break;
            case -6:
              if (GameEngine.confirming) {
                changeState(34);
                return;
              }
              boolean bool = true;
              for (int i = 0; i < GameEngine.screen.tiles.length; i++) {
                if (GameEngine.screen.tiles[i] != -1) {
                  bool = false;
                  break;
                }
              }
              if (!bool) {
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
            case -7:
              pauseRequested = true;
              break;
            case -6:
              changeState(3);
              break;
            default:
              break;
          }
        }
        break;
      case 9:
        switch (key) {
          case -7:
            changeState(7);
            break;
          default:
            break;
        }
        break;
      case 14:
        switch (key) {
          case -7:
            changeState(previousState);
            break;
          case -6:
            GameMIDlet.shutdown();
            break;
          default:
            break;
        }
        break;
      case 15:
        restorePrevious();
        break;
      case 16:
        switch (key) {
          case -7:
            changeState(olderState);
            break;
          case -4:
          case 54:
            if (stepIndex == pageCount - 1 && helpPage < 11) {
              helpPage++;
              stepIndex = 0;
              return;
            }
            if (stepIndex < pageCount - 1) {
              stepIndex++;
            }
            break;
          case -3:
          case 52:
            if (stepIndex == 0 && helpPage > 0) {
              helpPage--;
              stepIndex = 0;
            } else if (stepIndex > 0) {
              stepIndex--;
            }
            break;
          default:
            break;
        }
        break;
      case 20:
      case 25:
      case 26:
        handleMenuKey(key);
        break;
      case 35:
        switch (key) {
          case -7:
            changeState(previousState);
            break;
          default:
            break;
        }
        break;
      case 99:
        Settings.handleKey(key);
        break;
      case 102:
        switch (key) {
          case -6:
            switch (mode) {
              case 0:
                switch (GameEngine.gameMode) {
                  case 23:
                    changeState(27);
                    break;
                  default:
                    changeState(25);
                    break;
                }
                break;
              case 1:
                changeState(20);
                break;
              default:
                break;
            }
            break;
          case -2:
          case 56:
            stepIndex++;
            if (stepIndex >= pageCount) {
              stepIndex = pageCount - 1;
            }
            break;
          case -1:
          case 50:
            if (stepIndex > 0) {
              stepIndex--;
            }
            break;
          default:
            break;
        }
        break;
      case 103:
        switch (key) {
          case -6:
            changeState(2);
            break;
          default:
            break;
        }
        break;
      case 115:
        switch (key) {
          case -7:
            changeState(2);
            break;
          case -6:
          case -5:
          case 53:
            Settings.confirmChoice(stepIndex);
            break;
          case -4:
          case 54:
            if (stepIndex < 2) {
              stepIndex++;
            }
            break;
          case -3:
          case 52:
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
  private void startNewGame() {
    GameEngine.firstRun = true;
    PlayerUnit.lives = 3;
    GameMap.score = 0;
    gameData.saveRecord(1, false);
    gameData.saveRecord(2, true);
  }
  private void handleMenuKey(int key) {
    switch (currentState) {
      case 20:
        switch (key) {
          case -7:
            changeState(2);
            break;
          case -6:
          case -5:
          case 53:
            GameEngine.gameMode = (new byte[] { 21, 21, 22, 23 })[stepIndex];
            if (stepIndex == 0) {
              storyUnlocked = true;
              changeState(25);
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
                        changeState(27);
                        break;
                      default:
                        changeState(25);
                        break;
                    }
                    break;
                  case 1:
                    changeState(2);
                    break;
                  default:
                    break;
                }
              }
            }
            break;
          case -2:
          case 56:
            if (stepIndex < 3) {
              stepIndex++;
            }
            break;
          case -1:
          case 50:
            if (stepIndex > 0) {
              stepIndex--;
            }
            break;
          default:
            break;
        }
        break;
      case 25:
        int i = (stepIndex / 3) * 3;
        switch (key) {
          case -7:
            changeState(20);
            break;
          case -6:
          case -5:
          case 53:
            GameEngine.player.setVariant(stepIndex);
            int m = 0;
            switch (GameEngine.gameMode) {
              case 21:
                if (storyUnlocked) {
                  gameData.level.setLevel(m);
                  GameEngine.savedBest = m;
                  GameEngine.bossMode = false;
                  startNewGame();
                  changeState(11);
                } else {
                  changeState(26);
                }
                break;
              case 22:
                m = 0;
                GameMap.worldNo = m * 2 + 1;
                GameMap.levelNo = 11 + m * 2;
                GameEngine.bossMode = true;
                GameEngine.frameCount = 0;
                startNewGame();
                changeState(11);
                break;
              default:
                break;
            }
            break;
          case -4:
          case 54:
            stepIndex = Math.min(stepIndex + 3, 8) / 3 * 3;
            break;
          case -3:
          case 52:
            stepIndex = Math.max(stepIndex - 3, 0) / 3 * 3;
            break;
          case -2:
          case 56:
            if (stepIndex < i + (3 - 1)) {
              stepIndex++;
            }
            break;
          case -1:
          case 50:
            if (stepIndex > i) {
              stepIndex--;
            }
            break;
          default:
            break;
        }
        break;
      case 26:
        int j = 1;
        if (GameEngine.gameMode == 21) {
          j = storyUnlocked ? 0 : GameEngine.bestScore;
        }
        switch (key) {
          case -7:
            changeState(25);
            break;
          case -6:
          case -5:
          case 53:
            switch (GameEngine.gameMode) {
              case 21:
                gameData.level.setLevel(stepIndex);
                GameEngine.savedBest = stepIndex;
                GameEngine.bossMode = false;
                startNewGame();
                changeState(11);
                break;
              case 22:
                if (unlockTier >= 0 && stepIndex <= unlockTier) {
                  GameMap.worldNo = stepIndex * 2 + 1;
                  GameMap.levelNo = 11 + stepIndex * 2;
                  GameEngine.bossMode = true;
                  startNewGame();
                  changeState(11);
                }
                break;
              default:
                break;
            }
            break;
          case -4:
          case 54:
            switch (GameEngine.gameMode) {
              case 21:
                stepIndex = Math.min(stepIndex + 10, j);
                break;
              default:
                break;
            }
            break;
          case -3:
          case 52:
            switch (GameEngine.gameMode) {
              case 21:
                stepIndex = Math.max(stepIndex - 10, 0);
                break;
              default:
                break;
            }
            break;
          case -2:
          case 56:
            if (stepIndex < j) {
              stepIndex++;
            }
            break;
          case -1:
          case 50:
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
      case 27:
        switch (key) {
          case -7:
            changeState(20);
            break;
          case -6:
          case -5:
          case 53:
            switch (stepIndex) {
              case 0:
                GameEngine.slotAction = 31;
                if (GameEngine.filledSlots < 3) {
                  changeState(31);
                  for (int i = 0; i < 3; i++) {
                    if (GameEngine.dates[i][3] == 0) {
                      GameEngine.dateSlot = i;
                      break;
                    }
                  }
                } else {
                  changeState(35);
                  messageText = "存档已满";
                }
                break;
              case 1:
                GameEngine.slotAction = 32;
                if (GameEngine.filledSlots > 0) {
                  changeState(32);
                } else {
                  changeState(35);
                  messageText = "没有任何存档";
                }
                break;
              case 2:
                GameEngine.slotAction = 33;
                if (GameEngine.filledSlots > 0) {
                  changeState(32);
                } else {
                  changeState(35);
                  messageText = "没有任何存档";
                }
                break;
              case 3:
                GameEngine.slotAction = 34;
                if (GameEngine.filledSlots > 0) {
                  changeState(32);
                } else {
                  changeState(35);
                  messageText = "没有任何存档";
                }
                break;
              default:
                break;
            }
            break;
          case -2:
          case 56:
            if (stepIndex < 3) {
              stepIndex++;
            }
            break;
          case -1:
          case 50:
            if (stepIndex > 0) {
              stepIndex--;
            }
            break;
          default:
            break;
        }
        break;
      case 31:
        switch (key) {
          case -7:
            changeState(27);
            break;
          case -6:
          case -5:
          case 53:
            GameEngine.paused = true;
            GameEngine.confirming = false;
            GameMap.worldNo = stepIndex;
            changeState(11);
            break;
          case -4:
          case 54:
            if (stepIndex < GameMap.moveSprites.length - 1) {
              stepIndex++;
            }
            break;
          case -3:
          case 52:
            if (stepIndex > 0) {
              stepIndex--;
            }
            break;
          default:
            break;
        }
        break;
      case 32:
        switch (key) {
          case -7:
            changeState(27);
            break;
          case -6: {
            int k = 0;
            for (int i = 0; i < 3; i++) {
              if (gameData.counters[i] != 0) {
                k = 1;
                GameEngine.dateSlot = i;
              }
            }
            switch (GameEngine.slotAction) {
              case 32:
                if (k != 0) {
                  GameEngine.paused = true;
                  GameEngine.confirming = false;
                  changeState(11);
                } else {
                  changeState(35);
                  messageText = "请选择一张地图";
                }
                break;
              case 33:
                if (gameData.counters[stepIndex] != 0) {
                  changeState(33);
                } else {
                  changeState(35);
                  messageText = "请选择一张地图";
                }
                break;
              case 34:
                if (k != 0) {
                  gameData.level.setLevel(GameEngine.bestScore);
                  k = Math.abs(GameEngine.random.nextInt() / 1000 % 1000) % 9;
                  GameEngine.player.setVariant(k);
                  startNewGame();
                  changeState(11);
                } else {
                  changeState(35);
                  messageText = "请选择一些地图";
                }
                break;
              default:
                break;
            }
            break;
          }
          case -5:
          case 53:
            switch (GameEngine.slotAction) {
              case 34:
                gameData.counters[stepIndex]++;
                gameData.counters[stepIndex] %= 2;
                break;
              default:
                for (int i = 0; i < 3; i++) {
                  if (i == stepIndex) {
                    gameData.counters[i]++;
                    gameData.counters[i] %= 2;
                  } else {
                    gameData.counters[i] = 0;
                  }
                }
                break;
            }
            break;
          case -2:
          case 56:
            for (int i = stepIndex + 1; i < 3; i++) {
              if (GameEngine.dates[i][3] == 1) {
                stepIndex = i;
                break;
              }
            }
            break;
          case -1:
          case 50:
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
      case 33:
        switch (key) {
          case -6:
            GameEngine.filledSlots--;
            GameEngine.dates[GameEngine.dateSlot][3] = 0;
            gameData.saveRecord(1, false);
          case -7:
            changeState(27);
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
      case 7:
        gameData.releaseKey(key);
        break;
      default:
        break;
    }
  }
  public void showNotify() {
    GameMap.offsetX = 0;
    GameMap.offsetY = 0;
    dispatchCommand(2, -1, -1);
  }
  private void restorePrevious() {
    if (currentState == 99) {
      return;
    }
    currentState = savedState;
    switch (savedState) {
      case 7:
        if (GameEngine.paused) {
          break;
        }
      case 9:
        changeState(3);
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
    dispatchCommand(2, -1, -1);
    if (!hidden) {
      savedState = currentState;
    }
    hidden = true;
    currentState = 15;
  }
  public static int dispatchCommand(int command, int param, int unused) {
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
    byte b = DrawQueue.metrics[6];
    String[] lines = new String[100];
    String[] str = null;
    int i = 0;
    int j = 0;
    int k = 0;
    // even entries are headers, odd entries get wrapped
    for (k = 0; k < texts.length; k++) {
      if (k % 2 == 0) {
        str = new String[] { texts[k] };
      } else {
        str = wrapText(texts[k], null, lineSpacing, b);
      }
      for (i = 0; i < str.length;) {
        if (str[i] == null) {
          break;
        }
        rebalanceLines(str, i + 1, "BOSS");
        lines[j++] = str[i++];
      }
    }
    lines[j++] = "*?【操作】";
    for (k = 0; k < helpPages.length - 1; k++) {
      for (i = 0; i < helpPages[k].length; i++) {
        str = new String[] { helpPages[k][i] };
        for (int n = 0; n < str.length && str[n] != null; n++) {
          lines[j++] = str[n];
        }
      }
    }
    lines[j++] = "*?【联系方式】";
    k = helpPages.length - 1;
    for (i = 0; i < helpPages[k].length; i++) {
      lines[j++] = helpPages[k][i];
    }
    pageCount =
      drawPagedListEx(
        lines,
        j,
        labelNext,
        240 / 2,
        DrawQueue.metrics[5],
        lineSpacing,
        16777133,
        320 - 5,
        120,
        stepIndex,
        true);
  }
  private void drawHighScores() {
    int i = 240 / 2;
    int j = 25;
    DrawQueue.addText((byte) 4, "【时间排行榜】", i, j, 17, 16776960, 0);
    j += 35;
    for (int k = 0; k < highScores.length; k++) {
      int m = highScores[k];
      int n = 16711680;
      if (m == GameEngine.frameCount) {
        n = 16776960;
      }
      DrawQueue.addText((byte) 4, "【" + (k + 1) + "】", 60, j, 17, n, 0);
      GameMap.drawClock(i + 20, j, m);
      j += 25;
    }
  }
  private void drawStoryMenu() {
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
    String[] str = null;
    int i = 0;
    int j = 0;
    i = GameEngine.gameMode - 21;
    switch (mode) {
      case 1:
        i = 3;
        break;
      case 2:
        i = 4;
        break;
      default:
        break;
    }
    lines[j++] = texts[i * 2 + 0];
    str = wrapText(texts[i * 2 + 1], null, lineSpacing, charsPerLine);
    for (int k = 0; k < str.length;) {
      if (str[k] == null) {
        break;
      }
      rebalanceLines(str, k + 1, "BOSS");
      lines[j++] = str[k++];
    }
    pageCount =
      drawPagedListEx(
        lines,
        j,
        labelNext,
        240 / 2,
        DrawQueue.metrics[5],
        lineSpacing,
        16309256,
        320 - 5,
        120,
        stepIndex,
        false);
  }
  // Keeps a word that was split across two wrapped lines on the first line.
  private void rebalanceLines(String[] lines, int i, String str) {
    if (i >= 0 && i != lines.length && lines[i] != null) {
      String str1 = lines[i - 1];
      if (str1.length() <= 5) {
        return;
      }
      String str2 = str1 + lines[i];
      int j = str.indexOf(str1.charAt(str1.length() - 1));
      if (j != -1 && j != str1.length()) {
        boolean bool = false;
        if (j != 0 && str1.charAt(str1.length() - 2) == str.charAt(j - 1)) {
          bool = true;
        } else if (j == 0 && str2.charAt(str1.length()) == str.charAt(j + 1)) {
          bool = true;
        }
        if (!bool) {
          return;
        }
        int b = str.length() - j - 1;
        lines[i - 1] =
          lines[i - 1] + lines[i].substring(0, b);
        lines[i] =
          lines[i].substring(b, lines[i].length());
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
    int j = 0;
    int k = 0;
    int m = 0;
    char[] info = null;
    boolean flag;
    while (true) {
      k = Math.min(m + max, text.length());
      result[j++] = text.substring(m, k);
      if (m + max * 2 < text.length()) {
        info = text.substring(k, m + max * 2).toCharArray();
        if (info[0] != ' ') {
          flag = true;
          for (int i = 1; i < info.length; i++) {
            if (info[i] != ' ') {
              flag = false;
              break;
            }
          }
          if (flag) {
            StringBuffer buffer = new StringBuffer();
            result[j - 1] = buffer.append(result[j - 1]).append(info[0]).toString();
            m++;
          }
        }
      }
      if (k >= text.length()) {
        break;
      }
      m += max;
    }
    if (result[j - 1].length() <= 1) {
      StringBuffer buffer = new StringBuffer();
      result[(j - 2)] = buffer.append(result[(j - 2)]).append(result[(j - 1)]).toString();
      result[(j - 1)] = null;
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
    int n = (count - 1) / perPage + 1;
    if (scrollByLine) {
      n = count - perPage + 1;
    }
    if ((page >= n) || (page < 0)) {
      page = (page + n) % n;
    }
    int j = page * perPage;
    int k = 17;
    if (scrollByLine) {
      j = page;
      x = 30;
      k = 20;
    }
    for (int m = 0; (m < perPage) && (j + m < count); m++) {
      String str = lines[(j + m)];
      int i1 = color;
      if (str.startsWith("*?")) {
        str = str.substring(2, str.length());
        i1 = 16776960;
      }
      DrawQueue.addText((byte) 4, str, x, y + m * lineGap, k, i1, layer);
    }
    int m = 240 / 2;
    if (currentState == 16) {
      int i = 320 - 10;
      if ((n == 1) && (helpPage != 0)) {
        return n;
      }
      if ((page != n - 1) || (helpPage == 0)) {
        DrawQueue.addText((byte) 4, ">>", m + 1, i, 36, color, layer);
      }
      if (page != 0) {
        DrawQueue.addText((byte) 4, "<<", m - 1, i, 40, color, layer);
      }
    } else {
      short[][] rects = { { 80, 182, 8, 6 }, { 80, 176, 8, 6 } };
      if (page != n - 1) {
        DrawQueue.addRegionSprite(66, m + 1, arrowY, rects[0], 36, (byte) 0, layer);
      }
      if (page != 0) {
        DrawQueue.addRegionSprite(66, m - 1, arrowY, rects[1], 40, (byte) 0, layer);
      }
    }
    return n;
  }
}
