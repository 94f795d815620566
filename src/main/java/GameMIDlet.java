/*
 * Starts the game for the phone. The first startApp builds the Game, starts its repaint thread and
 * shows it, and later startApp calls only show it again. destroyApp ends the thread's loop.
 */
import java.io.IOException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// The class the phone starts: it makes the Game, starts its thread and shows it
public class GameMIDlet extends MIDlet {
    Game game;

    protected void startApp() throws MIDletStateChangeException {
        if (game == null) {
            try {
                game = new Game();
            } catch (IOException e) {
                throw new MIDletStateChangeException(e.toString());
            }
            new Thread(game).start();
        }
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            game.running = false;
        }
    }
}
