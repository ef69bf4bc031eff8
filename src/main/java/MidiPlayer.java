/*
 * Plays MIDI resources bundled with the MIDlet through one shared static Player, one track at a
 * time. init must run first to store the MIDlet used for loading resources and the listener
 * attached to each new player. playTrack closes any current player, then builds, prefetches, sets
 * volume on and starts a new one; playTitle and playBackground then mark it as looping. The
 * listener restarts the player at end of media while looping is set, and otherwise closes it and
 * clears the shared reference.
 */
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class MidiPlayer implements PlayerListener {

    private static boolean       soundEnabled = true;
    private static Player        player       = null;
    private static MidiPlayer    listener;
    private static MIDlet        midlet;
    private static boolean       looping;
    private static boolean       active;

    // Resource paths indexed by track number; null entries have no sound
    private static final String[] TRACK_PATHS = {
        "/accomplished.mid",
        null,
        null,
        null,
        "/end.mid",
        null,
        null,
        null,
        null,
        null,
        "/title.mid",
        null,
        null,
        "/background.mid",
    };

    /**
     * Resolves the path against the MIDlet's class, so calling this before init fails on the null
     * midlet field.
     */
    public static Player createPlayer(String s) throws Exception {
        Player player = Manager.createPlayer(midlet.getClass().getResourceAsStream(s), "audio/midi");
        player.addPlayerListener(listener);
        return player;
    }

    public static void init(MIDlet midlet) {
        MidiPlayer.midlet = midlet;
        listener = new MidiPlayer();
        looping = false;
    }

    public static void setSoundEnabled(boolean flag) {
        soundEnabled = flag;
        if (!flag && player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
    }

    public static void stopPlayer() {
        if (player != null) {
            try {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
        active = false;
    }

    public static void playTitle() {
        playTrack(10);
        // Set after playTrack because playTrack resets looping to false; playerUpdate reads it to
        // restart the track at its end.
        looping = true;
    }

    public static void stop() {
        stopPlayer();
    }

    public static void playBackground() {
        // active keeps repeated calls from restarting background music; only stopPlayer clears it.
        if (!active) {
            playTrack(13);
            looping = true;
            active = true;
        }
    }

    public static void release() {
        stopPlayer();
    }

    public static void playTrack(int track) {
        if (!soundEnabled) return;
        try {
            // A track index outside 0 to 13 throws here and is caught below, so nothing plays.
            if (TRACK_PATHS[track] != null) {
                if (player != null) {
                    player.close();
                    player = null;
                }
                looping = false;
                player = createPlayer(TRACK_PATHS[track]);
                player.prefetch();
                VolumeControl vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
                if (vc != null) {
                    // VolumeControl levels run from 0 to 100, so 30 is a low volume.
                    vc.setLevel(30);
                }
                player.start();
            }
        } catch (Exception e) {
        }
    }

    public void playerUpdate(Player player, String event, Object data) {
        if (event == PlayerListener.END_OF_MEDIA && looping) {
            try {
                player.start();
                return;
            } catch (Exception e) {
                // After a failed restart the check below sees a non-started player and closes it.
                player.deallocate();
            }
        }
        if ((event == PlayerListener.END_OF_MEDIA && player.getState() != Player.STARTED) || event == PlayerListener.STOPPED) {
            // Events from a player that playTrack already replaced are ignored here.
            if (player == MidiPlayer.player) {
                player.close();
                MidiPlayer.player = null;
            }
        }
    }
}
