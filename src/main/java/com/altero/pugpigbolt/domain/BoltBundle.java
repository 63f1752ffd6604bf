/*
 * Reads one versioned set of config files, either from the app's assets for version 0 or from a
 * numbered directory under the app's files. The byte, string and image loaders all go through one
 * path-checked open. Construction checks that the directory holds config.json, then picks the
 * display locale by probing for strings files, so preferredLocale and localeTag are set before any
 * caller reads them. validate checks the bundle by trying to build the config and theme from it.
 * Images for views are loaded off the caller's thread, downsampled to a requested size and handed
 * back through a main-thread post.
 */
package com.altero.pugpigbolt.domain;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.LocaleList;
import android.util.Size;

import androidx.annotation.Nullable;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

/**
 * A versioned config bundle: config.json, theme.json and the files they name. Version 0 ships
 * with the app in assets/bundle/; version N is unzipped into its container directory and is used
 * from the next launch. String overrides are strings_<language tag>.json or strings_<language>.json,
 * a flat {"resource name": "text"} object, for the preferred locale.
 */
public class BoltBundle
{
    /**
     * Asset folder that holds version 0, so a relative path such as config.json is read from
     * bundle/config.json in the assets.
     */
    private static final String ASSETS_DIR = "bundle";

    public static BoltBundle activeBundle;

    public final int version;
    /**
     * Null for version 0, and every reader takes that as the signal to use the assets instead of
     * the file system.
     */
    private final File dir;

    /** Locale the app shows: the first device locale the bundle has strings for, else the device's. */
    public Locale preferredLocale;
    /**
     * The BCP 47 tag of preferredLocale, such as fr-CA. revalidateLocales resets it together with
     * preferredLocale.
     */
    public String localeTag;

    public BoltBundle(int version)
    {
        this.version = version;
        this.dir = version == 0 ? null : getLocalBundleContainerPathForVersion(version);
        // Only a version on disk is checked here, and version 0 is assumed to be present in the
        // assets. A directory without config.json fails at once instead of at the first read.
        if (dir != null && !new File(dir, "config.json").isFile())
            throw new IllegalStateException("No config bundle version " + version);
        // Runs last because it reads strings files through dir, which must already be set.
        revalidateLocales();
    }

    /**
     * Pure path arithmetic: version 3 maps to bundles/3 under the app's files directory, whether
     * or not that directory exists.
     */
    public static File getLocalBundleContainerPathForVersion(int version)
    {
        return new File(new File(App.getContext().getFilesDir(), "bundles"), Integer.toString(version));
    }

    /** Whether the config and theme build from this bundle. */
    public boolean validate()
    {
        // Building both objects is the check itself. A missing or unparseable file throws inside
        // their constructors and lands in the catch, so the caller gets false instead of an
        // exception.
        try {
            BoltConfig config = new BoltConfig(this);
            // The theme is built against the config just made, from theme.json in this same
            // bundle.
            new BoltTheme(this, config, "theme.json");
            return true;
        } catch (Exception e) {
            App.getLog().w("Config bundle %d is invalid: %s", version, e);
            return false;
        }
    }

    private InputStream open(String relPath) throws IOException
    {
        // Any path containing .. is refused, which keeps reads inside the bundle folder.
        // getFileAsBytes turns this IOException into null, so callers see a refused path the same
        // way as a missing file.
        if (relPath == null || relPath.isEmpty() || relPath.contains(".."))
            throw new IOException("Bad bundle path " + relPath);
        return dir == null ? App.getContext().getAssets().open(ASSETS_DIR + "/" + relPath) : new FileInputStream(new File(dir, relPath));
    }

