package installshield.jshield.runtime;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The installer's window.  The installer hands it the info stream and itself through equals()
 * and shows it through toString().  The installer's own methods are reached by reflection, since
 * every installer has its own class name.
 */
public class InfoContainer extends WindowAdapter implements ActionListener {

    private String info;
    private Object installer;
    private TextField folder;
    private Button install;
    private Label result;

    /** Takes {info stream, installer}; the info text is read at once, as the file closes next. */
    public boolean equals(Object params) {
        Object[] p = (Object[]) params;
        try {
            // This reads to the end of the info stream.
            info = new String(((InputStream) p[0]).readAllBytes(), "UTF-8");
        }
        catch (IOException e) {
            System.err.println("Failed to read the info data: " + e);
            return false;
        }
        installer = p[1];
        return true;
    }

    /** Opens the window; returns null where no window can be shown. */
    public String toString() {
        try {
            String appName = (String) call("appName");
            Frame frame = new Frame(appName);
            Panel about = new Panel(new GridLayout(0, 1));
            about.add(new Label(appName));
            about.add(new Label((String) call("compName")));
            about.add(new Label((String) call("compURL")));
            about.add(new Label((String) call("copyright")));
            frame.add(about, BorderLayout.NORTH);
            TextArea text = new TextArea(info, 12, 60, TextArea.SCROLLBARS_VERTICAL_ONLY);
            text.setEditable(false);
            frame.add(text, BorderLayout.CENTER);

            Panel controls = new Panel(new GridLayout(0, 1));
            // The default folder is one named after the application in the user's home.
            folder = new TextField(new File(System.getProperty("user.home"), appName).getPath(), 40);
            controls.add(folder);
            Panel buttons = new Panel(new FlowLayout());
            install = new Button("Install");
            install.addActionListener(this);
            buttons.add(install);
            Button cancel = new Button("Cancel");
            cancel.addActionListener(this);
            buttons.add(cancel);
            controls.add(buttons);
            result = new Label();
            controls.add(result);
            frame.add(controls, BorderLayout.SOUTH);

            frame.addWindowListener(this);
            frame.pack();
            frame.setVisible(true);
            return appName;
        }
        catch (HeadlessException e) {
            return null;
        }
        catch (ReflectiveOperationException e) {
            System.err.println("Failed to ask the installer: " + e);
            return null;
        }
    }

    /** Install runs the install into the folder that the field names; Cancel ends the program. */
    public void actionPerformed(ActionEvent e) {
        // Any source but Install is Cancel, and System.exit does not return, so the rest runs only
        // for Install.
        if (e.getSource() != install) {
            System.exit(0);
        }
        // ActionContainer reads the folder from this property; making it absolute resolves typed
        // relative paths against user.dir now.
        System.getProperties().put("install.dir", new File(folder.getText()).getAbsolutePath());
        boolean done;
        try {
            done = ((Boolean) call("createUninstaller")).booleanValue();
        }
        catch (ReflectiveOperationException failed) {
            System.err.println("Failed to run the install: " + failed);
            done = false;
        }
        // the installer's file is closed after one install, so there is no second
        install.setEnabled(false);
        result.setText(done ? "Installation is complete." : "Installation failed.");
    }

    /**
     * Closing the window ends the program, as Cancel does.
     */
    public void windowClosing(WindowEvent e) {
        System.exit(0);
    }

    /**
     * getMethod finds only public methods, and a non-public installer class makes invoke fail with
     * a ReflectiveOperationException.
     */
    private Object call(String method) throws ReflectiveOperationException {
        return installer.getClass().getMethod(method).invoke(installer);
    }
}
