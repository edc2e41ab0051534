import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener, Controller {
    private boolean looping;
    private int currentSound;
    private Vector recentSounds;
    private Hashtable soundTypes;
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

    public final int processBytes(final byte[] array) {
        try {
            return this.registerSound(array, array.length, 1);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    private int registerSound(final byte[] array, final int length, final int n) {
        new ByteArrayInputStream(array).skip(0L);
        try {
            final byte[] array2 = new byte[length];
            System.arraycopy(array, 0, array2, 0, length);
            final SoundPlayer soundPlayer = this;
            final byte[][] sounds = new byte[soundPlayer.sounds.length + 1][];
            System.arraycopy(soundPlayer.sounds, 0, sounds, 0, soundPlayer.sounds.length);
            sounds[soundPlayer.sounds.length] = array2;
            soundPlayer.sounds = sounds;
            final Player[] players = new Player[soundPlayer.sounds.length];
            System.arraycopy(soundPlayer.players, 0, players, 0, soundPlayer.players.length);
            soundPlayer.players = players;
            soundPlayer.soundTypes.put(array2, new Integer(1));
            return soundPlayer.sounds.length - 1;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return -2;
        }
    }

    public final void setParam(final int currentSound, final int loopCount) {
        final Integer key = new Integer(currentSound);
        if (GameEngine.ready && currentSound >= 0 && this.volume > 0) {
            int loops;
            // A loop count of 0 means play forever and remember the sound for resuming
            if (loopCount == 0) {
                loops = -1;
                this.looping = true;
                this.currentSound = currentSound;
            }
            else {
                loops = loopCount;
                this.looping = false;
                this.currentSound = -1;
            }
            try {
                Player player;
                if (this.players[currentSound] == null) {
                    // Evict the least recently used player when all slots are taken
                    if (this.recentSounds.size() == this.maxPlayers && this.recentSounds.indexOf(key) == -1) {
                        final int evicted = (int)this.recentSounds.elementAt(this.maxPlayers - 1);
                        final Player player2 = this.players[evicted];
                        if (!this.keepPlayers) {
                            player2.close();
                        }
                        else {
                            if (player2.getState() == 400) {
                                return;
                            }
                            player2.close();
                        }
                        this.players[evicted] = null;
                        this.recentSounds.removeElementAt(this.maxPlayers - 1);
                    }
                    final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(this.sounds[currentSound]);
                    final int type;
                    if ((type = (int)this.soundTypes.get(this.sounds[currentSound])) == 1) {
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
                    player.realize();
                    if (this.volume >= 0) {
                        final Control control;
                        if ((control = ((Controllable)player).getControl("VolumeControl")) != null) {
                            ((VolumeControl)control).setLevel(this.volume);
                        }
                    }
                    player.addPlayerListener(this);
                    this.players[currentSound] = player;
                }
                else {
                    player = this.players[currentSound];
                }
                this.recentSounds.removeElement(key);
                this.recentSounds.insertElementAt(key, 0);
                if (player.getState() == 400 && !this.keepPlayers) {
                    player.stop();
                }
                player.setLoopCount(loops);
                player.start();
                if (this.volume >= 0) {
                    final Control control2;
                    if ((control2 = ((Controllable)player).getControl("VolumeControl")) != null) {
                        ((VolumeControl)control2).setLevel(this.volume);
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public final void setMode(final int currentSound) {
        if (currentSound >= 0 && this.players[currentSound] != null) {
            try {
                this.players[currentSound].stop();
            }
            catch (Exception ex) {}
        }
        if (currentSound == this.currentSound) {
            this.looping = false;
            this.currentSound = -1;
        }
    }

    public final void tick() {
        for (int i = 0; i < this.players.length; ++i) {
            if (this.players[i] != null) {
                this.setMode(i);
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

    public final void playerUpdate(final Player player, final String s, final Object o) {
        if (s.equals("endOfMedia")) {
            return;
        }
        if (s.equals("stopped")) {
            return;
        }
        if (s.equals("closed")) {
            return;
        }
        if (s.equals("started")) {
            return;
        }
        if (s.equals("deviceUnavailable")) {
            this.looping = false;
            return;
        }
        if (s.equals("deviceAvailable")) {
            if (this.keepPlayers && !this.looping & this.currentSound >= 0) {
                this.setParam(this.currentSound, 0);
            }
            return;
        }
    }

    public final void setLevel2(final int n) {
        this.volume = n;
        for (int i = 0; i < this.players.length; ++i) {
            if (this.players[i] != null && this.players[i].getState() != 100 && this.players[i].getState() != 0 && this.volume >= 0) {
                final Control control;
                if ((control = ((Controllable)this.players[i]).getControl("VolumeControl")) != null) {
                    ((VolumeControl)control).setLevel(this.volume);
                }
            }
        }
    }
}
