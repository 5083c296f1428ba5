/*
 * Builds a focusable menu entry on top of FlowLayout: the label goes through an ActionButton laid
 * out centred inside the item, its tag-stripped text is kept as raw text, and sub-items are built
 * recursively from ConditionNode trees. Each item packs two include/exclude byte pairs into one
 * int flag, which matchesLowFlags and matchesHighFlags test against a caller's bit set. The
 * background switches between the style's fill and shadow colors on focus or press.
 */
package com.talbevan.uclient.style;

import android.app.Dialog;
import android.graphics.Canvas;
import android.view.Gravity;

import com.talbevan.uclient.Launcher;
import com.talbevan.uclient.html.HtmlParser;
import com.talbevan.uclient.protocol2.ConditionNode;
import com.talbevan.uclient.ui.ActionButton;
import com.talbevan.uclient.ui.ClientStyle;

import java.util.ArrayList;
import java.util.List;

public class MenuItem2 extends FlowLayout {
	private final int id;
	private final ClientStyle model;

	private Dialog subDialog;
	private List<MenuItem2> subItems;

	private boolean invertedFocusColor;

	private int[] linkedComponentIds;

	private String href;

	private String rawText;

	private final byte type;

	//condition flag
	private int flag;

	private boolean blockGui;

	/**
	 * init runs before create calls setText, so the centred initial gravity is already set when
	 * startLayout resets the line gravity.
	 */
	private MenuItem2(int id, ClientStyle model, byte type, String href) {
        super(false);
        this.id = id;
        this.model = model;
        this.type = type;
        this.href = href;
        init();
    }

	public static MenuItem2 create(int id, ClientStyle model, String text) {
        MenuItem2 item = new MenuItem2(id, model, (byte)0, null);
		item.setText(text,	Launcher.toPercentWidth(80));
		return item;
	}

	public static MenuItem2 create(int id, ClientStyle model, String text, byte type, String href) {
        MenuItem2 item = new MenuItem2(id, model, type, href);
        item.setText(text,	Launcher.toPercentWidth(80));
        return item;
    }

	/**
	 * Removes everything from a < to the next > and then decodes entities with HtmlParser;
	 * "<b>Save</b>" becomes "Save".
	 */
	private String stripHtml(String text) {
        return HtmlParser.decodeEntities(text.replaceAll("<[^>]*>", ""));
    }

	private void init() {
		setWillNotDraw(false);
		setFocusable(!isInactiveType());
		setInitGravity(Gravity.CENTER_HORIZONTAL);
		// Raises the padding on each side to at least 9, converted by Launcher.toPixels.
		setMinPadding(9, 9, 9, 9);
	}

	/**
	 * startLayout must come before measureIn, since it clears old children and sets the wrap
	 * width.
	 */
	public void setText(String text, int width) {
	    ActionButton item = ActionButton.createDefault(model, text);
		startLayout(width);
		item.measureIn(this);
		rawText = stripHtml(text);
	}

	/**
	 * Nodes of type 1 are left out. Every other node becomes an item carrying its args, its
	 * negation as blockGui and its value as flag, with its children converted the same way.
	 */
	public void setSubItems(ConditionNode[] nodes) {
		subItems = new ArrayList<MenuItem2>(nodes.length);
		for (ConditionNode node : nodes) {
		    if (node.getType() != 1) {
    			MenuItem2 item = create(node.getId(), model, node.getLabel(),
    			        node.getType(), node.getText());
    			item.setLinkedComponentIds(node.getArgs());
    			item.setBlockGui(node.isNegated());
    			item.setFlag(node.getValue());
    			item.setSubItems(node.getChildren());
    			subItems.add(item);
		    }
		}
	}

	public boolean isInactiveType() {
	    return ConditionNode.isWideType(type);
	}

	public boolean matchesLowFlags(int flag) {
	    // Bits 8-15 must all be set in flag and bits 0-7 all clear. Example: this.flag 0x0204
	    // accepts 0x02 but rejects 0x06, because bit 2 is set.
	    int incFlag = (this.flag >>> 8) & 0xFF;
	    int excFlag = this.flag & 0xFF;
	    return ((incFlag & flag) == incFlag)
	            && ((~flag & excFlag) == excFlag);
    }

	public boolean isSelectableType() {
	    return ConditionNode.hasValue(type);
	}

	public boolean matchesHighFlags(int flag) {
	    // Same test, with bits 24-31 required and bits 16-23 forbidden.
	    int incFlag = (this.flag >>> 24) & 0xFF;
	    int excFlag = (this.flag >>> 16) & 0xFF;
        return ((incFlag & flag) == incFlag)
                && ((~flag & excFlag) == excFlag);
    }

	public boolean isCheckableType() {
	    return ConditionNode.hasArgs(type);
	}

	public boolean hasHref() {
		return href != null;
	}

	/**
	 * Leaving these empty keeps the children from showing pressed or selected state, while the
	 * item paints its own highlight.
	 */
	protected void dispatchSetPressed(boolean pressed) {
		// pressed state is not passed on to the children
	}

	@Override
	public void dispatchSetSelected(boolean selected) {
		// selected state is not passed on to the children
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}

	public boolean isBlockGui() {
        return blockGui;
    }

	public boolean hasSubItems() {
		return subItems != null && subItems.size() > 0;
	}

	public String getHref() {
		return href;
	}

	@Override
	public int getId() {
		return id;
	}

	public int[] getLinkedIds() {
		return linkedComponentIds;
	}

	public String getRawText() {
		return rawText;
	}

	public Dialog getSubDialog() {
		return subDialog;
	}

	public List<MenuItem2> getSubItems() {
		return subItems;
	}

	public int getType() {
		return type;
	}

	protected void onDraw(Canvas canvas) {
		// XOR with invertedFocusColor swaps which state gets the shadow color. super.onDraw is not
		// called, so no FlowLayout border or stroke is painted.
		canvas.drawColor((isFocused() || isPressed()) ^ invertedFocusColor ?
				model.getShadowColor() : model.getFillColor());
	}

	public void setBlockGui(boolean blockGui) {
        this.blockGui = blockGui;
    }

	public void setFlag(int flag) {
        this.flag = flag;
    }

	public void setInvertedFocusColor(boolean b) {
		this.invertedFocusColor = b;
	}

	public void setLinkedComponentIds(int[] args) {
		this.linkedComponentIds = args;
	}

	public void setSubDialog(Dialog subDialog) {
		this.subDialog = subDialog;
	}
}
