/*
 * Drives an installer's window inside this VM. The installer's main is invoked reflectively and
 * the first open frame is taken as its window. Every step then runs in one task on the AWT event
 * thread, where a dispatched ActionEvent is handled at once, so the install has finished before
 * the window is printed.
 */
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.event.ActionEvent;

/**
 * Runs an installer bare, as "java ClickInstall <installer> <folder>": types the folder into its
 * window, presses Install, prints each text the window shows as "shown: <text>", then presses
 * Cancel, which ends the VM.
 */
public class ClickInstall {

    public static void main(String[] args) throws Exception {
        Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        Frame window = Frame.getFrames()[0];
        EventQueue.invokeAndWait(() -> {
            ((TextField) find(window, TextField.class, null)).setText(args[1]);
            press(find(window, Button.class, "Install"));
            print(window);
            // Cancel calls System.exit(0) on the event thread, so invokeAndWait never returns and
            // the VM exits with 0.
            press(find(window, Button.class, "Cancel"));
        });
    }

    static void press(Component button) {
        button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, ((Button) button).getLabel()));
    }

    /**
     * Searches depth first and returns the first match. A non-null label is read as a Button's
     * label, so it is only given with Button.class.
     */
    static Component find(Container container, Class<?> type, String label) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c) && (label == null || label.equals(((Button) c).getLabel()))) {
                return c;
            }
            Component found = c instanceof Container inner ? find(inner, type, label) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void print(Container container) {
        for (Component c : container.getComponents()) {
            if (c instanceof Label label) {
                System.out.println("shown: " + label.getText());
            } else if (c instanceof TextComponent text) {
                System.out.println("shown: " + text.getText());
            } else if (c instanceof Container inner) {
                print(inner);
            }
        }
    }
}
