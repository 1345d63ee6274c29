/*
 * Loads a splash-screen promotion within a fixed time budget. load posts a timeout to the main
 * thread that delivers whatever result is cached, and queues a background task on a shared
 * single-thread executor. That task reads the stored config and image, then fetches the remote
 * config and image, saves the config with its fetch time, prunes old images, and posts its result
 * to the main thread. deliver runs on the main thread and passes only the first result that
 * reaches it to the callback. close stops any later delivery.
 */
package com.example.zuizhongban.promotion;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zhouyou.http.https.HttpsUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class SplashPromotionRepository implements AutoCloseable {
    private static final String TAG = "SplashPromotion";
    public static final String CONFIG_URL =
            "https://app.example/changevoice/wechat/app-splash/config";
    /**
     * Milliseconds after load at which the cached result is delivered, even if the network task
     * has not finished.
     */
    public static final long LOAD_BUDGET_MS = 1200L;
    /**
     * The 3 MiB cap (3,145,728 bytes) bounds both the image download in fetch and the file size
     * that validImage accepts.
     */
    private static final int MAX_IMAGE_BYTES = 3 * 1024 * 1024;
    /**
     * A stored config fetched more than 7 days ago (604,800,000 ms) is treated as disabled by
     * readCache.
     */
    private static final long CACHE_MAX_AGE_MS = TimeUnit.DAYS.toMillis(7);
    /**
     * Static and single-threaded, so load tasks from every instance run one at a time, in the
     * order they are submitted.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    public interface Callback { void onLoaded(Ready ready); }
    public static final class Ready {
        public final SplashPromotion config;
        public final File image;
        Ready(SplashPromotion config, File image) { this.config = config; this.image = image; }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final SharedPreferences preferences;
    private final File directory;
    private final String configUrl;
    private final OkHttpClient client;
    private Callback callback;
    /**
     * delivered and callback are only touched on the main thread. closed is volatile because the
     * IO task also reads it.
     */
    private boolean delivered;
    private volatile boolean closed;
    /**
     * Starts as disabled, so a timeout that fires before the IO task has read the cache delivers
     * no promotion. The IO task later replaces this value with readCache's result.
     */
    private volatile Ready cached = new Ready(SplashPromotion.disabled(), null);

    public SplashPromotionRepository(Context context) {
        this(context, CONFIG_URL, "app_splash");
    }

    /**
     * Package-private constructor. storeName names both the SharedPreferences file and the image
     * subdirectory of the app's files dir.
     */
    SplashPromotionRepository(Context context, String configUrl, String storeName) {
        preferences = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
        directory = new File(context.getFilesDir(), storeName);
        this.configUrl = configUrl;
        // callTimeout caps each whole request at 3 seconds, body included, which is well over the
        // 1.2 second budget. followSslRedirects(false) refuses redirects that switch between http
        // and https.
        OkHttpClient.Builder builder = MyApplication.useServerSetting(new OkHttpClient.Builder())
                .connectTimeout(2, TimeUnit.SECONDS)
                .readTimeout(2, TimeUnit.SECONDS)
                .callTimeout(3, TimeUnit.SECONDS)
                .followSslRedirects(false);
        // The bundled root certificate feeds HttpsUtils to build the socket factory. If reading
        // the resource fails, the builder keeps its earlier TLS setup and the failure is only
        // logged.
        try (InputStream certificate = context.getResources()
                .openRawResource(R.raw.isrg_root_x1)) {
            HttpsUtils.SSLParams tls = HttpsUtils.getSslSocketFactory(
                    null, null, certificate);
            builder.sslSocketFactory(tls.sSLSocketFactory, tls.trustManager);
        } catch (IOException exception) {
            Log.w(TAG, "Unable to load bundled HTTPS root", exception);
        }
        this.client = builder.build();
    }

    public void load(Callback callback) {
        this.callback = callback;
        // Whichever reaches deliver first, this timeout or the task's post, wins. deliver then
        // clears the other pending post from this handler.
        main.postDelayed(() -> deliver(cached), LOAD_BUDGET_MS);
        IO.execute(() -> {
            if (closed) return;
            // After this assignment, a late timeout delivers the stored promotion rather than the
            // initial disabled one. fresh starts equal to it, so any failure below still delivers
            // the cache.
            cached = readCache();
            Ready fresh = cached;
            try {
                byte[] body = fetch(configUrl, 64 * 1024);
                JsonObject root = JsonParser.parseString(new String(body, "UTF-8"))
                        .getAsJsonObject();
                // A missing "code" field makes get return null and throws NullPointerException,
                // which the catch handles like any other failure.
                if (root.get("code").getAsInt() != 0) throw new IOException("Invalid config response");
                String data = root.getAsJsonObject("data").toString();
                SplashPromotion config = SplashPromotion.fromJson(data);
                if (config == null) throw new IOException("Invalid promotion");
                File image = null;
                if (config.enabled) image = prepareImage(config.imageUrl);
                // The config is saved only after prepareImage succeeds, so a failed image download
                // leaves the previous stored config in place. commit writes synchronously on the
                // IO thread.
                preferences.edit().putString("config", data)
                        .putLong("fetchedAt", System.currentTimeMillis()).commit();
                fresh = new Ready(config, image);
                // The image from cached is kept as well, because the timeout may already have
                // handed it to the caller.
                pruneImages(image, cached.image);
            } catch (Exception exception) {
                // After close, the failure is swallowed without logging.
                if (!closed) Log.i(TAG, "Using cached promotion: " + exception.getClass().getSimpleName());
            }
            Ready result = fresh;
            main.post(() -> deliver(result));
        });
    }

    private void deliver(Ready result) {
        if (closed || delivered) return;
        delivered = true;
        // Clears whichever post is still pending, either the timeout or the task's result.
        main.removeCallbacksAndMessages(null);
        Callback next = callback;
        callback = null;
        next.onLoaded(result);
    }

    private Ready readCache() {
        String data = preferences.getString("config", null);
        // With no stored config, the bundled promotion is used with no image. A config that fails
        // to parse is disabled, as is one that is disabled itself or whose age is negative or over
        // 7 days. Example: fetched 8 days ago gives about 691,200,000 ms, which exceeds the limit,
        // so it is disabled.
        if (data == null) return new Ready(SplashPromotion.bundled(), null);
        SplashPromotion config = SplashPromotion.fromJson(data);
        // A missing fetchedAt defaults to 0, so the age is the full current time and the config
        // counts as expired.
        long age = System.currentTimeMillis() - preferences.getLong("fetchedAt", 0L);
        if (config == null || age < 0 || age > CACHE_MAX_AGE_MS || !config.enabled) {
            return new Ready(SplashPromotion.disabled(), null);
        }
        try {
            File image = imageFile(config.imageUrl);
            return validImage(image) ? new Ready(config, image)
                    : new Ready(SplashPromotion.disabled(), null);
        } catch (Exception ignored) {
            Log.i(TAG, "Cached image unavailable");
        }
        return new Ready(SplashPromotion.disabled(), null);
    }

    private File prepareImage(String imageUrl) throws Exception {
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Image directory unavailable");
        File destination = imageFile(imageUrl);
        // The file name depends only on the URL, so an existing valid image for the same URL is
        // reused without downloading.
        if (validImage(destination)) return destination;
        byte[] bytes = fetch(imageUrl, MAX_IMAGE_BYTES);
        // The download goes to a temp file in the same directory and is renamed only after
        // validImage passes, so the destination never holds a partial or invalid image. After a
        // successful rename the temp file no longer exists, so the finally block deletes it only
        // on failure.
        File temporary = File.createTempFile("download-", ".tmp", directory);
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(bytes);
            }
            if (!validImage(temporary)) throw new IOException("Invalid image dimensions");
            if (!temporary.renameTo(destination)) throw new IOException("Unable to save image");
        } finally {
            if (temporary.exists()) temporary.delete();
        }
        return destination;
    }

    private File imageFile(String imageUrl) throws Exception {
        // The name is the lowercase hex SHA-256 of the URL: 32 bytes become 64 characters, plus
        // ".image". The & 0xff keeps negative bytes as two digits, for example -1 becomes "ff".
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(imageUrl.getBytes("UTF-8"));
        StringBuilder name = new StringBuilder();
        for (byte value : hash) name.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return new File(directory, name + ".image");
    }

    private boolean validImage(File file) {
        if (!file.isFile() || file.length() == 0 || file.length() > MAX_IMAGE_BYTES) return false;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only decode reads dimensions without allocating pixels. A file that cannot be
        // decoded leaves outWidth at -1 and fails the check. Example: 5000x4000 gives exactly
        // 20,000,000 and passes, while 5000x4001 fails.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options.outWidth > 0 && options.outHeight > 0
                && options.outWidth <= 8192 && options.outHeight <= 8192
                && (long) options.outWidth * options.outHeight <= 20_000_000L;
    }

    private byte[] fetch(String url, int limit) throws IOException {
        Response response = client.newCall(new Request.Builder().url(url).get().build()).execute();
        try {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code());
            }
            // contentLength is -1 when the server sends no length, so this early check applies
            // only to a declared length. The loop below enforces the limit on the bytes actually
            // received.
            if (response.body().contentLength() > limit) throw new IOException("Response too large");
            try (InputStream input = response.body().byteStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // The check runs before each write, so at most limit bytes are ever buffered.
                    // For the config call the limit is 64 KiB (65,536 bytes).
                    if (output.size() + count > limit) throw new IOException("Response too large");
                    output.write(buffer, 0, count);
                }
                return output.toByteArray();
            }
        } finally {
            // Closes the response on every path, including the thrown size and status errors.
            response.close();
        }
    }

    private void pruneImages(File keptImage, File previousImage) {
        File[] files = directory.listFiles();
        // listFiles returns null when the directory does not exist, for example before any image
        // has been prepared.
        if (files == null) return;
        for (File file : files) {
            // Only ".image" files are candidates, so ".tmp" files are left alone. keptImage is
            // null for a disabled config, in which case only previousImage survives.
            if (file.getName().endsWith(".image") && !file.equals(keptImage) && !file.equals(previousImage)) {
                file.delete();
            }
        }
    }

    @Override
    public void close() {
        // The IO task checks closed only before it starts. A task already running finishes its
        // fetch and save, but deliver drops its result.
        closed = true;
        callback = null;
        main.removeCallbacksAndMessages(null);
    }
}
