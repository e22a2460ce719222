package calvivex;

import javax.swing.SwingWorker;
import javax.swing.text.JTextComponent;

/**
 * Background worker bound to a text component meant for log output. It
 * currently does no work.
 * 
 */
public class Logger extends SwingWorker{

    private JTextComponent output;

    /**
     * constructor for the logger
     * @param output the text component where messaes will be printed
     */
    public Logger(JTextComponent output){
        this.output=output;
    }

    /**
     * Returns null at once, so executing this worker finishes without writing anything to the
     * output component.
     */
    @Override
    protected Object doInBackground() {
        //Dummy
        return null;
    }
    
}
