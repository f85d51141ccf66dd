/*
 * Plays one WAV sound effect and one MIDI music track at a time through static players shared by
 * every instance. playSound maps an index to a resource and starts it only when no effect is
 * playing or the new priority is higher. playMusic replaces any current track, stopping the effect
 * first. The instance listens on both players: playerUpdate closes them when they stop or finish,
 * clears the references once closed, and rewinds music whose loop flag is -1.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

final class SoundPlayer implements PlayerListener {
    public static boolean soundEnabled;
    public static byte soundVolumeLevel;
    private static int lastSoundPriority = 0;
    private static String currentSoundPath;
    private static InputStream currentSoundStream = null;
    private static Player sfxPlayer = null;
    public static boolean musicEnabled;
    public static byte musicVolumeLevel;
    private static Player musicPlayer = null;
    /**
     * -1 makes playerUpdate restart the track at its end; any other value lets it close.
     */
    private static int musicLoopFlag;

    final void playDefaultSound() {
        // The index is MathUtil.random(400)/100, so values below 400 give 0 to 3, which all select
        // /p1.wav.
        this.playSound(0, MathUtil.random(400) / 100, 0);
    }

    final void playMenuMusic() {
        this.playMusic("/mls.mid", -1);
    }

    final void playThemeMusic() {
        this.playMusic("/mlst.mid", 1);
    }

    final void playLevelMusic() {
        this.playMusic("/mac.mid", 1);
    }

    final void playMainMusic() {
        // Starts the main track only when music is not already running, so repeated calls do not
        // restart it.
        boolean playing = false;
        if (musicPlayer != null && (musicPlayer.getState() & Player.STARTED) == Player.STARTED) {
            playing = true;
        }

        if (!playing) {
            this.playMusic("/mm.mid", -1);
        }

    }

    SoundPlayer() {
        sfxPlayer = null;
    }

    public final void playerUpdate(Player p, String sSource, Object oData) {
        if (p == sfxPlayer) {
            // A stopped effect is only closed, and its later closed event clears sfxPlayer; at end
            // of media both happen here at once.
            if (sSource.compareTo("endOfMedia") == 0) {
                sfxPlayer.close();
                sfxPlayer = null;
            } else if (sSource.compareTo("stopped") == 0) {
                sfxPlayer.close();
            } else if (sSource.compareTo("closed") == 0) {
                sfxPlayer = null;
            }
        }
        if (p == musicPlayer) {
            if (sSource.compareTo("endOfMedia") == 0) {
                        // -1 means the track loops forever
                        if(musicLoopFlag == -1) {
                            // Rewinds and restarts the same player with musicVolumeLevel
                            // reapplied; errors are ignored.
                            try {
                                musicPlayer.setMediaTime(0L);
                                setMusicVolume(musicVolumeLevel);
                                musicPlayer.start();
                            } catch (Exception e) {
                            }
                            return;
                        }
                        musicPlayer.close();
            } else if (sSource.compareTo("stopped") == 0) {
                musicPlayer.close();
            } else if (sSource.compareTo("closed") == 0) {
                musicPlayer = null;
            }
        }

    }

    public final void playSound(int channel, int soundIndex, int priority) {
        System.out.println("playSound() - in");
        if (!soundEnabled) {
            System.out.println("playSound() - skipped");
            return;
        }

        if (soundEnabled) {
            String path;
            switch (soundIndex) {
                case 0: case 1: case 2: case 3:
                    path = "/p1.wav";
                    break;
                case 4: case 5: case 6:
                    path = "/h1.wav";
                    break;
                case 7: case 8:
                    path = "/n1.wav";
                    break;
                case 10:
                    path = "/b1.wav";
                    break;
                default:
                    path = "";
                    break;
            }

            // Indices without a case get an empty path.
            currentSoundPath = path;
            closeSoundStream();

                try {
                    // a playing effect is only interrupted by a higher priority
                    if (sfxPlayer == null || priority > lastSoundPriority) {
                        // Replacing an effect stops and closes the old player before a new one is
                        // built from the resource stream.
                        stopPlayer(sfxPlayer);
                        if (sfxPlayer != null) {
                            sfxPlayer.close();
                            sfxPlayer = null;
                        }

                        if (sfxPlayer == null) {
                            currentSoundStream = this.getClass().getResourceAsStream(currentSoundPath);
                            sfxPlayer = Manager.createPlayer(currentSoundStream, "audio/x-wav");
                            sfxPlayer.addPlayerListener(this);
                            sfxPlayer.prefetch();
                        }

                        // Only a player that reached PREFETCHED is started and records its
                        // priority; otherwise it is dropped.
                        if (sfxPlayer.getState() == Player.PREFETCHED) {
                            sfxPlayer.start();
                            lastSoundPriority = priority;
                        } else {
                            sfxPlayer = null;
                            closeSoundStream();
                        }
                    }
                } catch (Throwable e) {
                    Log.write("playSound Exception ...");
                    Log.write(e.toString());
                }

                // The resource stream is closed after every attempt, whether or not playback
                // started.
                closeSoundStream();

        }

        System.out.println("playSound() - out");
    }

    /**
     * Closes and forgets the current resource stream, ignoring close errors, then requests garbage
     * collection.
     */
    private static void closeSoundStream() {
        if (currentSoundStream == null) {
            return;
        }

        try {
            currentSoundStream.close();
        } catch (Throwable e) {
        }

        currentSoundStream = null;
        System.gc();
    }

    /**
     * Does nothing while music is off. The loop flag is stored before start so that playerUpdate
     * reads the right value when the track ends.
     */
    private void playMusic(String path, int loopFlag) {
        if (!musicEnabled) {
            return;
        }

        stopMusic();
        if (musicPlayer != null) {
            musicPlayer.close();
            musicPlayer = null;
        }
        try {
            stopPlayer(sfxPlayer);
            musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(path), "audio/midi");
            musicPlayer.addPlayerListener(this);
            musicPlayer.realize();
            musicPlayer.prefetch();
            setMusicVolume(musicVolumeLevel);
            musicLoopFlag = loopFlag;
            musicPlayer.start();
        } catch (Throwable e) {
            Log.write(e.toString());
            return;
        }
    }

    public static void setMusicVolume(int level) {
        // VolumeControl levels run from 0 to 100.
        if (musicPlayer != null) {
            ((VolumeControl)musicPlayer.getControl("VolumeControl")).setLevel(level);
        }

    }

    static void stopMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Stops a started player and then busy-waits until its state leaves STARTED; a null player
     * returns at once.
     */
    private static void stopPlayer(Player player) {
        if (player != null) {
            if (player.getState() == Player.STARTED) {
                try {
                    player.stop();
                } catch (Throwable e) {
                    Log.write(e.toString());
                }
            }

            // wait until the player has left the started state
            while (player.getState() == Player.STARTED) {
            }
        }

    }
}
