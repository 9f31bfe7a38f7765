package com.elsadex.ap.testutil;

import com.elsadex.ap.install.AppPackData;
import com.elsadex.ap.install.wizard.widgets.BannerPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * A person at the install wizard. Loaded into the installer's own JVM as a java agent
 * (java -javaagent:driver.jar=script -jar ProvisoPackInstaller.jar), it reads the script file, one step a line,
 * and does each step on the Swing event thread once the screen allows it, printing what it sees:
 * <pre>
 *   screen T    wait for the screen whose banner title is T
 *   dialog T    wait for the dialog titled T
 *   click B     wait until button B (text as shown) is showing and enabled, then click it
 *   press B     click button B as it is now, enabled or not
 *   twice B     wait until button B is enabled, then click it twice at once (a double press)
 *   type N V    type V into the N-th text field showing (0 = first)
 *   tick T      click the check box of pack T in the feature list
 *   see T       wait until a label, text or list entry showing holds T; print it
 *   label T     wait until a label of any screen, shown or since left, holds T; print it
 *   state B     print whether button B is enabled
 * </pre>
 */
public class WizardDriver {
    /**
     * Runs before the installer's main. The daemon thread lets the JVM exit when the installer
     * ends, even in the middle of the script.
     */
    public static void premain(String script) {
        Thread thread = new Thread(() -> run(script), "wizard driver");
        thread.setDaemon(true);
        thread.start();
    }

    private static void run(String script) {
        try {
            for (String step : Files.readAllLines(Paths.get(script))) {
                // Split once, so an argument may hold spaces, and a step with no argument gets an
                // empty one. A blank line is no step and stops the driver.
                String[] word = step.split(" ", 2);
                String arg = word.length > 1 ? word[1] : "";
                switch (word[0]) {
                    case "screen": say("screen: " + until(step, () -> arg.equals(title()) ? arg : null)); break;
                    case "dialog": say("dialog: " + until(step, () -> dialog(arg))); break;
                    case "click": until(step, () -> click(button(arg, true), 1)); break;
                    case "press": until(step, () -> click(button(arg, false), 1)); break;
                    case "twice": until(step, () -> click(button(arg, true), 2)); break;
                    case "type": until(step, () -> type(arg)); break;
                    case "tick": until(step, () -> tick(arg)); break;
                    case "see": say("see: " + until(step, () -> see(arg))); break;
                    case "label": say("label: " + until(step, () -> label(arg))); break;
                    // until waits only for null, so false is an answer while a missing button
                    // keeps polling.
                    case "state": say(arg + " enabled: " + until(step, () -> button(arg, false).isEnabled())); break;
                    default: throw new IllegalArgumentException(step);
                }
            }
        } catch (Throwable e) {
            // Any failure, a timeout included, ends the installer's whole JVM with exit code 3,
            // which is what the test sees.
            say("driver: " + e);
            System.exit(3);
        }
    }

    /** Polls probe on the event thread until it answers (not null), for at most 90 seconds. */
    private static <T> T until(String step, Callable<T> probe) throws Exception {
        // Each poll reads the components on the event thread, waits 100 ms between polls and gives
        // up after 90 s.
        for (long end = System.currentTimeMillis() + 90000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            AtomicReference<T> answer = new AtomicReference<>();
            SwingUtilities.invokeAndWait(() -> {
                try {
                    answer.set(probe.call());
                } catch (Exception e) {
                    // An exception in the probe makes invokeAndWait throw, which ends the script.
                    throw new IllegalStateException(e);
                }
            });
            if (answer.get() != null) {
                return answer.get();
            }
        }
        throw new IllegalStateException("timed out at: " + step + " (screen: " + title() + ")");
    }

    private static void say(String line) {
        System.out.println(line);
        // Flushed per line so the reading test sees each step even if the JVM is killed later.
        System.out.flush();
    }

    private static <T extends Component> List<T> showing(Class<T> type) {
        return collect(type, true);
    }

    private static <T extends Component> List<T> collect(Class<T> type, boolean showingOnly) {
        List<T> found = new ArrayList<>();
        for (Window window : Window.getWindows()) {
            collect(window, type, showingOnly, found);
        }
        return found;
    }