    /**
     * Returns the whole file's bytes, or null when the path is refused or the file can't be opened
     * or read.
     */
    @Nullable
    public byte[] getFileAsBytes(String relPath)
    {
        // Any IOException from opening or reading yields null. The stream is closed either way by
        // try-with-resources.
        try (InputStream in = open(relPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Appends chunks of up to 8192 bytes, in order, until read reports the end of the
            // stream.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /** The text of a bundle file, null when it is missing. */
    @Nullable
    public String getFileAsString(String relPath)
    {
        byte[] bytes = getFileAsBytes(relPath);
        // Decodes the bytes as UTF-8, whatever encoding the file was written in.
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    @Nullable
    public Typeface getTypeface(String relPath)
    {
        // Any RuntimeException thrown while building the typeface becomes null instead of reaching
        // the caller.
        try {
            return dir == null ? Typeface.createFromAsset(App.getContext().getAssets(), ASSETS_DIR + "/" + relPath)
                    : Typeface.createFromFile(new File(dir, relPath));
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Nullable
    public Drawable getDrawable(String relPath)
    {
        // Decodes at full size with no sampling, unlike getBitmapDrawable. A missing file and
        // bytes that BitmapFactory can't decode both give null.
        byte[] bytes = getFileAsBytes(relPath);
        Bitmap bitmap = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return bitmap == null ? null : new BitmapDrawable(App.getContext().getResources(), bitmap);
    }

    public void revalidateLocales()
    {
        // Walks the device's locale preference list in order and keeps the first locale the bundle
        // has a strings file for. Example: with fr-CA then en-GB on the device and only
        // strings_fr.json in the bundle, fr-CA wins through the language-only fallback and
        // localeTag becomes fr-CA.
        LocaleList locales = LocaleList.getDefault();
        // Cleared first so that a re-run after the device locales change can't keep a stale
        // choice.
        preferredLocale = null;
        for (int i = 0; i < locales.size() && preferredLocale == null; ++i)
            if (stringsFileFor(locales.get(i)) != null)
                preferredLocale = locales.get(i);
        // When no strings file matches, the device default is still used, and
        // loadLocalizedStringBundle then returns an empty map.
        if (preferredLocale == null)
            preferredLocale = Locale.getDefault();
        localeTag = preferredLocale.toLanguageTag();
    }

    @Nullable
    private String stringsFileFor(Locale locale)
    {
        // The full tag is tried before the bare language, so for pt-BR, strings_pt-BR.json beats
        // strings_pt.json. Each probe reads the whole file just to test whether it exists.
        for (String name : new String[]{"strings_" + locale.toLanguageTag() + ".json", "strings_" + locale.getLanguage() + ".json"})
            if (getFileAsBytes(name) != null)
                return name;
        return null;
    }

    /** The string overrides for the preferred locale; empty when the bundle has none. */
    public Map<String, String> loadLocalizedStringBundle()
    {
        Map<String, String> strings = new HashMap<>();
        // Depends on preferredLocale, which the constructor sets. The file name is looked up again
        // here rather than remembered.
        String file = stringsFileFor(preferredLocale);
        if (file != null) {
            JSONObject json = JSONUtils.parse(getFileAsString(file));
            // Every top-level key becomes one map entry, with its value read through
            // JSONUtils.string.
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                strings.put(key, JSONUtils.string(json, key));
            }
        }
        return strings;
    }

    /**
     * Loads an image from the web (http and https, through the app's downloader and its cache) or
     * from the bundle, scaled down to about size, and hands it over on the main thread; null on failure.
     */
    public void getBitmapDrawable(String url, Size size, IRunnableWith<Drawable> callback)
    {
        // A main-looper handler is made on each call, so the callback runs on the main thread
        // whichever thread called this.
        Handler main = new Handler(Looper.getMainLooper());
        // Only these two schemes go to the network. Any other text is taken as a path inside this
        // bundle.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            App.getDownloader().download(url, (response, error) -> {
                byte[] bytes = null;
                if (response != null) {
                    // try-with-resources closes the body even when the response is unsuccessful. A
                    // read failure is swallowed and leaves bytes null.
                    try (ResponseBody body = response.body()) {
                        // A status outside 2xx or a null body leaves bytes null, decode then gives
                        // null, and the callback still fires with null.
                        if (response.isSuccessful() && body != null)
                            bytes = body.bytes();
                    } catch (IOException ignored) {
                    }
                }
                // Decoding happens before the post, so only the finished drawable reaches the main
                // thread.
                Drawable drawable = decode(bytes, size);
                main.post(() -> callback.run(drawable));
            });
        } else {
            // Bundle reads and decoding run on the app's background executor instead of the
            // caller's thread.
            App.INSTANCE.backgroundExecutor.execute(() -> {
                Drawable drawable = decode(getFileAsBytes(url), size);
                main.post(() -> callback.run(drawable));
            });
        }
    }

    @Nullable
    private static Drawable decode(@Nullable byte[] bytes, Size size)
    {
        // Null bytes, from a failed download or a missing file, give null without calling
        // BitmapFactory.
        if (bytes == null)
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass fills in only the image's width and height in options and allocates no
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        options.inSampleSize = 1;
        // Doubles the sample size while one more halving would still cover the target in both
        // dimensions. Example: a 4000x3000 image for 500x400 goes 1, 2, 4 and stops, because
        // 4000/8=500 fits but 3000/8=375 is under 400, so it decodes at 1000x750. A zero width or
        // height keeps the factor at 1, which means a full-size decode.
        while (size.getWidth() > 0 && size.getHeight() > 0
                && options.outWidth / (options.inSampleSize * 2) >= size.getWidth()
                && options.outHeight / (options.inSampleSize * 2) >= size.getHeight())
            options.inSampleSize *= 2;
        // Must be switched off, or the second pass would again return no bitmap.
        options.inJustDecodeBounds = false;
        // Bytes that BitmapFactory can't decode give a null bitmap here, and so a null drawable.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        return bitmap == null ? null : new BitmapDrawable(App.getContext().getResources(), bitmap);
    }
}
