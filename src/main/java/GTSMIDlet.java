/*
 * MIDlet entry point: it keeps itself and one BattleCanvas in static fields, logs total memory in
 * KB then refreshes on start, marks the screen lost on pause, and releases the display before
 * exiting.
 */
import javax.microedition.midlet.MIDlet;

public class GTSMIDlet extends MIDlet {
    public static GTSMIDlet instance;

    public static BattleCanvas map;

    public GTSMIDlet() {
        instance = this;
        map = new BattleCanvas();
    }

    public final void startApp() {        
        BattleCanvas.log("total memeroy="+Runtime.getRuntime().totalMemory()/1024);
        map.refreshScreen();
    }

    public final void pauseApp() {
        BattleCanvas.markScreenLost();
    }

    public final void destroyApp(final boolean unconditional) {
        map.releaseDisplay();
        notifyDestroyed();
    }
}
