import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's MIDI tracks.
 */
public final class MidiPlayer  {
    
    public boolean soundEnabled = true;
    private Player player;
    private boolean started;
    
    public MidiPlayer() {
    }
    
    private int getPlayerState() {
        if (player != null) {
            return player.getState();
        }
        // -1 matches none of the Player state constants, so a missing player never satisfies a
        // state check.
        return -1;
    }
    
    private void loadTrack(int iTrack) {
        try {
            // create a new player for the new track
            player = null;
            
            if (iTrack == 0) {
                player = Manager.createPlayer(this.getClass().getResourceAsStream( 
                        "/bgm1_full_wo_intro.mid"), "audio/midi");
            } else if (iTrack == 1) {
                player = Manager.createPlayer(this.getClass().getResourceAsStream( 
                        "/se01.mid"), "audio/midi");
            } else if (iTrack == 2) {
                player = Manager.createPlayer(this.getClass().getResourceAsStream( 
                        "/se02.mid"), "audio/midi");
            } else if (iTrack == 3) {
                player = Manager.createPlayer(this.getClass().getResourceAsStream( 
                        "/se03.mid"), "audio/midi");
            } else if (iTrack == 4) {
                player = Manager.createPlayer(this.getClass().getResourceAsStream( 
                        "/jingle1.mid"), "audio/midi");
            } else if (iTrack == 5) {
                player = Manager.createPlayer(this.getClass().getResourceAsStream( 
                        "/intro_long.mid"), "audio/midi");
            } else {
                player = Manager.createPlayer(this.getClass().getResourceAsStream( 
                        "/se04.mid"), "audio/midi");
            }
            
            // realize and pre-fetch the player
            player.realize();
            player.prefetch();
            
            // set the player is not started, yet
            this.started = false;
        } catch (Exception e) {
            /* ignore */
        }
    }
    
    /**
     * The previous player is always closed first, so only one track is open at a time.
     */
    public final void play(int iTrack, int loopCount) {
        // release the current player 
        release();
        
        // load song track 
        loadTrack(iTrack);
        
        // set loop count
        try {
            // Per Player.setLoopCount, -1 loops indefinitely and 0 is rejected; a failure here is
            // swallowed and the track still starts.
            player.setLoopCount(loopCount);
        } catch (Exception e){
        }
        
        // start play 
        startPlayback();
    }
    
    private void startPlayback() {
        // With sound disabled, play still loads and prefetches the track but never starts it.
        if (!soundEnabled) {
            return;
        }
        
        if (this.started) {
            return;
        }
        
        // bring the player to the prefetched state, then start it
        try {
            // Each pass moves the player one step, UNREALIZED to REALIZED to PREFETCHED, before
            // start is called. A missing player, state -1, returns without starting.
            while (getPlayerState() != Player.PREFETCHED) {
                switch (getPlayerState()) {
                    case Player.UNREALIZED:
                        player.realize();
                        break;
                        
                    case Player.REALIZED:
                        player.prefetch();
                        break;

                    default:
                        return;
                }
            }
            
            // start playback 
            player.start();
            
            // set the volume
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            // Level is on the VolumeControl scale of 0 to 100.
            vc.setLevel(60);
            
            // set the player is started
            this.started = true;
        } catch (Exception e) {
            /* ignore */
        }        
    }
    
    private void stopPlayback() {
        if (!soundEnabled) {
            return;
        }
        
        if (!this.started) {
            return;
        }
        
        try {
            if (getPlayerState() == Player.STARTED) {
                player.stop();
            }
            // Cleared even when the player already stopped on its own, so the next start is not
            // skipped.
            this.started = false;
        } catch (Exception e) {
        }
    }
    
    public final void release() {
        stopPlayback();
        
        // close current player 
        try {
            // With no player loaded, close throws and is caught, leaving release without effect.
            player.close();
            player = null;
            this.started = false;
        } catch (Exception e) {
        }
    }
}
