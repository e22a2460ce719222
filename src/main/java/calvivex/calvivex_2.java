package calvivex;

import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingWorker;

public class calvivex_2 extends JFrame {

    private DefaultListModel listModel;
    private FileTransferHandler fth;
	private JButton btnGenerate;
    private JButton btnSearchDestination;
    private JLabel lblDestination;
    private JLabel lblDragHere;
    private JLabel lblJPEGQuality;
    private JLabel lblResizing;
    private JList lstFileList;
    private JScrollPane scrpList;
    private JScrollPane scrpLog;
    private JSlider sldJPEGQuality;
    private JSlider sldResizing;
    private JTextField txtDestination;
    private JTextArea txtLogArea;

    /**
     * Creates new form calvivex_2
     */
    public calvivex_2() {
        //GUI elements
        initComponents();
        // The field stays empty until a destination is chosen, and the worker stops when it finds
        // an empty value.
        txtDestination.setText("");

        //DragNDrop and ListModel
        listModel = new DefaultListModel();
        lstFileList.setModel(listModel);
        // The handler gets the same model, so dropped files land in the list that the worker
        // reads.
        fth = new FileTransferHandler(listModel);
        lstFileList.setTransferHandler(fth);

    }

    /**
     * This method prints a given String into the logging text area and sets the
     * caret in that area to the bottommost line in order to always show the
     * newest message without the user needing to scroll
     *
     * @param text A String holding the message
     */
    public void log(String text) {

        txtLogArea.setText(txtLogArea.getText() + text + "\n");
        txtLogArea.setCaretPosition(txtLogArea.getText().length());
    }

    /**
     * This is the main worker class which operates the program
     */
    class worker extends SwingWorker<String, String> {

