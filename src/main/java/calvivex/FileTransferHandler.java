package calvivex;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.TransferHandler;

/**
 * Transfer handler of the file list: files dropped on the list are added to
 * its list model by their path
 */
public class FileTransferHandler extends TransferHandler {

    private DefaultListModel listModel;

    /**
     * constructor for the transfer handler
     * @param listModel the list model which receives the dropped files
     */
    public FileTransferHandler(DefaultListModel listModel) {
        this.listModel = listModel;
    }

    /**
     * Only a list of files may be dropped on the list
     *
     * @param support the transfer which is offered
     * @return true if the transfer holds a list of files
     */
    @Override
    public boolean canImport(TransferSupport support) {
        return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
    }

    /**
     * Adds the path of every dropped file to the list model, in the order
     * dropped
     *
     * @param support the transfer holding the dropped files
     * @return true if the files were added
     */
    @Override
    public boolean importData(TransferSupport support) {
        // importData can be reached without a prior canImport, as on paste, so the flavor is
        // checked again here; a refused transfer leaves the model untouched.
        if (!canImport(support)) {
            return false;
        }
        try {
            List files = (List) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
            for (int i = 0; i < files.size(); i++) {
                // The model holds strings, so the path text of each File is stored, not the File
                // itself.
                listModel.addElement(files.get(i).toString());
            }
            return true;
        } catch (UnsupportedFlavorException ex) {
            return false;
        } catch (IOException ex) {
            return false;
        }
    }
}