    private static <T extends Component> void collect(Component c, Class<T> type, boolean showingOnly, List<T> found) {
        // A hidden component's children are skipped as well, since none of them is showing.
        if (showingOnly && !c.isShowing()) {
            return;
        }
        if (type.isInstance(c)) {
            found.add(type.cast(c));
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collect(child, type, showingOnly, found);
            }
        }
    }

    private static String title() {
        List<BannerPanel> banners = showing(BannerPanel.class);
        // The title is the text of the first label in the first child of the first showing banner;
        // a different BannerPanel layout breaks these casts.
        return banners.isEmpty() ? null : ((JLabel) ((Container) banners.get(0).getComponent(0)).getComponent(0)).getText();
    }

    private static String dialog(String title) {
        for (Dialog dialog : showing(Dialog.class)) {
            if (dialog.getTitle().equals(title)) {
                return title;
            }
        }
        return null;
    }

    private static AbstractButton button(String text, boolean enabled) {
        for (AbstractButton button : showing(AbstractButton.class)) {
            // With enabled false, the first showing button with exactly this text is taken even if
            // disabled.
            if (text.equals(button.getText()) && (button.isEnabled() || !enabled)) {
                return button;
            }
        }
        return null;
    }

    /** Clicks button times times in one turn of the event thread, after this probe: a dialog it opens does not stop the driver. */
    private static Boolean click(AbstractButton button, int times) {
        if (button == null) {
            return null;
        }
        // Clicks are queued instead of done inside the probe. With twice, both run in one task, so
        // no other event comes between them.
        SwingUtilities.invokeLater(() -> {
            for (int i = 0; i < times; i++) {
                button.doClick(0);
            }
        });
        return true;
    }

    private static Boolean type(String arg) {
        String[] nv = arg.split(" ", 2);
        List<JTextComponent> fields = showing(JTextComponent.class);
        // A non-numeric N, or no value after N, throws and ends the driver.
        int n = Integer.parseInt(nv[0]);
        // N counts every showing text component, areas and panes included, in window and child
        // order. A read-only one at that place keeps polling.
        if (fields.size() <= n || !fields.get(n).isEditable()) {
            return null;
        }
        fields.get(n).setText(nv[1]);
        return true;
    }

    private static Boolean tick(String title) {
        for (JList list : showing(JList.class)) {
            for (int i = 0; i < list.getModel().getSize(); i++) {
                // Every showing list is taken to hold AppPackData; another model fails this cast.
                if (((AppPackData) list.getModel().getElementAt(i)).getTitle().equals(title)) {
                    Rectangle cell = list.getCellBounds(i, i);
                    // Only a press is sent, no release or click, 5 pixels in from the cell's left
                    // edge at mid-height.
                    list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                            cell.x + 5, cell.y + cell.height / 2, 1, false));
                    return true;
                }
            }
        }
        return null;
    }

    private static String label(String text) {
        for (JLabel label : collect(JLabel.class, false)) {
            if (label.getText() != null && label.getText().contains(text)) {
                return label.getText().trim();
            }
        }
        return null;
    }

    private static String see(String text) {
        List<String> shown = new ArrayList<>();
        for (JList list : showing(JList.class)) {
            for (int i = 0; i < list.getModel().getSize(); i++) {
                AppPackData pack = (AppPackData) list.getModel().getElementAt(i);
                // Selection shows as [x] or [ ], so a step such as see [x] Title checks a tick.
                shown.add((pack.isSelected() ? "[x] " : "[ ] ") + pack.getTitle());
            }
        }
        for (JLabel label : showing(JLabel.class)) {
            shown.add(label.getText());
        }
        for (JTextComponent field : showing(JTextComponent.class)) {
            // Tags and non-breaking-space entities become spaces and whitespace runs collapse, so
            // text shown as HTML matches plain text.
            shown.add(field.getText().replaceAll("<[^>]*>|&#160;", " ").replaceAll("\\s+", " "));
        }
        for (String s : shown) {
            if (s != null && s.contains(text)) {
                return s.trim();
            }
        }
        return null;
    }
}
