import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Background music: one looping MIDI tune per world (/sound/<world>.mid).
// Every media call is guarded, so a machine without an audio device keeps the game running.
public class Sound {

    // 0 = sound on, 1 = sound off (also the cursor row of the settings screen)
    static int volume = 0;

    private static final int tuneCount = 4;
    private static String[] tunes;

    private static Player player;
    private static InputStream stream;

    public Sound() {
        stop();
        tunes = new String[tuneCount];
        for (int i = 0; i < tuneCount; i++) {
            tunes[i] = "/sound/" + i + ".mid";
        }
    }

    static void play(int world) {
        stop();
        if (volume != 0 || tunes == null || world < 0 || world >= tuneCount) {
            return;
        }
        try {
            stream = Sound.class.getResourceAsStream(tunes[world]);
            if (stream == null) {
                return;
            }
            player = Manager.createPlayer(stream, "audio/midi");
            if (player == null) {
                stop();
                return;
            }
            player.realize();
            player.prefetch();
            player.setLoopCount(-1);
            player.start();
        } catch (Throwable e) {
            stop();
        }
    }

    static void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable e) {
            }
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
        if (stream != null) {
            try {
                stream.close();
            } catch (Throwable e) {
            }
            stream = null;
        }
    }
}
