package CFD.GUI;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Finds the controls of a view and works them as a user does.
 */
public class Controls {

    /**
     * Only direct children of the view are searched, in the view's own order, which callers rely
     * on for get(0) and get(1).
     */
    public static <T> List<T> of(JPanel view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component c : view.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
        }
        return found;
    }

    /**
     * Exact text match; the test fails with the sought text when no button has it.
     */
    public static AbstractButton button(JPanel view, String text) {
        for (AbstractButton b : of(view, AbstractButton.class)) {
            if (b.getText().equals(text)) {
                return b;
            }
        }
        throw new AssertionError(text);
    }

    /** types the text into the field and leaves it */
    public static void type(JTextField field, String text) {
        field.setText(text);
        // setText alone runs no focus code, so each listener's focusLost is called as if the user
        // left the field, with no real focus needed.
        for (FocusListener l : field.getFocusListeners()) {
            l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
        }
    }
}
