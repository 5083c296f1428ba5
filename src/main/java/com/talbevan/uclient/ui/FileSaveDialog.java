/*
 * Asks the user where and under which name to save an offered file, then reports the answer to the
 * server and shows save progress. show builds the dialog. onClick reads the name; on accept it
 * checks that the name resolves inside the chosen folder and creates the file before sending the
 * result. openOutputStream, setProgress and dismissProgress then serve the transfer. A failed open
 * sets saveFailed, which turns both progress calls into no-ops. The error toast is posted to the
 * UI thread, so the open may run on another thread, and saveFailed is volatile because it is
 * shared across threads.
 */
package com.talbevan.uclient.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.talbevan.mobitva.R;
import com.talbevan.uclient.KeyboardInputType;
import com.talbevan.uclient.Launcher;
import com.talbevan.uclient.SearchKeyListener;
import com.talbevan.uclient.protocol.ClientApi;
import com.talbevan.uclient.style.FlowLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileSaveDialog implements View.OnClickListener {

	private final ClientStyle palette;
	private final ClientStyle buttonPalette;
	private final ClientStyle inputPalette;
	private final ClientStyle titlePalette;

	private Textfield nameInput;
	private FileChooser folderChooser;

	private Dialog confirmDialog;
	private FlowLayout contentView;

	private ActionButton titleView;
	private ActionButton sizeView;
	private Button acceptButton;
	private Button declineButton;

	private String fileName;
	private final int fileSize;

	private ProgressDialog progressDialog;

	private volatile boolean saveFailed;

	public FileSaveDialog(ClientStyle palette, ClientStyle buttonPalette,
			ClientStyle inputPalette, ClientStyle titlePalette,
			String fileName, int fileSize) {
		this.palette = palette;
		this.buttonPalette = buttonPalette;
		this.inputPalette = inputPalette;
		this.titlePalette = titlePalette;
		this.fileName = fileName;
		this.fileSize = fileSize;
	}

	private void layoutContent(FlowLayout layout) {
		folderChooser.measureIn(layout);
		titleView.measureIn(layout);
		nameInput.measureIn(layout);
		sizeView.measureIn(layout);
		layout.setGravityAndRelayout(Gravity.CENTER_HORIZONTAL);
		layout.setGravityAndRelayout(Gravity.CENTER_HORIZONTAL);
		acceptButton.measureIn(layout);
		declineButton.measureIn(layout);
	}

	public void show() {
		final Resources resources = Launcher.getAppResources();
		final String prompt = resources.getString(R.string.fa_not_selected);
		final String selectLabel = resources.getString(R.string.fa_select);
		final String title = resources.getString(R.string.fa_file_title);
		final String size = resources.getString(R.string.fa_size_title) + fileSize;
		final String saveLabel = resources.getString(R.string.fa_save);
		final String cancel = resources.getString(R.string.fa_cancel);

		folderChooser = new FileChooser(-1, titlePalette, buttonPalette, null,
				selectLabel, prompt);
		folderChooser.initialize();
		folderChooser.setListener(this);

		titleView = ActionButton.createDefault(palette, title);
		nameInput = new Textfield(-1, inputPalette, 32, KeyboardInputType.ANY);
		nameInput.setText(fileName);

		sizeView = ActionButton.createDefault(palette, size);

		acceptButton = new Button(-1, buttonPalette, null, saveLabel);
		acceptButton.setOnClickListener(this);
		declineButton = new Button(-1, buttonPalette, null, cancel);
		declineButton.setOnClickListener(this);

		contentView = new FlowLayout(false);
		contentView.setBackgroundColor(palette.getShadowColor());
		contentView.setWillNotDraw(false);

		// The same width is used for the layout and for the dialog window, so the content wraps at
		// the window edge.
		int minLayoutWidth = Launcher.toPercentWidth(85);
		contentView.startLayout(minLayoutWidth);

		layoutContent(contentView);

		confirmDialog = new Dialog(Launcher.getContext(), R.style.dialog);
		confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		confirmDialog.addContentView(contentView, new ViewGroup.LayoutParams(
				minLayoutWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		Launcher.showDialog(confirmDialog);
	}

	public void setProgress(int position) {
		if (saveFailed)
			return;
		// The first progress tick replaces the generic wait indicator with a determinate dialog
		// whose maximum is fileSize, so positions are in the same unit as fileSize.
		if (progressDialog == null) {
			Launcher.getController().hideProgress();
			createProgress();
		}

		progressDialog.setProgress(position);
	}

	/**
	 * Resolves name against the chosen folder and throws IOException unless the canonical result
	 * lies strictly inside it. With folder /a/b, the name ../c resolves to /a/c and is rejected.
	 * An empty name resolves to /a/b itself, which lacks the trailing separator, so it is rejected
	 * too.
	 */
	private File fileInSelectedFolder(String name) throws IOException {
		File folder = new File(String.valueOf(folderChooser.getSelectedFile()))
				.getCanonicalFile();
		File file = new File(folder.getPath() + File.separator + name)
				.getCanonicalFile();
		// The trailing separator keeps a sibling such as /a/bc from passing as a child of /a/b; a
		// root path already ends with one.
		String prefix = folder.getPath().endsWith(File.separator) ? folder
				.getPath() : folder.getPath() + File.separator;
		if (!file.getPath().startsWith(prefix))
			throw new IOException("File is not inside the folder: " + name);
		return file;
	}

	public OutputStream openOutputStream() {
		FileOutputStream os = null;

		try {
			os = new FileOutputStream(fileInSelectedFolder(fileName));
			// A successful open clears an earlier failure, which turns the progress calls back on.
			saveFailed = false;
		} catch (IOException err) {
			Log.e("FileAccept", "createOutputStream", err);

			Launcher.getInstance().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(Launcher.getInstance(),
							R.string.fa_error, Toast.LENGTH_LONG).show();
				}
			});
			saveFailed = true;
		}

		// Returns null when the file could not be opened.
		return os;
	}

	public void createProgress() {
		progressDialog = new ProgressDialog(Launcher.getContext());
		progressDialog.setMax(fileSize);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The dialog cannot be cancelled, so it stays until dismissProgress.
		progressDialog.setCancelable(false);
		progressDialog.setOnKeyListener(new SearchKeyListener());
		progressDialog.setTitle(fileName);
		progressDialog.setMessage(Launcher.getAppResources().getString(
				R.string.fa_loading));
		Launcher.showDialog(progressDialog);
	}

	public void dismissProgress() {
		if (saveFailed)
			return;
		progressDialog.dismiss();
	}

	public void refreshLayout() {
		// Uses the current on-screen width rather than the initial one, so it must run after the
		// view has been laid out; before that the width is 0.
		contentView.startLayout(contentView.getWidth());
		layoutContent(contentView);
		contentView.invalidate();
	}

	@Override
	public void onClick(View v) {
		// An accept first validates the name and creates the file if absent; an invalid name keeps
		// the dialog open. A decline creates nothing.
		fileName = nameInput.getEditableText().toString();

		try {
			if (v == acceptButton) {
				File testFile = fileInSelectedFolder(fileName);
				// Decline skips this check, so whatever name is typed is sent back with the
				// negative answer.
				testFile.createNewFile();
			}
		} catch (IOException err) {
			Toast.makeText(confirmDialog.getContext(),
					R.string.fa_wrong_filename, Toast.LENGTH_LONG).show();
			return;
		}

		ClientApi api = Launcher.getClient();

		if (v == acceptButton) {
			// The wait dialog is shown only before an accept; the first progress tick dismisses it.
			Launcher.getController().showProgress();

			api.transmitFileAcceptResult(fileName, true);
		} else if (v == declineButton) {
			api.transmitFileAcceptResult(fileName, false);
		}

		confirmDialog.dismiss();
	}

}
