/*
 * Acts as a screen: a laid-out tree of elements inside a scroll container, plus a menu, an
 * optional script and a tiled background image. show puts the container on screen, calls onShow on
 * each registered Activatable, reloads and starts the script, and applies the background again.
 * hide reverses this and also ages the image cache. replaceChild keeps the Activatable list and
 * the shown state in step with the tree. Layout needs the width given by setWidth, and the shell
 * from createShell must exist before show, hide or setImage use it.
 */
package com.talbevan.uclient.ui;

import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.talbevan.uclient.Launcher;
import com.talbevan.uclient.parser.ScriptEngine;
import com.talbevan.uclient.style.FlowLayout;
import com.talbevan.uclient.style.MenuItem2;
import com.talbevan.uclient.style.ScrollContainer;

import java.util.ArrayList;
import java.util.List;

public class ScriptPanel extends TreeNodeView implements ImageTarget {

    private ScrollContainer shell;
    /**
     * Elements that start and stop with the screen; show, hide and reinitChildren walk this list.
     */
    private final List<Activatable> children = new ArrayList<Activatable>();
    private final ChatBar menu;
    /**
     * Layout width. A value below 1 means it is not set yet: relayout rejects it and refresh skips
     * the layout.
     */
    private int pageWidth;

    /**
     * performMenuClick uses this primary menu target before the fallback one.
     */
    private ChatBar clickMenu;
    private MenuItem2 clickTarget;
    private ChatBar fallbackMenu;
    private MenuItem2 fallbackTarget;

    private ImageBox imageBox;
    private CachedBitmap backgroundImage;

    private ScriptBinding script;
    private ScriptEngine scriptEngine;
    private final int flags;
    /**
     * Set by show and cleared by hide; volatile, so a write is seen by reads on any thread.
     */
    private volatile boolean attached;

    public ScriptPanel(int cId, ClientStyle style) {
        // 30 is 2 + 4 + 8 + 16, so hasScrollBar, hasClock and hasPanelBackground are all true.
        this(cId, style, 30);
    }

    public ScriptPanel(int cId, ClientStyle style, int options) {
        super(cId, style, true);
        this.flags = options;
        menu = new ChatBar(style);

        // Lets children draw into the padding set by setHorizontalPadding.
        setClipToPadding(false);
    }

    private void removeContainer(TreeNode parent) {
        int numNodes = parent.getNumChilds();

        for (int i = 0; i < numNodes; i++) {
            removeElement(parent.getChild(i));
        }
    }

    /**
     * Removes every Activatable in the element's subtree, and the element itself, from the list.
     * Elements that are not in the list are simply not found by remove.
     */
    private void removeElement(Element elem) {
        if (elem instanceof TreeNode) {
            removeContainer((TreeNode) elem);
        }

        if (elem instanceof Activatable) {
            children.remove(elem);
        }
    }

    private void restoreContainer(TreeNode parent) {
        int numNodes = parent.getNumChilds();

        for (int i = 0; i < numNodes; i++) {
            restoreElement(parent.getChild(i));
        }
    }

    private void restoreElement(Element elem) {
        // New elements are started only while the screen is shown, with nested TreeNodes walked
        // before the element itself. This does not add anything to the children list.
        if (attached) {
            if (elem instanceof TreeNode) {
                restoreContainer((TreeNode) elem);
            }

            if (elem instanceof Activatable) {
                ((Activatable) elem).onShow();
            }
        }
    }

    public void relayout() {
        int maxWidth = pageWidth;

        // Unlike refresh, which skips silently, relayout fails at once when setWidth has not given
        // a usable width.
        if (maxWidth < 1) {
            throw new IllegalStateException("Width can't be: " + pageWidth);
        }

        startLayout(maxWidth);
        measureIn(this);
    }

    public void setHorizontalPadding(int leftPadding, int rightPadding) {
        // Only left and right padding are set, each converted by Launcher.toPercentWidth; top and
        // bottom stay 0.
        setPadding(Launcher.toPercentWidth(leftPadding), 0,
                Launcher.toPercentWidth(rightPadding), 0);
    }

    public void setPrimaryMenu(ChatBar menuTarget, MenuItem2 item) {
        clickMenu = menuTarget;
        clickTarget = item;
    }

    public void addChild(Activatable elem) {
        children.add(elem);
    }

    public void createShell(boolean menuHidden) {
        shell = new ScrollContainer(this, menuHidden);
    }

    @Override
    public Element replaceChild(int cId, Element elem) {
        // old is null when no child matched, and removeElement then does nothing with it.
        Element old = super.replaceChild(cId, elem);
        removeElement(old);
        restoreElement(elem);

        return old;
    }

    public void refresh() {
        if (pageWidth < 1) return;
        // The focused view's id is kept across the layout pass, and afterwards focus is requested
        // again for the view with that id.
        int opt = getFocusedViewId();

        startLayout(pageWidth);
        measureIn(this);

        if (isAttached()) {
            invalidate();
        }

        setFocusedViewId(opt);
    }
    