        @Override
        public String doInBackground() {

            //If this is true, the user doesn't have selected a directory to zip into
            if (txtDestination.getText().equals("")) {
                log(lang("No_target_path!"));
                // The click handler disabled the button, so every exit path of this method has to
                // enable it again.
                btnGenerate.setEnabled(true);
                return "";
            }

            log(lang("Starting_work"));
            // This is a fixed folder under the system temp directory. It is emptied first so that
            // files left from an earlier run never reach the archive.
            File tempFolder = new File(System.getProperty("java.io.tmpdir") + "/images");
            System.out.println(tempFolder.getAbsoluteFile().toString());
            removeDir(tempFolder);
            tempFolder.mkdir();
            log(lang("created_temporary_directory"));
            // The slider percent becomes a factor, for example 25 gives 0.25. At 0 every size
            // becomes 0 and every file is skipped.
            double scaling = sldResizing.getValue() / 100.0;
            log(lang("rescaling") + sldResizing.getValue() + "%");
            File f = null;
            Image im = null;
            BufferedImage bi = null;
            String filename = null;
            Graphics2D g = null;
            ImageWriter imageWriter = null;
            for (int i = 0; i < listModel.size(); i++) {
                // Each element's toString() is taken as a file path.
                filename = listModel.getElementAt(i).toString();
                f = new File(filename);
                log(lang("processing_file") + filename);
                im = new ImageIcon(filename).getImage();
                log(lang("File_loaded"));
                // The cast truncates toward zero. A 1000x800 picture at 25% gives 250x200, while a
                // 3-pixel side at 25% gives 0.75 and becomes 0. An image whose size is unknown
                // reports -1, which stays negative.
                int newWidth = (int) (im.getWidth(null) * scaling);
                log(lang("New_picture_width") + newWidth);
                int newHeight = (int) (im.getHeight(null) * scaling);
                log(lang("New_picture_height") + newHeight);
                //A file that is no readable picture, or a size below one pixel, cannot be saved
                if (newWidth <= 0 || newHeight <= 0) {
                    log(lang("Picture_could_not_be_saved"));
                    continue;
                }
                // The image has no alpha channel, so transparent areas end up over the black
                // initial fill.
                bi = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
                g = (Graphics2D) bi.getGraphics();
                // Drawing with a target width and height scales the whole picture. A null observer
                // suffices because ImageIcon has already waited for the image to load.
                g.drawImage(im, 0, 0, newWidth, newHeight, null);
                g.dispose();
                log(lang("Adjusted_picture_size"));
                try {
                    Iterator iterator = ImageIO.getImageWritersBySuffix("jpeg");
                    imageWriter = (ImageWriter) iterator.next();
                    JPEGImageWriteParam imageWriteParam = new JPEGImageWriteParam(Locale.getDefault());
                    // Explicit mode has to be set before setCompressionQuality, because in the
                    // default mode that call throws IllegalStateException.
                    imageWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    // The slider runs from 0 to 100, so its value maps onto the 0.0 to 1.0 quality
                    // range, and the default 75 gives 0.75f.
                    imageWriteParam.setCompressionQuality(sldJPEGQuality.getValue() / 100f);
                    IIOImage iioImage = new IIOImage(bi, null, null);
                    // The temp file takes only the source file's name and keeps its extension. Two
                    // sources with the same name in different folders therefore end as one file,
                    // and the later one wins.
                    ImageOutputStream out = ImageIO.createImageOutputStream(new File(tempFolder + "/" + f.getName()));
                    imageWriter.setOutput(out);
                    System.out.println(new File(tempFolder + "/" + f.getName()).getAbsoluteFile().toString());
                    imageWriter.write(null, iioImage, imageWriteParam);
                    out.close();
                    log(lang("Picture_saved"));
                } catch (IOException ex) {
                    log(lang("Picture_could_not_be_saved"));
                }
            }
            f = null;
            im = null;
            bi = null;
            filename = null;
            g = null;
            // imageWriter stays null when the list is empty or when no file got as far as the
            // write step.
            if (imageWriter != null) {
                imageWriter.dispose();
            }
            // Any existing file at the destination is removed before the new archive is written.
            File zipFile = new File(txtDestination.getText());
            zipFile.delete();
            // This must run before the temp folder is removed, because the archive is read from
            // that folder.
            zipFolder(zipFile, tempFolder);
            log(lang("Pictures_zipped_to_file") + " \"" + txtDestination.getText() + "\"");
            removeDir(tempFolder);
            log(lang("Temporary_Folder_removed"));
            log(lang("Done!"));
            btnGenerate.setEnabled(true);
            return "";
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        scrpList = new JScrollPane();
        lstFileList = new JList();
        sldResizing = new JSlider();
        lblResizing = new JLabel();
        lblDestination = new JLabel();
        txtDestination = new JTextField();
        btnSearchDestination = new JButton();
        btnGenerate = new JButton();
        scrpLog = new JScrollPane();
        txtLogArea = new JTextArea();
        lblDragHere = new JLabel();
        lblJPEGQuality = new JLabel();
        sldJPEGQuality = new JSlider();

        // Closing the window ends the JVM, even while a worker is still running.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("calvivex/Bundle");
        setTitle(bundle.getString("GUI_title"));

        // Single selection means the Delete key removes exactly one item.
        lstFileList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        lstFileList.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                lstFileListKeyPressed(evt);
            }
        });
        scrpList.setViewportView(lstFileList);

        sldResizing.setMajorTickSpacing(25);
        sldResizing.setMinorTickSpacing(5);
        sldResizing.setPaintLabels(true);
        sldResizing.setPaintTicks(true);
        sldResizing.setValue(25);

        lblResizing.setText(bundle.getString("New_size"));

        lblDestination.setText(bundle.getString("Destination:"));

        // The field is not editable, so its value only comes from the chooser, which ensures the
        // .zip suffix.
        txtDestination.setEditable(false);
        txtDestination.setText(null);

        btnSearchDestination.setText(bundle.getString("Search_Destination"));
        btnSearchDestination.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSearchDestinationActionPerformed(evt);
            }
        });

        btnGenerate.setText(bundle.getString("Generate_ZIP_archive"));
        btnGenerate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnGenerateActionPerformed(evt);
            }
        });

        txtLogArea.setColumns(20);
        txtLogArea.setEditable(false);
        txtLogArea.setLineWrap(true);
        txtLogArea.setRows(5);
        txtLogArea.setWrapStyleWord(true);
        scrpLog.setViewportView(txtLogArea);

        lblDragHere.setText(bundle.getString("Drag_source_files_here:"));

        lblJPEGQuality.setText(bundle.getString("JPEG_quality:"));

        sldJPEGQuality.setMajorTickSpacing(25);
        sldJPEGQuality.setMinorTickSpacing(5);
        sldJPEGQuality.setPaintLabels(true);
        sldJPEGQuality.setPaintTicks(true);
        sldJPEGQuality.setValue(75);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                .addComponent(scrpLog, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 673, Short.MAX_VALUE)
                .addGroup(Alignment.LEADING, layout.createSequentialGroup()
                .addComponent(lblResizing)
                .addGap(24, 24, 24)
                .addComponent(sldResizing, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED, 130, Short.MAX_VALUE)
                .addComponent(lblJPEGQuality)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(sldJPEGQuality, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addComponent(lblDragHere, Alignment.LEADING)
                .addComponent(scrpList, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 673, Short.MAX_VALUE)
                .addComponent(btnGenerate, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 673, Short.MAX_VALUE)
                .addGroup(Alignment.LEADING, layout.createSequentialGroup()
                .addComponent(lblDestination)
                .addGap(18, 18, 18)
                .addComponent(txtDestination, GroupLayout.DEFAULT_SIZE, 466, Short.MAX_VALUE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(btnSearchDestination)))
                .addContainerGap()));
        layout.setVerticalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblDragHere)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(scrpList, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                .addComponent(sldResizing, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(sldJPEGQuality, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addGroup(layout.createSequentialGroup()
                .addGap(19, 19, 19)
                .addComponent(lblResizing))
                .addGroup(layout.createSequentialGroup()
                .addGap(18, 18, 18)
                .addComponent(lblJPEGQuality)))
                .addGap(17, 17, 17)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                .addComponent(lblDestination)
                .addComponent(btnSearchDestination)
                .addComponent(txtDestination, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(btnGenerate)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(scrpLog, GroupLayout.DEFAULT_SIZE, 130, Short.MAX_VALUE)
                .addContainerGap()));

        pack();
    }// </editor-fold>                        

    private void btnGenerateActionPerformed(ActionEvent evt) {                                            

       //Disable the button to avoid multiple running threads
        btnGenerate.setEnabled(false);

        //Delete the log
        txtLogArea.setText("");

        //Create and execute worker
        worker w = new worker();
        // doInBackground runs on a worker thread, so the window stays responsive during the
        // conversion.
        w.execute();
    }                                           

    /**
     * This method retrieves the localized version of a String
     *
     * @param text The default/English version
     * 
     * @return returns a String containing the localized version or the default
     * String if the localized file is not found
     */
    private String lang(String text) {
        // Every key used must exist in calvivex/Bundle, because getString throws
        // MissingResourceException for an unknown key.
        return ResourceBundle.getBundle("calvivex/Bundle").getString(text);
    }

    /**
     * This method removes the selected directory recursively together with all
     * sub directories and files
     *
     * @param baseFile the directory to be removed
     */
    private void removeDir(File baseFile) {
        if (baseFile.isDirectory()) {
            File[] sub = baseFile.listFiles();
            for (int i = 0; i < sub.length; i++) {
                removeDir(sub[i]);
            }
            // The children go first because a directory can only be deleted once it is empty.
            baseFile.delete();
        } else {
            // A path that does not exist also lands here and only prints the message, as on a
            // first run before the temp folder was ever created.
            if (!baseFile.delete()) {
                System.out.println("Datei nicht l\u00f6schbar: " + baseFile.toString());
            }
        }
    }

    /**
     * This method is used to zip an entire directory (incl. subdirectories)
     * into a zip file
     *
     * @param zipFile the filenname of the newly created archive
     * @param sourceFolder the source directory to be zipped
     * 
     * @return always false
     *
     */
    private boolean zipFolder(File zipFile, File sourceFolder) {
        ZipOutputStream zipStream = null;
        try {
            zipStream = new ZipOutputStream(new FileOutputStream(zipFile));
            // With DEFLATED, entries need no size or CRC set in advance, unlike with STORED.
            zipStream.setMethod(ZipOutputStream.DEFLATED);
            if (sourceFolder.isDirectory()) {
                // Source and base are the same folder, so entry names are relative to it and carry
                // no leading folder name.
                zipFolder(zipStream, sourceFolder, sourceFolder);
            }
        } catch (FileNotFoundException ex) {
            log(lang("Fehler_beim_Zippen."));
            return false;
        } catch (IOException ex) {
            log(lang("Fehler_beim_Zippen."));
            return false;
        } finally {
            try {
                if (zipStream != null) {
                    // Closing finishes the archive by writing its central directory; a stream left
                    // open gives an unreadable file.
                    zipStream.close();
                }
            } catch (IOException ex) {
                log(lang("Zip_Error"));
            }
        }
        return false;
    }

    /**
     * Adds a single file to a zip archive
     *
     * @param stream the outputStream of the archive
     * @param file the file to be added
     * @param baseDir the root directory where the source directory is located
     * (needed to add relative paths)
     */
    private void zipAddFile(ZipOutputStream stream, File file, String baseDir) {
        FileInputStream in = null;
        byte data[] = new byte[1024];
        int read = 0;
        try {
            // The base path plus one separator is cut off the name. With base dir/images and file
            // dir/images/a.jpg the entry becomes a.jpg.
            ZipEntry entry = new ZipEntry(file.toString().replace(baseDir + File.separatorChar, ""));
            in = new FileInputStream(file);
            stream.putNextEntry(entry);
            // read returns -1 at the end of the file. Only the bytes actually read are written,
            // since the last chunk is usually shorter than 1024.
            while ((read = in.read(data, 0, data.length)) != -1) {
                stream.write(data, 0, read);
            }
            stream.closeEntry();
            in.close();
        } catch (Exception e) {
            log(lang("Fehler_beim_Zippen."));
        }
    }

    /**
     * This method constantly adds files and folder to the zip archive
     * recursively
     *
     * @param outStream the outputStream of the archive
     * @param sourceFolder the directory whose contents are added
     * @param baseFolder the root directory used to build relative entry names
     * @return always false
     */
    private boolean zipFolder(ZipOutputStream outStream, File sourceFolder, File baseFolder) {
        // baseFolder is passed unchanged through the recursion, so nested files keep their path
        // from the root, for example sub/b.jpg.
        File[] files = sourceFolder.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                zipAddFile(outStream, files[i], baseFolder.toString());
            } else {
                // Anything that is not a plain file is treated as a directory and descended into.
                zipFolder(outStream, files[i], baseFolder);
            }
        }
        return false;
    }

    /**
     * When the user clicks on the search button, a new JFileChooser is created
     * and the selected file is set in the textfield next to the button
     *
     * @param evt the ActionEvent of the button click (unused)
     */
    private void btnSearchDestinationActionPerformed(ActionEvent evt) {

        //Creates new JFileChooser, sets dialog title from resource bundle
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(lang("DialogTitle"));

        //Gathers the return code from the showDialog-call
        int returnVal = fc.showOpenDialog(null);

        //Puts the location/name of the selected file into the textfield
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            String newVal = fc.getSelectedFile().toString();
            // The check ignores case: "photos.ZIP" is kept as is, while "photos" becomes
            // "photos.zip".
            if (!newVal.toLowerCase().endsWith(".zip")) {
                newVal = newVal + ".zip";
            }
            txtDestination.setText(newVal);
        }
    }

    /**
     * This method trasfers the Delete-Button on the keyboard to delete the
     * element which is selected in the Java listbox
     *
     * @param evt the KeyEvent which shows which key has been preseed
     */
    private void lstFileListKeyPressed(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
            if (listModel.size() > 0) {
                int index = lstFileList.getSelectedIndex();
                if (index >= 0) {
                    listModel.remove(index);
                    // This keeps a selection at the same position. After deleting the last of
                    // three items (index 2) the selection moves to index 1; on an emptied list it
                    // becomes -1, which clears it.
                    index = (index >= listModel.size()) ? listModel.size() - 1 : index;
                    lstFileList.setSelectedIndex(index);
                }
            }
        }
    }

    /**
     * Executes new instance
     * @param args the command line arguments
     */
    public static void main(String args[]) {

        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // The frame is built and shown on the event dispatch thread, where Swing
                // components are meant to be created.
                new calvivex_2().setVisible(true);
            }
        });
    }
}
