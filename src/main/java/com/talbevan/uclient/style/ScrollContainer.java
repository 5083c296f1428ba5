/*
 * Hosts a page inside a vertical ScrollView, with the menu bar pinned to the bottom unless hidden.
 * When the menu has a modern chat, its text field is placed above or below the scroll area.
 * onMeasure stores menuBarHeight, textfieldHeight and scrollHeight, and onLayout positions the
 * children from those fields. The static resolveSize helpers also serve FlowLayout's width
 * measurement.
 */
package com.talbevan.uclient.style;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.talbevan.uclient.Launcher;
import com.talbevan.uclient.ui.ChatBar;
import com.talbevan.uclient.ui.ChatPanel;
import com.talbevan.uclient.ui.ScriptPanel;
import com.talbevan.uclient.ui.Textfield;

public class ScrollContainer extends ViewGroup {
	private final boolean menuHidden;
	private ScrollView scrollView;
	private ChatBar menu;
	private int scrollHeight;
	private int menuBarHeight;
	private final ScriptPanel page;
    private int textfieldHeight;

	public ScrollContainer(ScriptPanel page, boolean menuHidden) {
    	super(Launcher.getContext());
    	this.page = page;
        this.menuHidden = menuHidden;
    	initViews();
    }

	/**
	 * UNSPECIFIED gives the default, AT_MOST the smaller of the two values, and EXACTLY or an
	 * unknown mode the spec size. Example: AT_MOST 300 with default 350 gives 300.
	 */
	public static int resolveSize(int measureSpec, int defaultSize) {
		return resolveSizeValue(
				MeasureSpec.getSize(measureSpec),
				MeasureSpec.getMode(measureSpec),
				defaultSize
		);
	}

	public static int resolveSizeValue(int availableSpace, int measureSpecMode,
            int defaultSize) {
		switch (measureSpecMode) {
		case MeasureSpec.UNSPECIFIED:
			return defaultSize;
		case MeasureSpec.AT_MOST:
			return Math.min(defaultSize, availableSpace);
		case MeasureSpec.EXACTLY:
		default:
			return availableSpace;
		}
	}

	private void initViews() {
	    setBackgroundColor(page.getStyle().getPageBackgroundColor());
	    scrollView = new ScrollView(getContext());
        scrollView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // With a scroll bar the page's right padding grows to at least the bar's width, since the
        // bar overlays content inside the scroll view.
        if (page.hasScrollBar()) {
            scrollView.setVerticalFadingEdgeEnabled(true);
            page.setWidth(Launcher.getContentWidth());
            page.setPadding(page.getPaddingLeft(), page.getPaddingTop(),
                    Math.max(page.getPaddingRight(), scrollView.getVerticalScrollbarWidth()),
                    page.getPaddingBottom());
        }
        else {
            scrollView.setVerticalFadingEdgeEnabled(false);
            scrollView.setVerticalScrollBarEnabled(false);
            page.setWidth(Launcher.getContentWidth());
        }
        addView(scrollView);
        // The menu is fetched even when hidden, because measure and layout still ask it for its
        // modern chat.
        menu = page.getMenu();
        ChatPanel modernChat = menu.getModernChat();
        if (modernChat != null) {
            Textfield textfield = modernChat.getTextfield();
            textfield.setWidth(Launcher.getContentWidth());
            // The text field becomes a direct child of this container, not of the scroll view, so
            // it does not scroll with the page.
            addView(textfield);

            modernChat.setPadding(0, 0, scrollView.getVerticalScrollbarWidth(), 0);
        }

        if (!menuHidden) {
            addView(menu);
        }
	    // The page is relaid out before it goes into the scroll view.
	    page.relayout();
        scrollView.addView(page);
    }

    public boolean isMenuHidden() {
        return menuHidden;
    }

    public void disallowIntercept() {
		scrollView.requestDisallowInterceptTouchEvent(true);
	}

	public int getMenuBarHeight() {
        return menuBarHeight;
    }

	public int getScrollHeight() {
        return scrollHeight;
    }

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	int width = r - l;
    	int height = b - t;
    	ChatPanel modernChat = menu.getModernChat();
    	if (modernChat != null) {
            Textfield textfield = modernChat.getTextfield();
            // With isAtTop the scroll view comes first and the text field under it; otherwise the
            // text field is on top and the scroll view is shifted down by its height.
            if (modernChat.isAtTop()) {
                scrollView.layout(0, 0, width, scrollHeight);
                int off = scrollHeight; 
                textfield.layout(0, off, width, off + textfieldHeight);
            }
            else {
                textfield.layout(0, 0, width, textfieldHeight);
                int off = textfieldHeight;
                scrollView.layout(0, off, width, off + scrollHeight);
            }
        }
    	else {
            scrollView.layout(0, 0, width, scrollHeight);
        }
    	if (!menuHidden) {
            menu.layout(0, height - menuBarHeight, width, height);
        }
    	
    	// Tooltips for the page are requested after every layout, once this container has a size.
    	Launcher.getController().showTooltips(page.getCId(), this);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int width = MeasureSpec.getSize(widthMeasureSpec);
    	int height = MeasureSpec.getSize(heightMeasureSpec);

    	int atMostWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
    	int unboundedHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    	
    	// Example: height 800, menu 100 and text field 60 leave scrollHeight 640.
    	if (menuHidden) {
    		menuBarHeight = 0;
    	}
    	else {
    		menu.measure(atMostWidth, unboundedHeight);
    		menuBarHeight = menu.getMeasuredHeight();
    	}
    	
    	scrollHeight = height - menuBarHeight;
    	
    	ChatPanel modernChat = menu.getModernChat();
    	if (modernChat != null) {
            Textfield textfield = modernChat.getTextfield();
            textfield.measure(widthMeasureSpec, unboundedHeight);
            textfieldHeight = textfield.getMeasuredHeight();
            scrollHeight -= textfieldHeight;
            // The chat panel and the page get scrollHeight as their minimum height, so they fill
            // the visible area even when short.
            modernChat.setMinimumHeight(scrollHeight);
        }
    	
    	page.setMinimumHeight(scrollHeight);
    	scrollView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(scrollHeight, MeasureSpec.EXACTLY));

    	setMeasuredDimension(width, height);
    }

	/**
	 * Also empties the scroll view, detaching the page that initViews put there.
	 */
	@Override
	public void removeAllViews() {
		super.removeAllViews();
		scrollView.removeAllViews();
	}
}
