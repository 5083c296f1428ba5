/*
 * Lets the user pick a file or, when showFiles is false, a directory, shown as an info box above a
 * browse button. initialize must run before measureIn or onOpen: it splits the semicolon-separated
 * extension filter, starts in Download on mounted external storage, and builds the box and button.
 * Opening either launches the system image picker, when jpg or jpeg is among the extensions, or
 * lists the current directory in a dialog whose clicks navigate and re-show it until a path is
 * chosen. Each choice ends in openPath, which stores the selected file, rebuilds the info box and
 * triggers redraws.
 */
package com.talbevan.uclient.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.talbevan.mobitva.R;
import com.talbevan.uclient.Launcher;
import com.talbevan.uclient.style.FlowLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileChooser implements DialogInterface.OnClickListener, PreferenceManager.OnActivityResultListener, View.OnKeyListener,
		View.OnTouchListener, Element {

	private final int cId;
	private final ClientStyle titleStyle;
	private final ClientStyle contentStyle;
	private final String extensionFilter;
	private final String hint;

	/**
	 * Empty until initialize finds a non-empty filter, and an empty array makes matchesFilter
	 * accept every name.
	 */
	private String[] extensions = new String[0];
	private FlowLayout layout;
	private ActionButton infoBox;
	private Button browseButton;
	/**
	 * Names listed in the dialog; the first dirCount are directories and the rest files, which
	 * onClick uses to tell a descent from a pick.
	 */
	private String[] entries;
	private final String caption;
	private boolean imageOnly, showFiles;
	private File currentDir;
	private int dirCount;
	private File selectedFile;
	private FileSaveDialog listener;

	public FileChooser(final int cId, final ClientStyle titleStyle, final ClientStyle contentStyle, final String extensionFilter, final String hint, final String caption) {
		this(cId, titleStyle, contentStyle, extensionFilter, hint, caption, false);
	}

	public FileChooser(final int cId, final ClientStyle titleStyle, final ClientStyle contentStyle, final String extensionFilter, final String hint,
			final String caption, final boolean showFiles) {
		this.cId = cId;
		this.titleStyle = titleStyle;
		this.contentStyle = contentStyle;
		this.extensionFilter = extensionFilter;
		this.hint = hint;
		this.caption = caption;
		this.showFiles = showFiles;
	}

	/**
	 * The dialog last shown by showDialog; onClick dismisses this one, not its parameter, before
	 * acting.
	 */
	private AlertDialog dialog;

	/**
	 * Select appears only in directory mode and only for a writable directory, Up only when a
	 * parent exists, Cancel always. Item clicks reach onClick with their index into entries.
	 */
	private void showDialog(final String title, final String[] items) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(Launcher.getContext());
		builder.setTitle(title);
		builder.setItems(items, this);

		if (!showFiles) {
			if (currentDir.canWrite()) {
				builder.setPositiveButton(R.string.fb_select_btn, this);
			}
		}

		if (currentDir.getParentFile() != null) {
			builder.setNeutralButton(R.string.fb_up_btn, this);
		}
		builder.setNegativeButton(R.string.fb_cancel_btn, this);

		dialog = builder.create();
		Launcher.showDialog(dialog);
	}

	private boolean matchesFilter(final String name) {
		final int cnt = extensions.length;
		if (cnt > 0) {
			for (int i = 0; i < cnt; i++) {
				// Case-sensitive suffix test, so with filter "png;txt" the name a.png matches but
				// a.PNG does not.
				if (name.endsWith(extensions[i])) {
					return true;
				}
			}
		} else {
			return true;
		}
		return false;
	}

	private void openPath(final String path) {
		selectedFile = new File(path);
		final String file = Launcher.getAppResources().getString(R.string.fb_file_capt) + selectedFile.getAbsolutePath();
		infoBox = ActionButton.createDefault(titleStyle, file);
		Launcher.getController().redrawActive();
		if (listener != null) {
			listener.refreshLayout();
		}
	}

	/**
	 * In file mode lists readable subdirectories and readable files passing the filter; in
	 * directory mode only writable subdirectories. A directory that cannot be listed gives an
	 * empty list, and names sort in String order, so uppercase before lowercase.
	 */
	private void refreshEntries() {
		if (showFiles) {
			final List<String> dirs = new ArrayList<String>();
			final List<String> fles = new ArrayList<String>();
			final File[] files = currentDir.listFiles();
			if (files != null) {
				for (final File file : files) {
					final String name = file.getName();
					if (file.canRead()) {
						if (file.isDirectory()) {
							dirs.add(name);
						} else if (matchesFilter(name)) {
							fles.add(name);
						}
					}
				}
				Collections.sort(dirs);
				Collections.sort(fles);
			}
			// directories come first, followed by the matching files
			entries = new String[dirs.size() + fles.size()];
			dirCount = dirs.size();
			for (int i = 0; i < dirCount; i++) {
				entries[i] = dirs.get(i);
			}
			// With 2 directories and 3 files, slots 2 to 4 take files 0 to 2 through i - dirCount.
			for (int i = dirCount; i < entries.length; i++) {
				entries[i] = fles.get(i - dirCount);
			}
		} else {
			final List<String> dirs = new ArrayList<String>();
			final File[] files = currentDir.listFiles();
			if (files != null) {
				for (final File file : files) {
					final String name = file.getName();
					if (file.isDirectory() && file.canWrite()) {
						dirs.add(name);
					}
				}
				Collections.sort(dirs);
			}
			entries = new String[dirs.size()];
			dirCount = dirs.size();
			for (int i = 0; i < dirCount; i++) {
				entries[i] = dirs.get(i);
			}
		}
	}

	public void initialize() {
		if (extensionFilter != null && extensionFilter.length() > 0) {
			extensions = extensionFilter.split(";");
		}
		imageOnly = false;
		for (final String extension : extensions) {
			// Compared case-insensitively here, unlike the endsWith test in matchesFilter.
			if ("jpg".equalsIgnoreCase(extension) || "jpeg".equalsIgnoreCase(extension)) {
				imageOnly = true;
				break;
			}
		}

		// Without mounted storage currentDir stays null: initialize falls back to the caption and
		// onOpen shows a toast instead of the dialog.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			final File root = Environment.getExternalStorageDirectory();
			currentDir = new File(root, "Download");
			if (!currentDir.exists()) {
				currentDir.mkdir();
			}
		}

		layout = new FlowLayout(true);
		layout.setInitGravity(Gravity.CENTER_HORIZONTAL);

		// In directory mode with storage present the start directory is selected at once, so
		// getSelectedFile is non-null before any user action.
		if (showFiles || currentDir == null) {
			infoBox = ActionButton.createDefault(titleStyle, caption);
		} else {
			openPath(currentDir.getAbsolutePath());
		}

		browseButton = new Button(-1, contentStyle, null, hint);
		browseButton.setOnTouchListener(this);
		browseButton.setOnKeyListener(this);
	}

	public void onOpen(final View v) {
		// Image mode ignores currentDir, so it works without mounted storage; 4444 must match the
		// request code checked in onActivityResult.
		if (imageOnly) {
			final Launcher activity = Launcher.getInstance();
			activity.setActivityResultListener(this);
			activity.pickImage(4444);
		} else {
			if (currentDir == null) {
				Toast.makeText(Launcher.getContext(), R.string.fb_fs_not_visible, Toast.LENGTH_LONG).show();
			} else {
				refreshEntries();
				showDialog(currentDir.getAbsolutePath(), entries);
			}
		}
	}

	public void setListener(final FileSaveDialog listener) {
		this.listener = listener;
	}

	@Override
	public void measureIn(final FlowLayout flow) {
		// Lays out the info box, a line break and the button in this chooser's own flow at the
		// parent's content width, then adds that flow to the parent as one item.
		final int width = flow.getContentMaxWidth();
		layout.startLayout(width);
		infoBox.measureIn(layout);
		NewLine.NL.measureIn(layout);
		browseButton.measureIn(layout);
		flow.addToLine(layout, width);
	}

	public File getSelectedFile() {
		return selectedFile;
	}

	@Override
	public int getCId() {
		return cId;
	}

	@Override
	public int getMaxWidth() {
		return -1;
	}

	@Override
	public int getMinWidth() {
		return -1;
	}

	/**
	 * Resolves the picked URI to a file path through the MediaStore DATA column, falling back to
	 * the URI's own path when the query yields no row. The cursor is closed on both branches, and
	 * true is returned for every request code.
	 */
	@Override
	public boolean onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		if (requestCode == 4444 && resultCode == Activity.RESULT_OK && intent != null) {
			final Uri selectedImageUri = intent.getData();
			final Cursor cursor = Launcher.getInstance().getContentResolver().query(selectedImageUri, new String[] { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.MIME_TYPE },
					null, null, null);
			String tmpFile;
			if (cursor != null && cursor.moveToFirst()) {
				tmpFile = cursor.getString(0);
				cursor.close();
			} else {
				if (cursor != null) {
					cursor.close();
				}
				tmpFile = selectedImageUri.getPath();
			}
			if (tmpFile != null) {
				openPath(tmpFile);
			}
		}
		return true;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		this.dialog.dismiss();
		String newPath;
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			return;
		} else if (which == DialogInterface.BUTTON_NEUTRAL) {
			// Up is offered only when a parent exists, so currentDir stays non-null.
			currentDir = currentDir.getParentFile();
		} else if (which == DialogInterface.BUTTON_POSITIVE) {
			newPath = currentDir.getAbsolutePath();
			openPath(newPath);
			return;
		} else {
			// E.g. in /sdcard/Download with entries {a, b, x.txt} and dirCount 2, index 2 opens
			// /sdcard/Download/x.txt while index 0 descends into a.
			newPath = currentDir.getAbsolutePath() + File.separator + entries[which];
			// entries past the directories are files
			if (which >= dirCount) {
				openPath(newPath);
				return;
			}
			currentDir = new File(newPath);
		}
		// Up and descent both rebuild the list and show a fresh dialog for the new directory.
		refreshEntries();
		showDialog(currentDir.getAbsolutePath(), entries);
	}

	@Override
	public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
		// Key down only takes focus and key up opens, so one press opens once; other keys return
		// false and stay with the view.
		if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			int act = event.getAction();
			if (act == KeyEvent.ACTION_DOWN) {
				v.requestFocus();
				return true;
			}
			if (act == KeyEvent.ACTION_UP) {
				onOpen(v);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		// ACTION_MASK strips the pointer index. Secondary pointers report their own down and
		// up codes, so only the first finger's down and up match here.
		int act = event.getAction() & MotionEvent.ACTION_MASK;
		if (act == MotionEvent.ACTION_DOWN) {
			v.requestFocus();
		} else if (act == MotionEvent.ACTION_UP) {
			onOpen(v);
		}
		return true;
	}

}
