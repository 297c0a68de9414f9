// Stand-in for the SMS billing / "more games" and QQ-centre portal service, which is not rebuilt: every purchase is answered unpaid.
public class Settings {

    // Purchase flags, stored at the end of record 1 (GameEngine.saveRecord); 0 = not bought.
    // Nothing in this class ever sets an entry to nonzero.
    static byte[] choices = new byte[3];

    // What state 99 offers: 0/1 a paid mode (from mode select, state 20), 2 the revive after game over
    private static int pending;

    // Portal screen (state 115): its entries, and the "not available" notice (entry, frames left)
    private static final String[] portalEntries = { "QQ登录", "好友排行", "更多游戏" };
    private static final String[] modeNames = { "剧情模式", "挑战模式", "自主模式" };
    private static int noticeEntry;
    private static int noticeTimer;

    // Purchase offer: opens the purchase screen (state 99).
    static void setChoice(int k) {
        pending = k;
        BrickBreakerCanvas.changeState(99);
    }

    // Main menu item "qq中心": opens the portal screen (state 115).
    static void openHelp() {
        noticeTimer = 0;
        BrickBreakerCanvas.changeState(115);
    }

    // State 99 keys: any confirm or back key refuses the purchase (unpaid).
    static void handleKey(int key) {
        switch (key) {
            case -6: // left soft key
            case -5: // fire
            case 53: // key 5
            case -7: // right soft key
            case -11: // clear
                if (pending == 2) {
                    // game over: the new game is already set up, so back to the main menu
                    BrickBreakerCanvas.changeState(2);
                } else {
                    BrickBreakerCanvas.changeState(20);
                }
                break;
            default:
                break;
        }
    }

    // State 99 drawing (the caller has cleared the screen); x, y = map offsets.
    static void onTouch(int x, int y) {
        int cx = x + 240 / 2;
        String item;
        String line;
        if (pending == 2) {
            item = "继续挑战";
            line = "立即拥有三条生命";
        } else {
            int m = GameEngine.gameMode - 21;
            item = modeNames[m >= 0 && m < modeNames.length ? m : 0];
            line = "开启该模式需要购买";
        }
        DrawQueue.addText((byte) 4, "【" + item + "】", cx, y + 60, 17, 16776960, 120);
        DrawQueue.addText((byte) 4, line, cx, y + 100, 17, 16309256, 120);
        DrawQueue.addText((byte) 4, "短信计费服务暂不可用", cx, y + 150, 17, 16711680, 120);
        DrawQueue.addText((byte) 4, "未购买", cx, y + 175, 17, 16711680, 120);
        DrawQueue.addText((byte) 4, "按确认键或返回键返回", cx, y + 320 - 30, 17, 11184810, 120);
    }

    // State 115 drawing, including the background (the caller clears nothing).
    static void render() {
        int x = GameMap.offsetX;
        int y = GameMap.offsetY;
        BrickBreakerCanvas.clearScreen(3285538);
        DrawQueue.addText((byte) 4, "QQ中心", x + 240 / 2, y + 40, 17, 16309256, 120);
        for (int i = 0; i < portalEntries.length; i++) {
            int cx = x + 40 + 80 * i;
            boolean selected = i == BrickBreakerCanvas.stepIndex;
            int color = selected ? 16776960 : 11184810;
            DrawQueue.addText((byte) 4, portalEntries[i], cx, y + 150, 17, color, 120);
            if (selected) {
                DrawQueue.addFilledShape((byte) 1, cx - 38, y + 144, 76, 26, false, 20, color, 120);
            }
        }
        if (noticeTimer > 0) {
            noticeTimer--;
            DrawQueue.addText(
                (byte) 4,
                portalEntries[noticeEntry] + "暂不可用",
                x + 240 / 2,
                y + 210,
                17,
                16711680,
                120);
        }
        DrawQueue.addText((byte) 4, "返回", x + 240 - 8, y + 320 - 10, 40, 255 * 65536, 120);
    }

    // State 115 confirm: the service is not available here; shows a notice for about 2 seconds.
    static void confirmChoice(int i) {
        if (i < 0 || i >= portalEntries.length) {
            return;
        }
        noticeEntry = i;
        noticeTimer = 25;
    }
}
