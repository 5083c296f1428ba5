/*
 * Exposes a script panel to the interpreter: callObject maps a hashed function name to a panel or
 * host action, and falls back to callInt, which answers the one integer query and throws
 * IllegalArgumentException for any other hash. Arguments are evaluated on the calling interpreter
 * thread. Work that touches widgets or the host is mostly handed to screen.post, so it runs later
 * on the panel's UI thread. Paint requests go to the interpreter environment's paint command list
 * instead. The panel, resource loader and host controller are fixed at construction and shared by
 * all calls.
 */
package com.talbevan.uclient.runtime;

import android.content.res.Resources;

import com.talbevan.mobitva.R;
import com.talbevan.uclient.Launcher;
import com.talbevan.uclient.ResourceHandler;
import com.talbevan.uclient.UiManager;
import com.talbevan.uclient.expr.Node;
import com.talbevan.uclient.expr.NullLiteral;
import com.talbevan.uclient.parser.PaintCommand;
import com.talbevan.uclient.ui.ActionButton;
import com.talbevan.uclient.ui.Button;
import com.talbevan.uclient.ui.Element;
import com.talbevan.uclient.ui.ImageTarget;
import com.talbevan.uclient.ui.ImageWidget;
import com.talbevan.uclient.ui.PopupMenu;
import com.talbevan.uclient.ui.ScriptPanel;

public class ScreenBindings implements NativeObject {

    private final ScriptPanel screen;
    private final ResourceHandler registry;
    /**
     * Read once, when the object is built, so a later change to Launcher's controller is not seen
     * through this field.
     */
    private final UiManager gameHost = Launcher.getController();

    public ScreenBindings(ScriptPanel screen) {
        this.screen = screen;
        this.registry = Launcher.getLoader();
    }

    @Override
    public int callInt(Interpreter interp, String name, int hs, Node[] args) {
        // Only the menu bar height of the panel's shell is answered here. Any other hash reaches
        // the throw below, which is also where unmatched callObject hashes end.
        switch (hs) {
            case 1473578506: {
                return screen.getShell().getMenuBarHeight();
            }
        }
        throw new IllegalArgumentException();
    }

    public ImageWidget createLabel(Integer width, String ident, String href) {
        ImageWidget result = new ImageWidget(width.intValue(), screen.getStyle(), false, false);
        registry.loadImage(ident, result);
        result.setHref(href);
        // The widget is always 23 by 23 and placed at the origin, whatever width is passed; width
        // only goes to the ImageWidget constructor.
        result.setSize(23, 23);
        result.setBounds(0, 0, 23, 23);
        return result;
    }

    public Element getItem(Integer slot) {
        // Returns null when no child has that slot; callObject turns that into
        // NullLiteral.INSTANCE before a script sees it.
        return screen.findChild(slot.intValue());
    }

    public void refresh() {
        screen.invalidateImageBox();
    }

    /**
     * Adds the component to the panel, then lays the panel out again on the UI thread.
     */
    public void replaceItem(Element component) {
        // The child is added on the calling thread and only the layout refresh is deferred, so the
        // refresh runs after the add even while the script thread keeps going.
        screen.addChild(component);
        screen.post(new Runnable() {
            @Override
            public void run() {
                screen.refresh();
            }
        });
    }

    public void bindItem(Integer slot, final String ident) {
        Element el = screen.findChild(slot.intValue());
        // Slots that are empty or not image targets are skipped silently. A cached image is
        // handed over at once, so the load runs on the UI thread.
        if (el instanceof ImageTarget) {
            final ImageTarget image = (ImageTarget) el;
            screen.post(new Runnable() {
                @Override
                public void run() {
                    registry.loadImage(ident, image);
                }
            });
        }
    }

    public void showTitle(String title) {
        // Builds a default ActionButton in the panel's style and appends it through replaceItem,
        // so the same deferred refresh follows.
        replaceItem(ActionButton.createDefault(screen.getStyle(), title));
    }

