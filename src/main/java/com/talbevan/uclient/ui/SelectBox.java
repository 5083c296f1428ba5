/*
 * A drop-down choice box. It draws the chosen item's text inside a bevelled frame with an arrow,
 * and a click opens a dialog listing RadioButtonItem rows in a scroll view. Picking a row marks it
 * selected, shows its text and closes the dialog. When notifyServer is set, it also sends the
 * screen id, this box's id and the item id. setCurrentItem selects a row without notifying anyone.
 * One listener handles clicks on the box and on every row, telling them apart by the clicked view.
 */
package com.talbevan.uclient.ui;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.talbevan.mobitva.R;
import com.talbevan.uclient.Launcher;
import com.talbevan.uclient.protocol.ClientApi;
import com.talbevan.uclient.style.FlowLayout;
import com.talbevan.uclient.style.RadioButtonItem;

public class SelectBox extends FlowLayout implements View.OnClickListener, Element {

	private final int cId;
	private final ClientStyle colors;

	private final boolean notifyServer;

	private RadioButtonItem selected;

	private final Paint fillPaint = new Paint();
	private final Path arrowPath = new Path();

	private LinearLayout itemContainer;
	private Dialog dropdown;

	private static final LinearLayout.LayoutParams fullWidthParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

	private static final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

	static {
		// The 1-pixel bottom margin leaves a strip of the list background between rows.
		rowParams.bottomMargin = 1;
	}

	public SelectBox(int cId, ClientStyle colors, boolean notifyServer) {
		super(true);
		this.cId = cId;
		this.colors = colors;
		this.notifyServer = notifyServer;

		buildUi();
	}

	private void buildUi() {
		setWillNotDraw(false);
		setFocusable(true);
		setOnClickListener(this);

		setMinPadding(9, 9, 9, 9);

		itemContainer = new LinearLayout(getContext());
		itemContainer.setOrientation(LinearLayout.VERTICAL);
		itemContainer.setBackgroundColor(colors.getBackgroundColor());

		ScrollView scrollView = new ScrollView(getContext());
		scrollView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
		scrollView.setBackgroundColor(colors.getShadowColor());
		scrollView.addView(itemContainer);

		dropdown = new Dialog(getContext(), R.style.dialog);
		dropdown.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dropdown.setCanceledOnTouchOutside(true);

		dropdown.setContentView(scrollView);
	}

	/**
	 * Only one row is selected at a time: the previous one is cleared before the new one is
	 * marked.
	 */
	private void select(RadioButtonItem item) {
		if (selected != null)
			selected.setSelected(false);
		setText(item.getText());
		selected = item;
		selected.setSelected(true);
		selected.invalidate();
	}

	private void setText(String text) {
		ActionButton button = ActionButton.createDefault(colors, text);
		int width = Launcher.toPercentWidth(80);

		// Each selection lays out a fresh label button at the same width the rows use.
		startLayout(width);
		button.measureIn(this);
	}

	public void addItem(int id, String text) {
		RadioButtonItem item = new RadioButtonItem(id, colors);
		item.setMinPadding(9, 9, 9, 9);
		item.setItem(text, Launcher.toPercentWidth(80));
		item.setLayoutParams(rowParams);
		item.setOnClickListener(this);
		int count = itemContainer.getChildCount();
		// The row that was last when the list opened gets its margin back.
		if (count > 0) {
			itemContainer.getChildAt(count - 1).setLayoutParams(rowParams);
		}
		itemContainer.addView(item);
	}

	/**
	 * Returns -1 while no row has been chosen.
	 */
	public int getSelected() {
		if (selected != null)
			return selected.getId();
		return -1;
	}

	/**
	 * Not available for this element.
	 */
	@Override
	public int getMaxWidth() {
		return -1;
	}

	/**
	 * Not available for this element.
	 */
	@Override
	public int getMinWidth() {
		return -1;
	}