    public void setFallbackMenu(ChatBar menuTarget, MenuItem2 item) {
        fallbackMenu = menuTarget;
        fallbackTarget = item;
    }

    public void invalidateImageBox() {
        if (imageBox != null) {
            imageBox.postInvalidate();
        }
    }
    
    public void resetShell() {
        // The menu-hidden setting carries over to the new container, and the old one is emptied
        // first.
        boolean menuHidden = shell.isMenuHidden();

        shell.removeAllViews();
        shell = new ScrollContainer(this, menuHidden);
    }

    public void show() {
        // attached is set first so that restoreElement, during and after show, starts new
        // elements.
        attached = true;
        shell.setBackgroundColor(getStyle().getBackgroundColor());

        Launcher.setInstanceContentView(shell);

        int len = children.size();

        for (int i = 0; i < len; i++) {
            children.get(i).onShow();
        }

        // The script is reloaded and the engine started on every show.
        if (scriptEngine != null) {
            script.loadScript();

            scriptEngine.start();
        }

        // The remembered image is applied again because hide removed the background drawable.
        if (backgroundImage != null) {
            setImage(backgroundImage);
        }
    }

    public void restore() {
        // Puts the shell back on screen without onShow calls or a script restart, unlike show.
        Launcher.setInstanceContentView(shell);

        if (backgroundImage != null) {
            setImage(backgroundImage);
        }
    }

    public int getFocusedViewId() {
        // -1 when nothing inside has focus, which setFocusedViewId treats as doing nothing.
        return hasFocus() ? findFocus().getId() : -1;
    }

    public ImageBox getImageBox() {
        return imageBox;
    }

    public ChatBar getMenu() {
        return menu;
    }

    public ScriptEngine getScriptEngine() {
        return scriptEngine;
    }

    public ScrollContainer getShell() {
        return shell;
    }

    public void hide() {
        attached = false;
        // Each hidden screen is one tick of the image cache's ageing.
        Launcher.getLoader().ageImages();

        // Clears the background from wherever setImage put it: the panel itself when the value 8
        // flag is set, otherwise the shell.
        if (hasPanelBackground()) {
            setBackgroundDrawable(null);
        } else {
            shell.setBackgroundDrawable(null);
        }

        menu.dismissDialog();
        
        int len = children.size();

        for (int i = 0; i < len; i++) {
            children.get(i).onHide();
        }

        if (scriptEngine != null) {
            scriptEngine.stop();
        }
    }

    public boolean isAttached() {
        return attached;
    }

    public boolean performMenuClick() {
        ChatBar menu;
        MenuItem2 item;

        // The primary menu wins over the fallback. false tells the caller that no menu click was
        // made.
        if (clickMenu != null) {
            menu = clickMenu;
            item = clickTarget;
        } else if (fallbackMenu != null) {
            menu = fallbackMenu;
            item = fallbackTarget;
        } else {
            return false;
        }

        menu.onClick(item);
        return true;
    }

    public void pauseScript() {
        if (scriptEngine != null) {
            scriptEngine.pauseAll();
        }
    }

    public void resumeScript() {
        if (scriptEngine != null) {
            scriptEngine.resumeAll();
        }
    }

    public boolean hasScrollBar() {
        // Tests the value 2 bit of flags; the two checks below test the bits 4 and 8.
        return (flags & 2) == 2;
    }

    public boolean hasClock() {
        return (flags & 4) == 4;
    }

    public boolean hasPanelBackground() {
        return (flags & 8) == 8;
    }

    /**
     * Restarts each element by hiding and then showing it, one element at a time, without changing
     * attached or the script.
     */
    public void reinitChildren() {
        int len = children.size();

        for (int i = 0; i < len; i++) {
            Activatable elem = children.get(i);
            elem.onHide();
            elem.onShow();
        }
    }

    public void setFocusedViewId(int viewId) {
        if (viewId != -1) {
            View view = findViewById(viewId);

            if (view != null) {
                view.requestFocus();
            }
        }
    }

    @Override
    public void setImage(CachedBitmap image) {
        // Images marked keep-alive are ignored and not remembered as the background.
        if (image.isKeepAlive()) return;
        
        backgroundImage = image;
        // The image is remembered even if it yields no drawable, and show and restore apply it
        // again later.
        BitmapDrawable d = backgroundImage.toDrawable();

        if (d != null) {
            // REPEAT in both directions tiles the image over the whole area instead of stretching
            // it.
            d.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

            if (hasPanelBackground()) {
                setBackgroundDrawable(d);
            } else {
                shell.setBackgroundDrawable(d);
            }
        }
    }

    public void setImageBox(ImageBox imageBox) {
        this.imageBox = imageBox;
    }

    public void setScript(ScriptBinding script) {
        this.script = script;
        this.scriptEngine = script.getEngine();
    }

    public void setWidth(int maxWidth) {
        pageWidth = maxWidth;
    }

}