    @Override
    public Object callObject(Interpreter interp, String name, int hs, Node[] args) {
        switch (hs) {
            case -1888735685: {
                String text = args[0].evaluate(interp).toString();
                // The wait text goes to the host straight from the interpreter thread, unlike the
                // posted cases.
                gameHost.setWaitText(text);
                break;
            }
            case -1675005045: {
                int off = args[0].evaluateInt(interp);
                String ident = args[1].evaluate(interp).toString();

                bindItem(off, ident);
                break;
            }
            case -1640390027: {
                final int off = args[0].evaluateInt(interp);
                Object v = args[1].evaluate(interp);
                // Only a Boolean true yields true; null, strings or numbers all store false. Both
                // values are captured as finals, so the posted write uses what was evaluated now.
                final boolean bv = Boolean.TRUE.equals(v);
                screen.post(new Runnable() {
                    @Override
                    public void run() {
                        gameHost.writeFlag(screen.getCId(), off, bv);
                    }
                });
                break;
            }
            case -1537808036: {
                // The argument must evaluate to an Element, or the cast throws ClassCastException.
                Element c = (Element) args[0].evaluate(interp);
                replaceItem(c);
                break;
            }
            case -1326942519:
                refresh();
                break;
            case -854820401: {
                // This case and the other paint cases differ only in the type code given to
                // PaintCommand. Each one evaluates every argument with evaluateAll and appends the
                // command to the environment's list, which the clear case below empties.
                interp.getEnvironment().addPaintCommand(new PaintCommand((byte) 6, interp.evaluateAll(args)));
                break;
            }
            case -827125928: {
                interp.getEnvironment().addPaintCommand(new PaintCommand((byte) 1, interp.evaluateAll(args)));
                break;
            }
            case -826951352: {
                interp.getEnvironment().addPaintCommand(new PaintCommand((byte) 3, interp.evaluateAll(args)));
                break;
            }
            case -729134585: {
                interp.getEnvironment().addPaintCommand(new PaintCommand((byte) 4, interp.evaluateAll(args)));
                break;
            }
            case -514107969: {
                int arg0 = args[0].evaluateInt(interp);
                Object arg1 = args[1].evaluate(interp);
                Object arg2 = args[2].evaluate(interp);

                // Returns the new widget to the script, unlike most cases here, which return null
                // after the switch.
                return createLabel(Integer.valueOf(arg0), arg1.toString(), arg2.toString());
            }
            case 854034: {
                String title = args[0].evaluate(interp).toString();
                showTitle(title);
                break;
            }
            case 92899676: {
                final String message;
                final int type;
                // One argument means type 0. With two, the type is evaluated before the message,
                // so side effects in the arguments run in that order.
                if (args.length == 1) {
                    message = args[0].evaluate(interp).toString();
                    type = 0;
                } else {
                    type = args[1].evaluateInt(interp);
                    message = args[0].evaluate(interp).toString();
                }
                screen.post(new Runnable() {
                    @Override
                    public void run() {
                        gameHost.openScreenWithText(-1, type, message);
                    }
                });
                break;
            }
            case 451310959: {
                int time = args[0].evaluateInt(interp);
                gameHost.vibrate(time);
                break;
            }
            case 951117504: {
                final String text = args[0].evaluate(interp).toString();
                // Each answer becomes a confirm: href; for example, arguments ok and cancel give
                // confirm:ok and confirm:cancel.
                final String clickYes = "confirm:" + args[1].evaluate(interp).toString();
                final String clickNo = "confirm:" + args[2].evaluate(interp).toString();

                Resources res = Launcher.getAppResources();
                // The labels are resolved from app resources on the script thread; only building
                // and showing the popup are posted.
                final String label0 = res.getString(R.string.script_conf_yes);
                final String label1 = res.getString(R.string.script_conf_no);

                screen.post(new Runnable() {
                    @Override
                    public void run() {
                        // Any id but -1 has the popup open the button's href.
                        Button yes = new Button(0, screen.getStyle(), clickYes, label0);
                        Button no = new Button(1, screen.getStyle(), clickNo, label1);
                        PopupMenu pop = new PopupMenu(0, screen.getStyle(), text);
                        pop.addItem(yes);
                        pop.addItem(no);
                        pop.show();
                    }
                });
                break;
            }
            case 1389555745: {
                interp.getEnvironment().addPaintCommand(new PaintCommand((byte) 2, interp.evaluateAll(args)));
                break;
            }
            case 1392317846: {
                int arg0 = args[0].evaluateInt(interp);
                setCurrentItem(Integer.valueOf(arg0));
                break;
            }
            case 1875222623: {
                // Drops every queued paint command in the current environment.
                interp.getEnvironment().clearPaintCommands();
                break;
            }
            case 1912970862: {
                interp.getEnvironment().addPaintCommand(new PaintCommand((byte) 5, interp.evaluateAll(args)));
                break;
            }
            case 1950456678: {
                Element c = getItem(Integer.valueOf(args[0].evaluateInt(interp)));
                // Scripts receive NullLiteral.INSTANCE, never Java null, for an empty slot.
                return c != null ? c : NullLiteral.INSTANCE;
            }
            default:
                // Unmatched hashes fall to callInt, which either answers the menu bar height or
                // throws.
                return callInt(interp, name, hs, args);
        }

        // Cases that only act return null to the interpreter.
        return null;
    }

    public void setCurrentItem(final Integer id) {
        screen.post(new Runnable() {
            @Override
            public void run() {
                // The id is captured by the posted runnable, and the write is sent with the
                // panel's id only when the UI thread runs it.
                gameHost.writeShortInt(screen.getCId(), id.intValue());
            }
        });
    }

}
