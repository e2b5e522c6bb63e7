import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet class for the kart game.
 */
public class kart extends MIDlet {
    
    // MIDlet main
    public static kart MAIN;
    
    // Game canvas instance
    public static KartCanvas GAME = null;
    
    // Game main thread
    private static Thread gameThread = null;
    
    public kart() throws IOException {
        // Static handle so other classes can reach the running MIDlet.
        MAIN = this;
    }
    
    /**
     * Called on Start App is triggered.
     */
    public void startApp() throws MIDletStateChangeException {
        
        // A non-null thread means startApp is running again after a pause, so the canvas and
        // thread are built only on the first call; later calls just show the existing canvas.
        if (gameThread == null) {
            GAME = new KartCanvas(this);
            gameThread = new Thread(GAME);
            
            // display new Game
            Display.getDisplay(this).setCurrent(GAME);
            
            // start new game thread 
            gameThread.start();
        } else {
            if (GAME != null) {
                // show the game again
                Display.getDisplay(this).setCurrent(GAME);
            }            
        }
    }
    
    /**
     * Called on Pause App is triggered.
     */
    public void pauseApp() {
    }
    
    /**
     * Called on Destroy App is triggered.
     */
    public void destroyApp(boolean unconditional)
    throws MIDletStateChangeException {
        // Both statics are cleared so the game objects are no longer reachable from here before
        // the collection request.
        if (GAME != null) {
            // drop the game thread reference
            gameThread = null;
            
            // try force-call GC!
            System.gc();
        }
        
        // release game screens
        GAME = null;
        
        // cleanup
        notifyDestroyed();
    }
    
    /**
     * Called on resume app 
     */
    public void resume() {
        // GAME is null before the first startApp and after destroyApp, so this is valid only
        // between them.
        GAME.requestReset();
    }
}
