/*
 * Plays short sound clips from in-memory byte blocks, one at a time. loadClip caches a stream per
 * id, play stops the current sound and starts a new player on the rewound stream, and the listener
 * callback releases that player when its media ends. setEnabled(false) stops playback and makes
 * later play calls do nothing.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {

    private Player player = null;

    private boolean enabled = true;

    private Hashtable clips = new Hashtable();

    public final void loadClip(final int id) {
        byte[] snd = ResourceManager.loadBlock(id);
        // Keyed by Integer id; loading the same id again replaces its stream.
        clips.put(new Integer(id),
                new DataInputStream(new ByteArrayInputStream(snd)));
    }

    public final void setEnabled(boolean val) {
        enabled = val;
        if(!enabled) {
            stopPlayback();
        }
    }

    public final void play(int id, int id2) {
        try {
            if (enabled) {
                // Only one player lives at a time, so the current one is released first.
                stopPlayback();
                DataInputStream dis;
                dis = (DataInputStream)clips.get(new Integer(id));
                // Rewinding lets the same clip replay; an id never loaded gives null here, the
                // exception is swallowed and nothing plays.
                dis.reset();
                player = Manager.createPlayer(dis, "audio/amr");
                player.addPlayerListener(this);
                player.start();
            }
        } catch (Exception e) {
        }
    }

    public final void stopPlayback() {
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable e) { }
            try {
                player.deallocate();
            } catch (Throwable e) { }
            try {
                player.close();
            } catch (Throwable e) { }
            player = null;
        }
    }

    public final void playerUpdate(Player player, String event, Object data) {
        if (event == PlayerListener.END_OF_MEDIA) {
            // Only the current player is released; events from a replaced player are ignored.
            if (this.player == player) {
                try {
                    this.player.stop();
                } catch (Throwable e) { }
                try {
                    this.player.deallocate();
                } catch (Throwable e) { }
                try {
                    this.player.close();
                } catch (Throwable e) { }
                this.player = null;
            }
        }
    }

    /**
     * True from play until stopPlayback or the end of the media.
     */
    public final boolean isPlaying() {
        if(player != null) return true;
        return false;
    }

}
