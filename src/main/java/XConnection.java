/*
 * Application entry point. The constructor builds the GameCanvas, keeps it in a static field other
 * code can reach and makes it the current display. Pausing forwards to the canvas's hideNotify.
 * exitApp drops the canvas reference before telling the platform the application has ended.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class XConnection extends MIDlet
    implements CommandListener
{

    public static GameCanvas screen;

    public XConnection()
    {
        screen = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(screen);
    }

    public void commandAction(Command command, Displayable displayable)
    {
    }

    public void destroyApp(boolean flag)
        throws MIDletStateChangeException
    {
    }

    public void pauseApp()
    {
        screen.hideNotify();
    }

    public void startApp()
        throws MIDletStateChangeException
    {
    }

    public final void exitApp()
    {
        screen = null;
        notifyDestroyed();
    }
    
}