	@Override
	public void onClick(View v) {
		if (v == this) {
			int count = itemContainer.getChildCount();
			if (count > 0) {
				// The last row loses its margin while the list is open, so no separator strip
				// shows below it.
				itemContainer.getChildAt(count - 1).setLayoutParams(
						fullWidthParams);
			}
			Launcher.showDialog(dropdown);
		} else {
			// Every other click source is a row, since only the rows and the box itself get this
			// listener.
			RadioButtonItem item = (RadioButtonItem) v;
			int id = item.getId();
			select(item);
			dropdown.dismiss();

			if (notifyServer) {
				ClientApi api = Launcher.getClient();
				int screenId = Launcher.getController().getActiveScreen()
						.getCId();

				// The wait dialog is shown before the combobox action is queued. flush sends it at
				// once.
				Launcher.getController().showProgress();

				api.transmitActionCombobox(screenId, getCId(), id);
				api.flush();
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int width = getWidth();
		final int height = getHeight();

		// The arrow cell is 1.5 times the height wide. Height 40 and width 300 give arrowWidth 60
		// and arrowLeft 240. halfLength 15 then makes a downward triangle whose top edge spans x
		// ±12 at the centre minus 7, with its apex at the centre plus 15.
		int arrowWidth = height * 15 / 10;
		int arrowLeft = width - arrowWidth;

		// Focus or press swaps all four colors, and drawableStateChanged invalidates the view so
		// the swap shows at once.
		boolean focused = isFocused() || isPressed();

		int cFore = focused ? colors.getLinkColor() : colors
				.getBackgroundColor();
		int cFocus = focused ? colors.getFocusColor() : colors
				.getForegroundColor();
		int cBg2 = focused ? colors.getPressedColor() : colors.getBorderColor();
		int cBg = focused ? colors.getFillColor() : colors.getShadowColor();

		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(cBg);
		canvas.drawRect(0, 0, width - 1, height - 1, fillPaint);

		fillPaint.setStyle(Paint.Style.STROKE);
		fillPaint.setColor(cFore);
		// Three nested one-pixel rectangles, each inset by one, draw a three-pixel frame around
		// the text area and a separate one around the arrow cell.
		canvas.drawRect(0, 0, arrowLeft - 1, height - 1, fillPaint);
		canvas.drawRect(arrowLeft, 0, width - 1, height - 1, fillPaint);
		fillPaint.setColor(cFocus);
		canvas.drawRect(1, 1, arrowLeft - 2, height - 2, fillPaint);
		canvas.drawRect(arrowLeft + 1, 1, width - 2, height - 2, fillPaint);
		fillPaint.setColor(cBg2);
		canvas.drawRect(2, 2, arrowLeft - 3, height - 3, fillPaint);
		canvas.drawRect(arrowLeft + 2, 2, width - 3, height - 3, fillPaint);

		int arrowCenterX = arrowLeft + arrowWidth / 2;
		int arrowCenterY = height / 2;
		int halfLength = arrowWidth / 4;
		arrowPath.reset();
		arrowPath.moveTo(arrowCenterX - halfLength * 86 / 100, arrowCenterY
				- halfLength / 2);
		arrowPath.lineTo(arrowCenterX + halfLength * 86 / 100, arrowCenterY
				- halfLength / 2);
		arrowPath.lineTo(arrowCenterX, arrowCenterY + halfLength);
		arrowPath.close();

		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(cFocus);
		canvas.drawPath(arrowPath, fillPaint);
		fillPaint.setStyle(Paint.Style.STROKE);
		fillPaint.setColor(colors.getLinkColor());
		canvas.drawPath(arrowPath, fillPaint);
	}

	@Override
	public void measureIn(FlowLayout layout) {
		// The box always asks for the layout's full content width.
		layout.addToLine(this, layout.getContentMaxWidth());
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}

	@Override
	public int getCId() {
		return cId;
	}

	public void setCurrentItem(int index) {
		// An out-of-range index is ignored and leaves the current selection unchanged.
		if (index >= 0 && index < itemContainer.getChildCount()) {
			select((RadioButtonItem) itemContainer.getChildAt(index));
		}
	}

}
