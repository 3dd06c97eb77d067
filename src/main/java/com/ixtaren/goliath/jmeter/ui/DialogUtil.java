package com.ixtaren.goliath.jmeter.ui;

import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Encapsulates auxiliary UI functions
 *
 */
public final class DialogUtil {

    private DialogUtil() {
    }

    /**
     * Available for setting parent UI component.
     * @return JFrame or null if current top frame not found.
     */
    public static JFrame getTopJFrame(){
        JFrame topJFrame = null;
        Frame topFrame = getTopFrame();
        if (topFrame instanceof JFrame) {
            topJFrame = (JFrame) topFrame;
        }
        return topJFrame;
    }

    public static void showDialog(JDialog dialog){
        // A null parent makes Swing centre the dialog on the screen.
        dialog.setLocationRelativeTo(getTopJFrame());
        // Modal dialogs block here until they close.
        dialog.setVisible(true);
    }

    /**
     * Prefers the frame that holds keyboard focus, then the first known frame, and returns null
     * when none exist.
     */
    private static Frame getTopFrame() {
        Frame[] frames = Frame.getFrames();
        for (Frame frame : frames) {
            if (frame.getFocusOwner() != null) {
                return frame;
            }
        }
        if (frames.length > 0) { // we didn't find the owner
            return frames[0];
        } else {
            return null;
        }
    }
}
