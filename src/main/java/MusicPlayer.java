/*
 * Plays looping MIDI background music from application resources through one shared MIDP Player.
 * getInstance creates the single instance; selectMusic and playMusic each close the current Player
 * and build a new one for a track index, while play and stop act on whichever Player is current.
 * Media errors are caught and ignored.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MusicPlayer {
    GameCanvas screen;
    Player player;

    /**
     * Created on the first getInstance call; the screen passed on later calls is ignored.
     */
    static MusicPlayer instance = null;
    /**
     * -1 until playMusic first loads a track.
     */
    int currentTrack;

    public static MusicPlayer getInstance(GameCanvas screen) {
        if (instance == null) {
            instance = new MusicPlayer(screen);
        }

        return instance;
    }

    /**
     * Loads but does not start music: 0 and 2 share the menu file, 1 the fight file, other indexes
     * leave the path empty. The old Player is closed and nulled first, so createPlayer builds a
     * fresh one.
     */
    public void selectMusic(int index) {
        String path = "";

        switch (index) {
            case 0:
            case 2:
                path = "/mainmenu.mid";
                break;
            case 1:
                path = "/fight.mid";
                break;
        }

        if (player != null) {
            player.close();
            player = null;
        }
        player = createPlayer(path);

        if (player != null) {
            player.setLoopCount(-1);

            try {
                player.realize();
                player.prefetch();
            } catch (MediaException e) {
            }
        }
    }

    /**
     * Returns the current Player if one exists; otherwise creates one from the resource, or
     * returns null if loading fails.
     */
    Player createPlayer(String path) {
        InputStream is;
        Player p = null;

        if (player == null) {
            try {
                is = screen.midlet.getClass().getResourceAsStream(path);
                p = Manager.createPlayer(is, "audio/midi");
                is.close();
            } catch (Exception e) {
            }

            return p;
        } else {
            return player;
        }
    }

    public MusicPlayer(GameCanvas screen) {
        this.player = null;
        this.currentTrack = -1;
        this.screen = screen;
    }

    public void play() {
        if (player != null) {
            try {
                player.start();
            } catch (MediaException e) {
            }
        }

    }

    public void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (MediaException e) {
            }
        }

    }

    public void playMusic(int track) {
        // Does nothing unless GameScreen.pending is set.
        if (!GameScreen.pending) {
            return;
        }

        try {
            // Rebuilds the Player only for a different track or when none is loaded yet; -1 with
            // nothing loaded picks track 1, while -1 or the same track later just restarts the
            // current Player.
            if ((track != -1 && track != currentTrack) || (currentTrack == -1)) {
                if (player != null) {
                    player.stop();
                    player.close();
                }

                if (track != -1) {
                    currentTrack = track;
                } else {
                    currentTrack = 1;
                    track = currentTrack;
                }

                InputStream is = null;
                String path = "";

                switch (track) {
                    case 0:
                        path = "/01.mid";
                        break;
                    case 1:
                        path = "/01.mid";
                        break;
                    case 2:
                        path = "/02.mid";
                        break;
                }

                is = screen.midlet.getClass().getResourceAsStream(path);
                player = Manager.createPlayer(is, "audio/midi");


                if (player != null) {
                    player.setLoopCount(-1);
                    player.realize();
                    player.prefetch();
                }

                is.close();

                player.start();
            } else {
                player.start();
            }
        } catch (Exception e) {
        }
    }
}
