/*
 * Plays one of a fixed list of MIDI resources through a single MIDP media Player. playTrack and
 * playByName close any running player and wait for the old worker thread to report finished. They
 * then start a new thread whose run creates, realizes, prefetches and starts the pending track,
 * and polls until the player field becomes null. The volume stays clamped to 0 to 100 and is
 * reapplied to each new player.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements Runnable {
    public volatile Player player = null;
    public int currentTrack = 0;
    public int savedTrack = 0;
    public int loopCount = 0;
    public int volume = 25;
    public static final String[] tracks = new String[]{"/start.mid", "/fire.mid"};
    public Thread thread;
    public int pendingTrack;
    public int pendingLoops;
    public boolean ready = false;
    public volatile boolean finished = false;

    /**
     * A negative trackIndex replays currentTrack. currentTrack and loopCount change only after the
     * player reaches PREFETCHED, so restart reuses the last values that got that far.
     */
    public synchronized void play(int trackIndex, int loops) {
        if (this.player != null) {
            this.stopPlayer();
        }
        if (trackIndex < 0) {
            trackIndex = this.currentTrack;
        }
        this.pendingLoops = loops;
        try {
            this.player = Manager.createPlayer(tracks[trackIndex].getClass().getResourceAsStream(tracks[trackIndex]), "audio/midi");
            this.player.setLoopCount(loops);
            this.player.realize();
            // wait until REALIZED
            while (this.player.getState() != Player.REALIZED) {
            }
            this.player.prefetch();
            // wait until PREFETCHED
            while (this.player.getState() != Player.PREFETCHED) {
            }
            this.currentTrack = trackIndex;
            this.loopCount = loops;
            this.setVolume(this.volume);
        }
        catch (Exception e) {
        }
    }

    /**
     * The clamped level is stored even with no player, so the next play applies it; for example,
     * 150 becomes 100 and -5 becomes 0.
     */
    public void setVolume(int percent) {
        VolumeControl volCtrl;
        if (percent > 100) {
            percent = 100;
        }
        if (percent < 0) {
            percent = 0;
        }
        this.volume = percent;
        if (this.player == null) {
            return;
        }
        if ((volCtrl = (VolumeControl)this.player.getControl("VolumeControl")) != null) {
            volCtrl.setLevel(this.volume);
        }
    }

    public void start() {
        if (this.player == null) {
            return;
        }
        try {
            this.player.start();
        }
        catch (Exception e) {
            // A failed start rebuilds the player from currentTrack and loopCount, but restart does
            // not call start again.
            this.restart();
        }
    }

    public void restart() {
        this.stopPlayer();
        this.closePlayer();
        this.play(this.currentTrack, this.loopCount);
    }

    public void stopPlayer() {
        if (this.player == null) {
            return;
        }
        // Only a started player is stopped.
        if (this.player.getState() == Player.STARTED) {
            try {
                this.player.stop();
            }
            catch (Exception e) {
            }
        }
        // Dropping the reference does not stop a running thread; run keeps polling until player is
        // null.
        if (this.thread != null) {
            this.thread = null;
        }
    }

    public void closePlayer() {
        if (this.player == null) {
            return;
        }
        this.player.deallocate();
        this.player.close();
        // Nulling player is what ends the polling loop in run, which then sets finished.
        this.player = null;
        System.gc();
    }

    public void run() {
        this.play(this.pendingTrack, this.pendingLoops);
        this.start();
        try {
            // Polls every 100 ms; once player is null, finished tells a waiting playTrack that
            // this thread is done.
            while (this.player != null) {
                Thread.sleep(100L);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        this.finished = true;
    }

    /**
     * Only an exact match against the tracks array starts playback, and an unknown name does
     * nothing.
     */
    public void playByName(String filename, int loopCount, int volume) {
        int i = 0;
        while (i < tracks.length) {
            if (tracks[i].equals(filename)) {
                this.playTrack(i, loopCount, volume);
                return;
            }
            ++i;
        }
    }

    public synchronized void playTrack(int trackIndex, int loopCount, int volume) {
        if (this.player != null) {
            // finished is cleared before closing, so the wait below lasts until the old run loop
            // sees player null and sets it again.
            this.finished = false;
            this.closePlayer();
            while (!this.finished) {
                try {
                    Thread.sleep(100L);
                    continue;
                }
                catch (Exception e) {
                }
            }
        }
        this.setVolume(volume);
        // run reads these fields, so they must be set before the thread is started.
        this.pendingTrack = trackIndex;
        this.pendingLoops = loopCount;
        if (this.thread != null) {
            this.thread = null;
        }
        this.thread = new Thread(this);
        this.thread.start();
    }
}
