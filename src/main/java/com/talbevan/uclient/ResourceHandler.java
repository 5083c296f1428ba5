/*
 * Caches and fetches client resources (images, bitmap fonts, Smiles objects, sounds and scripts)
 * from memory, local files, bundled assets or the server. A lookup checks an in-memory map first,
 * then a file resolved through ResourceType with the external flag. On a miss, the caller is
 * recorded as a waiter and queueDownload sends a request to the server. When the data arrives,
 * cacheImage, storeFont, addSmiles, saveSound or saveScript stores it and completes what was
 * waiting for that source. Cached images expire by a tick counter that ageImages advances, except
 * those marked persistent.
 */
package com.talbevan.uclient;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.talbevan.mobitva.R;
import com.talbevan.uclient.protocol.ClientApi;
import com.talbevan.uclient.protocol2.AnimationData;
import com.talbevan.uclient.protocol2.MonsterData;
import com.talbevan.uclient.runtime.ScriptFunctions;
import com.talbevan.uclient.ui.Border;
import com.talbevan.uclient.ui.BitmapFont;
import com.talbevan.uclient.ui.CachedBitmap;
import com.talbevan.uclient.ui.ClientStyle;
import com.talbevan.uclient.ui.FontHolder;
import com.talbevan.uclient.ui.ImageTarget;
import com.talbevan.uclient.ui.ScriptPanel;
import com.talbevan.uclient.ui.Smiles;
import com.talbevan.uclient.ui.SmilesTarget;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceHandler {
	/**
	 * Keyed by each panel's getCId() through addComponent; lookups that miss return null unless
	 * getComponentOrDefault is used.
	 */
	private final Map<Integer, ScriptPanel> components = new HashMap<Integer, ScriptPanel>();
	/**
	 * Keyed by source string. It is concurrent because loadImage, when called off the main thread,
	 * reaches deliverImage and writes here from that thread.
	 */
	private final Map<String, CachedBitmap> images = new ConcurrentHashMap<String, CachedBitmap>();
	private final Map<Integer, Border> textures = new HashMap<Integer, Border>();
	private final Map<Integer, ClientStyle> resourceTables = new HashMap<Integer, ClientStyle>();
	private final Map<String, BitmapFont> fonts = new ConcurrentHashMap<String, BitmapFont>();
	private final Map<String, Smiles> smilesCache = new ConcurrentHashMap<String, Smiles>();
	/**
	 * Sounds requested from the server because no file existed. The contains check keeps a source
	 * from being requested twice, and saveSound removes it and plays it.
	 */
	private final List<String> pendingSounds = new ArrayList<String>();
	/**
	 * Scripts requested from the server. saveScript removes an entry and then hands the received
	 * code to scriptEngine.
	 */
	private final List<String> pendingScripts = new ArrayList<String>();
	/**
	 * A key present in any of these waiter maps means a download for that source is already
	 * queued, so later callers only join the list; the list is removed once the resource is
	 * delivered.
	 */
	private final Map<String, List<ImageTarget>> imageWaiters = new ConcurrentHashMap<String, List<ImageTarget>>();
	private final Map<String, List<FontHolder>> fontWaiters = new ConcurrentHashMap<String, List<FontHolder>>();
	private final Map<String, List<SmilesTarget>> smilesWaiters = new ConcurrentHashMap<String, List<SmilesTarget>>();
	/**
	 * Parsed from raw resource p by loadProperties; an empty map if it could not be read.
	 */
	private final Map<String, String> properties;
	private final Resources resources = Launcher.getAppResources();
	/**
	 * Placeholder handed to holders while their real image is decoded or downloaded.
	 */
	private final CachedBitmap emptyImage;
	private final ClientStyle defaultResources;
	/**
	 * Set only when importScript has to request a script, so saveScript can pass the arrival to
	 * the same engine.
	 */
	private ScriptFunctions scriptEngine;
	/**
	 * Picks the storage root passed to ResourceType.resolveFile and getDir for every file
	 * operation here.
	 */
	private volatile boolean external;
	/**
	 * While false, images still reach their holders but are not kept in images.
	 */
	private volatile boolean cacheEnabled = true;
	/**
	 * Generation counter stamped on images when used and advanced by ageImages.
	 */
	private short tick;

	public ResourceHandler() {
		this.defaultResources = new ClientStyle(resources.openRawResource(R.raw.c));
		this.properties = loadProperties();
		Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.n200);
		this.emptyImage = new CachedBitmap(bitmap, true);
	}

	public ScriptPanel getComponent(int cId) {
		return components.get(cId);
	}

	/**
	 * Each name is looked up in the bundled properties first, then in System properties; a name
	 * found in neither maps to null. The LinkedHashMap keeps the order of names, and a repeated
	 * name yields one entry.
	 */
	public Map<String, String> resolveProperties(String[] names) {
		Map<String, String> result = new LinkedHashMap<String, String>();

		for (String name : names) {
			String value = properties.get(name);
			if (value == null) {
				value = System.getProperty(name);
			}

			result.put(name, value);
		}

		return result;
	}

	public void refreshComponents() {
		for (ScriptPanel component : components.values()) {
			component.resetShell();
		}
	}

	public void putTexture(int textureId, Border data) {
		textures.put(textureId, data);
	}

	public void putResourceTable(int resourceId, ClientStyle data) {
		resourceTables.put(resourceId, data);
	}

	public void storeFont(AnimationData data) {
		// When isLooping is set, the font is also written to disk so readFont can find it later; a
		// failed write is only logged and the font is still delivered.
		if (data.isLooping()) {
			File file = ResourceType.FONT.resolveFile(data.getSource(), external);
			DataOutputStream output = null;
			try {
				output = new DataOutputStream(new FileOutputStream(file));
				data.writeTo(output);
			} catch (IOException e) {
				Log.e("ResourceHandler", "saveFont", e);
			} finally {
				if (output != null) {
					try {
						output.close();
					} catch (IOException e) {
						Log.e("ResourceHandler", "saveFont", e);
					}
				}
			}
		}

		Bitmap image = BitmapFactory.decodeByteArray(data.getFrameData(), 0, data.getFrameData().length);
		BitmapFont font = new BitmapFont(data, image);
		// Caches the font and completes every FontHolder waiting on this source.
		onFontLoaded(data.getSource(), font);
	}

	public void addSmiles(MonsterData data) {
		// The style table is chosen by the data's level and must already be registered with
		// putResourceTable.
		ClientStyle resourceTable = getResourceTable(data.getLevel());
		Smiles smiles = new Smiles(resourceTable, data.getDropNames(), data.getDropIds(), data.getDropCounts(), data.getDropRates(), data.getAttackRates(),
				data.getDefenses(), data.getResistances(), data.getSprite(), data.getSound(), data.getIcon());
		smiles.setImageSource(data.getTitle());
		// The Smiles object is itself the image target, so it receives the placeholder or cached
		// image now and the real one later.
		loadImage(data.getTitle(), smiles);
		onSmilesLoaded(data.getSource(), smiles);
	}

	public void playSound(String source) {
		File file = ResourceType.SOUND.resolveFile(source, external);
		// A sound present on disk is played at once; otherwise it is requested from the server,
		// and saveSound calls back into this method when it arrives.
		if (file.exists()) {
			MediaPlayer player = new MediaPlayer();
			FileInputStream input = null;
			try {
				input = new FileInputStream(file);
				player.setDataSource(input.getFD());
				player.setVolume(100, 100);
				// The player releases itself when playback ends; on an IOException it is released
				// in the catch block instead.
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer done) {
						done.release();
					}
				});
				player.prepare();
				player.start();
			} catch (IOException e) {
				Log.e("ResourceHandler", "playSound", e);
				player.release();
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						Log.e("ResourceHandler", "playSound", e);
					}
				}
			}
		} else if (!pendingSounds.contains(source)) {
			this.pendingSounds.add(source);
			// queue the download
			queueDownload(ResourceType.SOUND, source);
		}
	}

	public void loadImage(String source, ImageTarget holder) {
		// A null or empty source returns at once and leaves the holder unchanged.
		if (source == null) {
			return;
		} else if (source.length() == 0) {
			return;
		}

		CachedBitmap image = images.get(source);
		if (image == null) {
			File file = ResourceType.IMAGE.resolveFile(source, external);
			// Disk decoding is kept off the UI thread: on the main thread the placeholder is shown
			// now and ImageLoader delivers the real image later through deliverImage.
			if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
				// we are on main thread, spawn a thread
				ImageLoader loader = new ImageLoader(this, source, holder);
				loader.load(file);
				image = emptyImage;
			} else {
				// we are in background, we can load it straight
				image = CachedBitmap.loadFromFile(file);
				deliverImage(source, holder, image);
				return;
			}
		}

		image.setLastUsedTick(tick);
		holder.setImage(image);
	}

	public void deliverImage(String source, ImageTarget holder, CachedBitmap image) {
		// A null image means the file was missing or unreadable. The holder joins the waiters,
		// only the first waiter for a source queues the download, and cacheImage later replaces
		// the placeholder.
		if (image == null) {
			// failed to load image
			List<ImageTarget> wanting = imageWaiters.get(source);
			if (wanting == null) {
				wanting = new ArrayList<ImageTarget>();
				imageWaiters.put(source, wanting);
				// queue the download
				queueDownload(ResourceType.IMAGE, source);
			}

			wanting.add(holder);

			image = emptyImage;
		} else if (cacheEnabled) {
			// succeeded loading image, add it to cache
			images.put(source, image);
		}

		image.setLastUsedTick(tick);
		holder.setImage(image);
	}

	public void loadSmiles(String source, SmilesTarget smiles) {
		if (source == null) {
			return;
		} else if (source.length() == 0) {
			return;
		}

		// There is no disk copy for Smiles, so a miss always waits for addSmiles to deliver the
		// object from the server.
		Smiles waiting = smilesCache.get(source);
		if (waiting == null) {
			List<SmilesTarget> wanting = smilesWaiters.get(source);
			if (wanting == null) {
				wanting = new ArrayList<SmilesTarget>();
				smilesWaiters.put(source, wanting);
				// queue the download
				queueDownload(ResourceType.SMILES, source);
			}

			wanting.add(smiles);
		} else {
			smiles.setSmiles(waiting);
		}
	}

	public void loadFont(String source, FontHolder holder) {
		// Order of lookup: memory, then the font file through readFont, then the server. A font
		// read from disk is put into the memory cache.
		BitmapFont font = fonts.get(source);
		if (font == null) {
			font = readFont(source);
			if (font == null) {
				// The download is queued only while no waiter list exists; addFontWaiter then
				// creates one, so later callers for the same source only wait.
				if (fontWaiters.get(source) == null) {
					// queue the font download
					queueDownload(ResourceType.FONT, source);
				}
			}
		}

		if (font != null) {
			fonts.put(source, font);

			holder.setFont(font);
		} else {
			addFontWaiter(source, holder);
		}
	}

	/**
	 * Import a script.
	 */
	public void importScript(String source, ScriptFunctions scriptEngine) {
		// A stored script is one string read with readUTF and handed to the engine as pending.
		// Otherwise the engine is remembered and the script is requested once, and saveScript
		// completes the import.
		File script = ResourceType.SCRIPT.resolveFile(source, external);
		if (script.exists()) {

			DataInputStream input = null;
			try {
				input = new DataInputStream(new FileInputStream(script));
				String code = input.readUTF();
				scriptEngine.setPending(source, code);
			} catch (IOException e) {
				Log.e("ResourceHandler", "importScript", e);
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						Log.e("ResourceHandler", "importScript", e);
					}
				}
			}

		} else {
			this.scriptEngine = scriptEngine;

			if (!pendingScripts.contains(source)) {
				this.pendingScripts.add(source);
				// queue download
				queueDownload(ResourceType.SCRIPT, source);
			}
		}
	}

	public void saveScript(String source, String code) {
		File file = ResourceType.SCRIPT.resolveFile(source, external);
		DataOutputStream output = null;

		try {
			output = new DataOutputStream(new FileOutputStream(file));
			// writeUTF throws for code whose encoded form exceeds 65535 bytes; that is logged and
			// nothing usable is written.
			output.writeUTF(code);
		} catch (IOException e) {
			Log.e("ResourceHandler", "saveScript", e);
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					Log.e("ResourceHandler", "saveScript", e);
				}
			}
		}

		// Scripts saved from bundled assets are normally not pending, so they are only written to
		// disk.
		if (pendingScripts.remove(source)) {
			// this is echo of the script we wanted so now we can import
			// that
			scriptEngine.setPending(source, code);
		}
	}

	public void cacheImage(String source, boolean save, boolean persistent, byte[] data) {
		CachedBitmap image = new CachedBitmap(persistent, data);
		// The image is stamped with the current tick so the next ageImages sweep does not evict it
		// at once. While caching is on, it is cached before the waiters are notified, so they and
		// later lookups share one instance.
		image.setLastUsedTick(tick);
		if (cacheEnabled) {
			images.put(source, image);
		}

		if (save) {
			// The file is written on a separate ImageSaver thread, so the waiters below are
			// notified without waiting for the disk.
			File file = ResourceType.IMAGE.resolveFile(source, external);

			// save asynchronously
			ImageSaver saver = new ImageSaver();
			saver.saveImage(image, file);
		}

		// Every waiter gets the same instance, and the list is dropped so a later miss queues a
		// new download.
		List<ImageTarget> wanting = imageWaiters.get(source);
		if (wanting != null) {
			for (ImageTarget target : wanting) {
				target.setImage(image);
			}
			imageWaiters.remove(source);
		}
	}

	public void saveRaw(String source, boolean save, byte[] data) {
		if (save) {
			// Raw data is only written to disk; nothing is kept in memory and no waiters are
			// involved.
			File file = ResourceType.RAW.resolveFile(source, external);
			writeBytes(file, data);
		}
	}

	public void saveSound(String source, byte[] data, boolean persistent) {
		File file = ResourceType.SOUND.resolveFile(source, external);
		// Non-persistent sounds are marked with File.deleteOnExit so they are removed when the
		// process exits normally.
		if (!persistent) {
			// mark the file for deletion
			file.deleteOnExit();
		}
		// write the file
		writeBytes(file, data);

		// Plays the sound only if it was requested because playSound found no file.
		if (pendingSounds.remove(source)) {
			// play it
			playSound(source);
		}
	}

	public void setExternal(boolean external) {
		this.external = external;
	}

	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}

	public boolean resourceExists(ResourceType type, String source) {
		return type.resolveFile(source, external).exists();
	}

	public String[] listResources(ResourceType type) {
		List<String> buffer = new ArrayList<String>();
		// Walks the type's directory. Only top-level names go through decodeName, and deeper names
		// are joined raw with File.separator, so a top-level directory decoding to d that holds
		// file f yields d/f.
		collectFiles(type, type.getDir(external), "", buffer, 0);
		return buffer.toArray(new String[buffer.size()]);
	}

	public ScriptPanel getComponentOrDefault(int cId) {
		ScriptPanel panel = getComponent(cId);
		// The fallback panel has id -1, uses the default style and is not added to components.
		if (panel == null) {
			panel = new ScriptPanel(-1, defaultResources);
		}

		return panel;
	}

	public ClientStyle getDefaultResources() {
		return defaultResources;
	}

	/**
	 * Returns null when the file is absent, reading fails or the frame data does not decode to a
	 * bitmap; loadFont treats null as a miss.
	 */
	public BitmapFont readFont(String source) {
		File file = ResourceType.FONT.resolveFile(source, external);
		BitmapFont font = null;
		if (file.exists()) {
			DataInputStream input = null;
			try {
				input = new DataInputStream(new FileInputStream(file));
				AnimationData data = new AnimationData(source);
				data.readFrom(input);

				Bitmap image = BitmapFactory.decodeByteArray(data.getFrameData(), 0, data.getFrameData().length);
				if (image != null) {
					font = new BitmapFont(data, image);
				}
			} catch (IOException e) {
				Log.e("ResourceHandler", "loadFont", e);
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						Log.e("ResourceHandler", "loadFont", e);
					}
				}
			}
		}

		return font;
	}

	public void clearResources(ResourceType type) {
		// Only image type has an in-memory copy dropped here; fonts already in memory stay.
		if (type == ResourceType.IMAGE) {
			// avoid cached images
			this.images.clear();
		}

		File dir = type.getDir(external);
		// Deletes the directory's contents but keeps the directory itself.
		deleteRecursive(dir);
	}

	public void deleteResource(ResourceType type, String source) {
		if (type == ResourceType.IMAGE) {
			// avoid cached images
			this.images.remove(source);
		}

		File file = type.resolveFile(source, external);
		if (file.exists()) {
			file.delete();
		}
	}

	public void clearImages() {
		this.images.clear();
	}

	public void removeComponent(int cId) {
		components.remove(cId);
	}

	public boolean hasImage(String source) {
		return images.containsKey(source);
	}

	public Border getTexture(int textureId) {
		return textures.get(textureId);
	}

	public void clearFonts() {
		this.fonts.clear();
	}

	public boolean hasFont(String source) {
		return this.fonts.containsKey(source);
	}

	public ClientStyle getResourceTable(int tableId) {
		return resourceTables.get(tableId);
	}

	public void ageImages() {
		for (Iterator<Map.Entry<String, CachedBitmap>> iterator = images.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, CachedBitmap> entry = iterator.next();
			CachedBitmap image = entry.getValue();
			// Example: an image stamped at tick 10 survives the sweeps run at ticks 10 through 15
			// (difference up to 5) and is removed at the sweep run at tick 16, unless loadImage or
			// deliverImage stamps it again.
			if (image.isPersistent() || ((tick - image.getLastUsedTick()) <= 5)) {
				continue;
			}

			iterator.remove();
		}

		tick++;
	}

	public void clearAll() {
		// Only memory state is cleared: files on disk, properties, the default style and the
		// external and cacheEnabled flags stay. Holders still waiting are not notified, and since
		// the waiter keys are gone, the next request queues a fresh download.
		components.clear();
		images.clear();
		textures.clear();
		resourceTables.clear();
		fonts.clear();
		smilesCache.clear();
		pendingSounds.clear();
		pendingScripts.clear();
		imageWaiters.clear();
		fontWaiters.clear();
		smilesWaiters.clear();
	}

	public void loadDefaults() {
		// Bundled images and scripts for the screen's size bucket are copied to storage: images
		// through cacheImage (saved, not persistent), scripts through saveScript.
		String dir = densityPath("images");
		loadAssetDir(dir, false);

		dir = densityPath("scripts");
		loadAssetDir(dir, true);
	}

	public void addComponent(ScriptPanel panel) {
		components.put(panel.getCId(), panel);
	}

	private void loadAssetFile(AssetManager manager, String dir, String name, boolean script) {
		InputStream input = null;
		try {
			// An asset that cannot be opened is skipped silently.
			input = manager.open(dir + name);
		} catch (IOException e) {
			// fail silently
			return;
		}

		byte[] tmp = new byte[4096];
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(tmp.length);

		try {

			try {

				int line;
				// A read error leaves the file unsaved, because the data is used only after the
				// loop ends.
				while ((line = input.read(tmp)) != -1) {
					buffer.write(tmp, 0, line);
				}

				byte[] data = buffer.toByteArray();
				if (script) {
					// new String decodes with the platform default charset.
					saveScript(name, new String(data));
				} else {
					cacheImage(name, true, false, data);
				}
			} catch (IOException e) {
				// stop reading file on error
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
					}
				}
			}

		} finally {
			try {
				buffer.close();
			} catch (IOException e) {
			}
		}
	}

	private void collectFiles(ResourceType type, File dir, String parent, List<String> buffer, int depth) {
		// Each plain file becomes one entry; each directory is descended with its name and a
		// separator added to the prefix.
		File[] children = dir.listFiles();
		for (File file : children) {
			String filename = file.getName();
			if (depth == 0) {
				// decode the filename here
				filename = type.decodeName(filename);
			}

			String source = parent + filename;
			if (file.isDirectory()) {
				collectFiles(type, file, source + File.separator, buffer, depth + 1);
				continue;
			}

			buffer.add(source);
		}
	}

	private Map<String, String> loadProperties() {
		DataInputStream input = new DataInputStream(resources.openRawResource(R.raw.p));
		String str = null;

		try {
			try {
				// The whole properties text is stored as one modified-UTF string.
				str = input.readUTF();
			} catch (IOException e) {
				Log.e("ResourceHandler", "readProperties", e);
			} finally {
				input.close();
			}
		} catch (IOException e) {
			Log.e("ResourceHandler", "readProperties", e);
		}

		if (str != null && str.length() > 0) {
			Map<String, String> properties = new HashMap<String, String>();

			String[] lines = str.split("\n");
			for (String line : lines) {
				// Only the first two parts are used, so "host:a:b" gives key host and value a.
				// Lines without a colon are skipped, and a later duplicate key overwrites an
				// earlier one.
				String[] parts = line.trim().split(":");
				if (parts.length > 1) {
					String key = parts[0].trim();
					String value = parts[1].trim();

					properties.put(key, value);
				}
			}

			return properties;
		}

		return Collections.emptyMap();
	}

	/**
	 * One thread per save. The fields are set before Thread.start, so the new thread sees them.
	 */
	private static class ImageSaver implements Runnable {
		private File file;
		private CachedBitmap image;

		public ImageSaver() {
		}

		public void saveImage(CachedBitmap image, File file) {
			this.image = image;
			this.file = file;

			new Thread(this, ImageSaver.class.getSimpleName()).start();
		}

		public void run() {
			image.saveToFile(file);
		}

	}

	/**
	 * Created in loadImage on the main thread, so the Handler binds to the main looper. run
	 * decodes on a worker thread, and handleMessage passes the result, possibly null, to
	 * deliverImage on the main thread.
	 */
	private static class ImageLoader extends Handler implements Runnable {
		private final String name;
		private final ResourceHandler owner;
		private final ImageTarget target;
		private File file;

		public ImageLoader(ResourceHandler owner, String name, ImageTarget target) {
			this.owner = owner;
			this.name = name;
			this.target = target;
		}

		public void load(File file) {
			this.file = file;

			new Thread(this, ImageLoader.class.getSimpleName()).start();
		}

		@Override
		public void handleMessage(Message msg) {
			CachedBitmap image = (CachedBitmap) msg.obj;
			owner.deliverImage(name, target, image);
		}

		public void run() {
			Message msg = obtainMessage(1, CachedBitmap.loadFromFile(file));
			msg.sendToTarget();
		}
	}

	/**
	 * Delete the contents of a directory.
	 * 
	 * @param dir the directory
	 */
	private void deleteRecursive(File dir) {
		// listFiles returns null for a missing directory, so nothing happens. Subdirectories are
		// emptied first because File.delete does not remove a non-empty directory.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File file : children) {
				if (file.isDirectory()) {
					// we have a subdir
					deleteRecursive(file);
				}

				// delete it
				file.delete();
			}
		}
	}

	private void addFontWaiter(String source, FontHolder holder) {
		List<FontHolder> wanting = fontWaiters.get(source);
		if (wanting == null) {
			wanting = new ArrayList<FontHolder>();
			fontWaiters.put(source, wanting);
		}

		wanting.add(holder);
	}

	private void onFontLoaded(String source, BitmapFont font) {
		fonts.put(source, font);

		// Waiters are notified after the font is cached, so a loadFont call made while they run
		// finds it in memory.
		List<FontHolder> wanting = fontWaiters.get(source);
		if (wanting != null) {
			for (FontHolder holder : wanting) {
				holder.setFont(font);
			}
			fontWaiters.remove(source);
		}
	}

	private void onSmilesLoaded(String source, Smiles smiles) {
		smilesCache.put(source, smiles);

		List<SmilesTarget> wanting = smilesWaiters.get(source);
		if (wanting != null) {
			for (SmilesTarget target : wanting) {
				target.setSmiles(smiles);
			}
			smilesWaiters.remove(source);
		}
	}

	private void loadAssetDir(String dir, boolean script) {

		AssetManager assets = resources.getAssets();
		String[] files = new String[0];
		try {
			// The trailing slash from densityPath is stripped for AssetManager.list and kept for
			// opening dir plus name.
			files = assets.list(dir.substring(0, dir.length() - 1));
		} catch (IOException e) {
			// do nothing
		}

		for (String file : files) {
			loadAssetFile(assets, dir, file, script);
		}
	}

	private void writeBytes(File file, byte[] data) {
		// Parent directories are created first so nested sources can be written.
		file.getParentFile().mkdirs();
		FileOutputStream output = null;
		try {
			output = new FileOutputStream(file);
			output.write(data);
		} catch (IOException e) {
			Log.e("ResourceHandler", "saveResource", e);
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					Log.e("ResourceHandler", "saveResource", e);
				}
			}
		}
	}

	private void queueDownload(ResourceType type, String source) {
		// queue the download
		ClientApi client = Launcher.getClient();
		// Sends the type code and source, and flushes at once so the request is not held in the
		// client's buffer.
		client.transmitResourceGet(type.getCode(), source);
		client.flush();
	}

	private String densityPath(String prefix) {
		int minSize = Launcher.getMinContentSize();
		// Example: minimum content size 300 gives "images/240/", 400 gives "images/320/" and 720
		// gives "images/480/"; the trailing slash is relied on by loadAssetDir.
		if (minSize < 320) {
			prefix += "/" + 240 + "/";
		} else if (minSize < 480) {
			prefix += "/" + 320 + "/";
		} else {
			prefix += "/" + 480 + "/";
		}

		return prefix;
	}

}
