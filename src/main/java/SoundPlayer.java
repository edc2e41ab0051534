/*
 * Plays sounds through MIDP Mobile Media players. addSound stores a copy of the bytes and returns
 * an id; playSound creates a player for an id on first use and reuses it afterwards. At most
 * maxPlayers players stay open: recentSounds lists open ids, most recent first, and the oldest is
 * closed to make room. A sound started with loop count 0 is remembered so playerUpdate can restart
 * it when the audio device comes back.
 */
import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener, Controller {
    /**
     * True while currentSound is set to play endlessly.
     */
    private boolean looping;
    private int currentSound;
    private Vector recentSounds;
    /**
     * Format code per sound, keyed by its byte array; registerSound tags every sound 1, i.e. MIDI.
     */
    private Hashtable soundTypes;
    /**
     * Set true by the constructor. A started player is then never evicted, and playSound does not
     * stop a playing player before restarting it.
     */
    private boolean keepPlayers;
    private int volume;
    private int maxPlayers;
    private Player[] players;
    private byte[][] sounds;

    public SoundPlayer(final GameEngine gameEngine) {
        this.looping = false;
        this.currentSound = -1;
        this.volume = 100;
        this.maxPlayers = 2;
        this.players = new Player[0];
        this.sounds = new byte[0][];
        this.recentSounds = new Vector();
        this.soundTypes = new Hashtable();
        this.keepPlayers = true;
    }

    public final int addSound(final byte[] array) {
        try {
            return this.registerSound(array, array.length, 1);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * Copies the first length bytes, grows sounds and players by one slot and returns the new
     * index, leaving the new player slot null; returns -2 if anything throws.
     */
    private int registerSound(final byte[] array, final int length, final int n) {
        try {
            final byte[] array2 = new byte[length];
            System.arraycopy(array, 0, array2, 0, length);
            final byte[][] sounds = new byte[this.sounds.length + 1][];
            System.arraycopy(this.sounds, 0, sounds, 0, this.sounds.length);
            sounds[this.sounds.length] = array2;
            this.sounds = sounds;
            final Player[] players = new Player[this.sounds.length];
            System.arraycopy(this.players, 0, players, 0, this.players.length);
            this.players = players;
            this.soundTypes.put(array2, new Integer(1));
            return this.sounds.length - 1;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return -2;
        }
    }

    /**
     * Does nothing before GameEngine.ready, for a negative id, or while volume is zero or below.
     */
    public final void playSound(final int soundId, final int loopCount) {
        final Integer key = new Integer(soundId);
        if (GameEngine.ready && soundId >= 0 && this.volume > 0) {
            int loops;
            // A loop count of 0 means play forever and remember the sound for resuming
            if (loopCount == 0) {
                // In MMAPI, a loop count of -1 means play indefinitely.
                loops = -1;
                this.looping = true;
                this.currentSound = soundId;
            }
            else {
                loops = loopCount;
                this.looping = false;
                this.currentSound = -1;
            }
            try {
                Player player;
                if (this.players[soundId] == null) {
                    // Evict the least recently used player when all slots are taken
                    if (this.recentSounds.size() == this.maxPlayers && this.recentSounds.indexOf(key) == -1) {
                        final int evicted = (int)this.recentSounds.elementAt(this.maxPlayers - 1);
                        final Player player2 = this.players[evicted];
                        if (!this.keepPlayers) {
                            player2.close();
                        }
                        else {
                            if (player2.getState() == Player.STARTED) {
                                return;
                            }
                            player2.close();
                        }
                        this.players[evicted] = null;
                        this.recentSounds.removeElementAt(this.maxPlayers - 1);
                    }
                    final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(this.sounds[soundId]);
                    final int type;
                    // Type 1 is MIDI, 6 is AMR and 4 is WAV; any other code plays nothing.
                    if ((type = (int)this.soundTypes.get(this.sounds[soundId])) == 1) {
                        player = Manager.createPlayer(byteArrayInputStream, "audio/midi");
                    }
                    else if (type == 6) {
                        player = Manager.createPlayer(byteArrayInputStream, "audio/amr");
                    }
                    else {
                        if (type != 4) {
                            return;
                        }
                        player = Manager.createPlayer(byteArrayInputStream, "audio/x-wav");
                    }
                    // The player is realized first because MMAPI only hands out controls such as
                    // VolumeControl once a player is realized.
                    player.realize();
                    if (this.volume >= 0) {
                        final Control control;
                        if ((control = player.getControl("VolumeControl")) != null) {
                            ((VolumeControl)control).setLevel(this.volume);
                        }
                    }
                    player.addPlayerListener(this);
                    this.players[soundId] = player;
                }
                else {
                    player = this.players[soundId];
                }
                // Moves the id to the front, marking it most recently used.
                this.recentSounds.removeElement(key);
                this.recentSounds.insertElementAt(key, 0);
                if (player.getState() == Player.STARTED && !this.keepPlayers) {
                    player.stop();
                }
                player.setLoopCount(loops);
                player.start();
                if (this.volume >= 0) {
                    final Control control2;
                    if ((control2 = player.getControl("VolumeControl")) != null) {
                        ((VolumeControl)control2).setLevel(this.volume);
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Stops the player if one exists. Stopping the remembered looping sound also forgets it, so
     * playerUpdate will not restart it.
     */
    public final void stopSound(final int soundId) {
        if (soundId >= 0 && this.players[soundId] != null) {
            try {
                this.players[soundId].stop();
            }
            catch (Exception ex) {}
        }
        if (soundId == this.currentSound) {
            this.looping = false;
            this.currentSound = -1;
        }
    }

    /**
     * Closes and drops every player, so the next playSound for any id creates a new one.
     */
    public final void stopAll() {
        for (int i = 0; i < this.players.length; ++i) {
            if (this.players[i] != null) {
                this.stopSound(i);
                this.players[i].close();
                this.players[i] = null;
            }
        }
        this.recentSounds.removeAllElements();
        this.looping = false;
        this.currentSound = -1;
    }

    public final void attach(final Canvas canvas) {
        canvas.setFullScreenMode(true);
    }

    /**
     * Acts only on device events: losing the device clears looping, and getting it back restarts
     * currentSound as an endless loop if one is still remembered.
     */
    public final void playerUpdate(final Player player, final String s, final Object o) {
        if (s.equals(PlayerListener.END_OF_MEDIA)) {
            return;
        }
        if (s.equals(PlayerListener.STOPPED)) {
            return;
        }
        if (s.equals(PlayerListener.CLOSED)) {
            return;
        }
        if (s.equals(PlayerListener.STARTED)) {
            return;
        }
        if (s.equals(PlayerListener.DEVICE_UNAVAILABLE)) {
            this.looping = false;
            return;
        }
        if (s.equals(PlayerListener.DEVICE_AVAILABLE)) {
            // Parsed as keepPlayers && (!looping & currentSound >= 0), since & binds tighter than
            // &&.
            if (this.keepPlayers && !this.looping & this.currentSound >= 0) {
                this.playSound(this.currentSound, 0);
            }
            return;
        }
    }

    /**
     * Stores the level and applies it to each realized, open player. A negative level is stored
     * but not applied, and playSound treats any level at or below zero as muted.
     */
    public final void setVolume(final int volume) {
        this.volume = volume;
        for (int i = 0; i < this.players.length; ++i) {
            if (this.players[i] != null && this.players[i].getState() != Player.UNREALIZED && this.players[i].getState() != Player.CLOSED && this.volume >= 0) {
                final Control control;
                if ((control = this.players[i].getControl("VolumeControl")) != null) {
                    ((VolumeControl)control).setLevel(this.volume);
                }
            }
        }
    }
}
