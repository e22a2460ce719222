/*
 * Drives the calvivex_2 window through its Swing components: each test builds a fresh frame on the
 * event thread, locates widgets by type and button text with find, triggers them, and polls with
 * waitFor for results that appear asynchronously. The tests share the content pane set in open and
 * the temporary folder. close disposes every frame, so later tests, which take the first JList,
 * JTextField or JSlider found, see only their own window. Button labels and log messages come from
 * the calvivex/Bundle resource bundle rather than literals.
 */
package calvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the window of calvivex 2 as a user would, one test for each job
 */
public class calvivex_2Test {

    private static final ResourceBundle bundle = ResourceBundle.getBundle("calvivex/Bundle");

    /**
     * A new temporary folder is created before each test and deleted after it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Container pane;

    @Before
    public void open() throws Exception {
        // invokeAndWait blocks until pane is assigned, so the test body never sees it unset.
        SwingUtilities.invokeAndWait(() -> pane = new calvivex_2().getContentPane());
    }

    @After
    public void close() {
        // Disposes every frame, including the one opened by main, so dialog lookups by isShowing
        // in later tests cannot pick a stale window.
        for (Frame frame : Frame.getFrames()) {
            frame.dispose();
        }
    }

    @Test
    public void startShowsTheTitledWindow() throws Exception {
        calvivex_2.main(new String[0]);
        // Polls because the frame may not be showing yet when main returns.
        waitFor(() -> Arrays.stream(Frame.getFrames())
                .anyMatch(f -> f.isShowing() && f.getTitle().equals(bundle.getString("GUI_title"))));
    }

    @Test
    public void dropAddsFilePathsInOrderAndRefusesText() throws Exception {
        JList list = find(pane, JList.class, null);
        List<File> files = Arrays.asList(new File("/pics/a.png"), new File("/pics/b.jpg"));
        // Offers only the file-list flavour and returns two File objects; the handler stores each
        // one's toString, so the model holds the paths as given.
        Transferable drop = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.javaFileListFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) {
                return files;
            }
        };
        TransferHandler handler = list.getTransferHandler();
        assertTrue(handler.importData(new TransferHandler.TransferSupport(list, drop)));
        // A StringSelection offers no file-list flavour, so importData refuses it before touching
        // the model, which keeps only the two dropped paths in drop order.
        assertFalse(handler.importData(new TransferHandler.TransferSupport(list, new StringSelection("/pics/c.png"))));
        assertEquals("[/pics/a.png, /pics/b.jpg]", list.getModel().toString());
    }

    @Test
    public void deleteRemovesTheSelectedEntryAndSelectsItsPlace() {
        JList list = find(pane, JList.class, null);
        DefaultListModel model = (DefaultListModel) list.getModel();
        model.addElement("a");
        model.addElement("b");
        model.addElement("c");
        // The event is handed straight to each key listener rather than posted, so it runs
        // synchronously on the test thread and needs no focus.
        KeyEvent delete = new KeyEvent(list, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED);
        list.setSelectedIndex(1);
        // Each row is the model after one Delete and the value then selected: deleting b at index
        // 1 leaves [a, c] with c selected at that index; deleting c leaves [a], and the selection
        // falls back to a, the new last entry.
        String[][] steps = {{"[a, c]", "c"}, {"[a]", "a"}};
        for (String[] step : steps) {
            for (KeyListener listener : list.getKeyListeners()) {
                listener.keyPressed(delete);
            }
            assertEquals(step[0], model.toString());
            assertEquals(step[1], list.getSelectedValue());
        }
    }

    @Test
    public void chosenDestinationEndsInZip() throws Exception {
        JTextField destination = find(pane, JTextField.class, null);
        JButton search = find(pane, JButton.class, bundle.getString("Search_Destination"));
        // Each pair is the name chosen and the expected destination: "out" gains ".zip", while
        // "pics.ZIP" is kept, so the extension check ignores case.
        String[][] names = {{"out", "out.zip"}, {"pics.ZIP", "pics.ZIP"}};
        for (String[] name : names) {
            // invokeLater is used because the click opens a modal dialog that would block
            // invokeAndWait until closed.
            SwingUtilities.invokeLater(search::doClick);
            JDialog dialog = waitFor(() -> (JDialog) Arrays.stream(Window.getWindows())
                    .filter(w -> w instanceof JDialog && w.isShowing()).findFirst().orElse(null));
            assertEquals(bundle.getString("DialogTitle"), dialog.getTitle());
            JFileChooser chooser = find(dialog.getContentPane(), JFileChooser.class, null);
            // approveSelection closes the dialog; the destination text is then polled until it is
            // set.
            SwingUtilities.invokeAndWait(() -> {
                chooser.setSelectedFile(new File(tmp.getRoot(), name[0]));
                chooser.approveSelection();
            });
            waitFor(() -> destination.getText().equals(new File(tmp.getRoot(), name[1]).getPath()));
        }
    }

    @Test
    public void generateZipsScaledJpegs() throws Exception {
        File png = new File(tmp.getRoot(), "a.png");
        File jpg = new File(tmp.getRoot(), "b.jpg");
        // At slider value 50, the 400x200 PNG and the 300x100 JPEG are expected back at 200x100
        // and 150x50.
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        ImageIO.write(new BufferedImage(300, 100, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        // Sits between the pictures, so the run must report it and carry on to b.jpg.
        File text = tmp.newFile("c.txt"); // not a picture
        File zip = new File(tmp.getRoot(), "out.zip");
        DefaultListModel model = (DefaultListModel) find(pane, JList.class, null).getModel();
        model.addElement(png.getPath());
        model.addElement(text.getPath());
        model.addElement(jpg.getPath());
        find(pane, JSlider.class, null).setValue(50); // the resize slider comes first
        find(pane, JTextField.class, null).setText(zip.getPath());
        JTextArea log = find(pane, JTextArea.class, null);
        JButton generate = find(pane, JButton.class, bundle.getString("Generate_ZIP_archive"));
        SwingUtilities.invokeAndWait(generate::doClick);
        // The re-enabled button and a log ending in the done line together mark the end of the
        // background run.
        waitFor(() -> generate.isEnabled() && log.getText().endsWith(bundle.getString("Done!") + "\n"));
        assertTrue(log.getText().contains(bundle.getString("Picture_could_not_be_saved")));
        Path images = Paths.get(System.getProperty("java.io.tmpdir"), "images");
        // /proc/self/fd lists this process's open descriptors on Linux; none may still point into
        // the images folder of the temp directory.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                assertFalse("still open: " + fd, Files.readSymbolicLink(fd).startsWith(images));
            }
        }
        Object[][] pictures = {{"a.png", 200, 100}, {"b.jpg", 150, 50}};
        try (ZipFile archive = new ZipFile(zip)) {
            // Two entries only: the text file adds none, and entries keep the original file names
            // even for the PNG.
            assertEquals(2, archive.size());
            for (Object[] picture : pictures) {
                ImageInputStream in = ImageIO.createImageInputStream(
                        archive.getInputStream(archive.getEntry((String) picture[0])));
                // The reader is chosen from the bytes, not the entry name, so its format name
                // shows the PNG was re-encoded as JPEG.
                ImageReader reader = ImageIO.getImageReaders(in).next();
                reader.setInput(in);
                assertEquals("JPEG", reader.getFormatName());
                assertEquals(picture[1], reader.getWidth(0));
                assertEquals(picture[2], reader.getHeight(0));
            }
        }
    }

    @Test
    public void generateWithoutDestinationOnlyWarns() throws Exception {
        JTextArea log = find(pane, JTextArea.class, null);
        JButton generate = find(pane, JButton.class, bundle.getString("Generate_ZIP_archive"));
        SwingUtilities.invokeAndWait(generate::doClick);
        // Waiting for the button avoids reading the log early; with no destination the log must
        // hold only the warning.
        waitFor(() -> generate.isEnabled());
        assertEquals(bundle.getString("No_target_path!") + "\n", log.getText());
    }

    /**
     * Finds the first component of a type below a container
     *
     * @param root the container searched
     * @param type the type of the component
     * @param text the text of the button sought, or null for any component
     * @return the component, or null if there is none
     */
    private static <T extends Component> T find(Container root, Class<T> type, String text) {
        for (Component c : root.getComponents()) {
            // The cast to AbstractButton runs only when text is given, so text must be passed only
            // for button types.
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
                return type.cast(c);
            }
            // Searches depth-first in component order: a component is checked before its children,
            // and its children before its later siblings.
            if (c instanceof Container) {
                T found = find((Container) c, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Polls for at most ten seconds until a value is there and not false
     *
     * @param value gives the value, null or false while there is none
     * @return the value
     */
    private static <T> T waitFor(Callable<T> value) throws Exception {
        // Deadline ten seconds from now.
        long end = System.currentTimeMillis() + 10000;
        T result;
        // Only null and Boolean.FALSE keep polling; any other value, including a non-Boolean, ends
        // the wait. value is called on the test thread, not the event thread.
        while ((result = value.call()) == null || Boolean.FALSE.equals(result)) {
            // Fails the test with "timed out" once the deadline has passed, after a 20 ms sleep
            // between tries.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        return result;
    }
}
