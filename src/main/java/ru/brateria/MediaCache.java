/*
 * Downloads group attachments and avatars through the client into app cache files, decodes them
 * into downscaled bitmaps held in two LRU memory caches, and hands them to ImageViews on the main
 * thread. Requests for the same thumbnail or avatar are merged: the bind methods register weak
 * view references (and, for thumbnails, callbacks) in per-key maps, and only the first request
 * queues a loader on a two-thread executor. loadMedia and loadAvatar then drain those maps and
 * post delivery to the main handler. Original image sizes live in a map that is saved to
 * dimensions.txt, so views can be sized before a full decode. The attachments directory is trimmed
 * from over 64 MiB down to 48 MiB after new files are written.
 */
package ru.brateria;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MediaCache {

    private static final long LIMIT = 64L * 1024L * 1024L; // 64 MiB — максимальный размер кеша.
    private static final long TARGET = 48L * 1024L * 1024L; // 48 MiB — размер кеша после очистки.
    private final Context context;
    private final BrateRiaClient client;
    /**
     * Loaders run on executor threads, so every view update and callback is posted through this
     * main-looper handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Pixel bound for thumbnail decodes and video frames; both sides of the result fit inside it.
     */
    private static final int THUMB_MAX = 480;
    /**
     * Pixel bound for the avatar decode, applied before the circle crop.
     */
    private static final int MAX_AVATAR_SIZE = 256;
    /**
     * Pixel bound for the full-screen decode in bindFullImage.
     */
    private static final int ORIGINAL_MAX = 2560;
    private final ExecutorService mediaExecutor = Executors.newFixedThreadPool(2);
    /**
     * A separate pool, so avatar loads never wait behind attachment downloads queued on
     * mediaExecutor.
     */
    private final ExecutorService avatarExecutor = Executors.newFixedThreadPool(2);
    /**
     * Holds both "thumb:<id>" and "full:<id>" entries.
     */
    private final LruCache<String, Bitmap> imageCache = new LargeBitmapCache(this);
    private final LruCache<String, Bitmap> avatarCache = new SmallBitmapCache(this);
    /**
     * Keyed by attachment id; an entry means a loadMedia call is queued or running, and loadMedia
     * removes it in its finally block.
     */
    private final Map<String, Boolean> inFlightImages = new ConcurrentHashMap<>();
    /**
     * Views and callbacks that wait for an attachment id; notifyImageReady or the failure path in
     * loadMedia removes them all at once. Weak references keep discarded views collectable.
     */
    private final Map<String, List<WeakReference<ImageView>>> imageTargets = new ConcurrentHashMap<>();
    private final Map<String, List<LoadCallback>> imageListeners = new ConcurrentHashMap<>();
    /**
     * Same scheme as the image maps, but keyed by the full avatar key rather than by a user id.
     */
    private final Map<String, Boolean> inFlightAvatars = new ConcurrentHashMap<>();
    private final Map<String, List<WeakReference<ImageView>>> avatarTargets = new ConcurrentHashMap<>();
    /**
     * Avatar keys whose load failed once; loadAvatar skips them until evictAvatars clears the
     * whole set.
     */
    private final Set<String> missingAvatars = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Attachment id to {width, height}, preferring the original pixel size of the file.
     */
    private final Map<String, int[]> dimensions = new ConcurrentHashMap<>();

    public MediaCache(Context context, BrateRiaClient client) {
        // Keeping the application context means this object holds no reference to the activity
        // that created it.
        this.context = context.getApplicationContext();
        this.client = client;
        // The index holds one "id width height" line per attachment, in the format written by
        // saveDimensions.
        File indexFile = new File(cacheDirectory(), "dimensions.txt");
        if (indexFile.isFile()) {
            try (FileInputStream input = new FileInputStream(indexFile)) {
                // Capped at 1 MiB; a larger file throws and is swallowed below, which leaves the
                // map empty.
                byte[] bytes = readLimited(1024 * 1024, input);
                String[] lines = new String(bytes, "UTF-8").split("\n");
                for (String line : lines) {
                    String[] parts = line.trim().split(" ");
                    // Lines with a different part count are skipped. A number that fails to parse
                    // ends the whole loop through the catch, keeping the entries read before it.
                    if (parts.length == 3) {
                        dimensions.put(parts[0], new int[]{Integer.parseInt(parts[1]), Integer.parseInt(parts[2])});
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    public final void bindThumbnail(ImageView target, String groupId, JSONObject item, DownloadCallback callback) {
        String id = item.optString("id", "");
        if (id.isEmpty()) return;
        // The tag records which attachment this view last asked for, before either the cache hit
        // or the queued path runs.
        target.setTag("thumb:" + id);
        Bitmap bitmap = imageCache.get("thumb:" + id);
        // On a hit the view is sized and filled at once, and the callback runs on the caller's
        // thread.
        if (bitmap != null) {
            applyThumbnail(target, id, bitmap);
            callback.onLoaded();
            return;
        }
        List<WeakReference<ImageView>> targets = imageTargets.get(id);
        // The first waiting view for an id creates the list; later binds append to it until the
        // load drains it.
        if (targets == null) {
            targets = Collections.synchronizedList(new ArrayList<WeakReference<ImageView>>());
            imageTargets.put(id, targets);
        }
        targets.add(new WeakReference<>(target));
        List listeners = imageListeners.get(id);
        if (listeners == null) {
            listeners = Collections.synchronizedList(new ArrayList<>());
            imageListeners.put(id, listeners);
        }
        listeners.add(callback);
        // putIfAbsent returns the previous value, so only the first caller for an id queues
        // loadMedia. Later callers just join the lists and are served by that same load.
        if (Boolean.TRUE.equals(inFlightImages.putIfAbsent(id, Boolean.TRUE))) return;
        // A content_type starting with "video/" selects frame extraction instead of an image
        // decode.
        boolean video = item.optString("content_type", "").startsWith("video/");
        mediaExecutor.execute(() -> loadMedia(groupId, id, video));
    }

    /**
     * There is no in-flight merging here: each uncached call downloads (or reuses the file) and
     * decodes on its own task, at up to 2560 pixels per side.
     */
    public final void bindFullImage(ImageView actualTarget, String groupId, JSONObject item,
                       LoadCallback callback) {
        String id = item.optString("id", "");
        if (id.isEmpty() || actualTarget == null) return;
        String key = "full:" + id;
        actualTarget.setTag(key);
        Bitmap bitmap = imageCache.get(key);
        if (bitmap != null) {
            bindImageView(actualTarget, key, bitmap);
            callback.onLoaded();
            return;
        }
        mediaExecutor.execute(() -> {
            try {
                File file = downloadAttachment(groupId, id);
                recordDimensions(file, id);
                Bitmap full = decodeFileScaled(file, ORIGINAL_MAX, ORIGINAL_MAX);
                // A failed decode is turned into an exception, so the callback gets a
                // FailureNotice with code 12 instead of a null bitmap.
                if (full == null) throw new IllegalArgumentException("image_decode_failed");
                imageCache.put(key, full);
                main.post(new BitmapDeliveryTask(MediaCache.this, key, actualTarget, full, callback));
            } catch (Exception exception) {
                main.post(new FailureNotice(callback, 12, exception));
            }
        });
    }

    public final void bindAvatar(ImageView target, String userId, String avatarPath, boolean self) {
        if (target == null || userId == null || userId.trim().isEmpty()) return;
        String path = avatarPath == null ? "" : avatarPath.trim();
        if (path.isEmpty() && !self) return;
        // For example, self with an empty path and user "42" gives "me:42:current", while another
        // user with path "a/b.png" gives "user:42:a/b.png". An empty path for another user
        // returned above without touching the view.
        String key = (self ? "me:" : "user:") + userId + ":" + (path.isEmpty() ? "current" : path);
        // The round outline and crop are set on every bind, so a reused view already has the
        // avatar shape before its bitmap arrives.
        target.setClipToOutline(true);
        target.setOutlineProvider(new RoundOutlineProvider());
        target.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Bitmap bitmap = avatarCache.get(key);
        if (bitmap != null) {
            target.setTag(key);
            target.setImageBitmap(bitmap);
            return;
        }
        target.setTag(key);
        List<WeakReference<ImageView>> targets = avatarTargets.get(key);
        if (targets == null) {
            targets = Collections.synchronizedList(new ArrayList<WeakReference<ImageView>>());
            avatarTargets.put(key, targets);
        }
        targets.add(new WeakReference<>(target));
        // As with thumbnails, only the first bind for a key queues loadAvatar.
        if (Boolean.TRUE.equals(inFlightAvatars.putIfAbsent(key, Boolean.TRUE))) return;
        avatarExecutor.execute(() -> loadAvatar(key, userId, self));
    }

    public final void evictAvatars(String userId) {
        if (userId == null || userId.isEmpty()) return;
        // Iterates a copy of the snapshot keys so that removing entries does not disturb the loop;
        // any key containing the id as a substring is dropped.
        for (String key : new ArrayList<>(avatarCache.snapshot().keySet())) {
            if (key.contains(userId)) avatarCache.remove(key);
        }
        // Clears every missing mark, not only this user's, so each failed avatar is retried on its
        // next bind.
        missingAvatars.clear();
        File directory = new File(context.getCacheDir(), "avatars");
        // Uses the same character replacement as avatarFile, so the id can be matched against file
        // names on disk.
        String safeId = userId.replaceAll("[^A-Za-z0-9_.-]", "_");
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().contains(safeId)) file.delete();
            }
        }
    }

    /**
     * Deletes every plain file in the attachments directory, dimensions.txt included; the avatars
     * directory is left as it is.
     */
    public final void clearAll() {
        imageCache.evictAll();
        avatarCache.evictAll();
        dimensions.clear();
        File[] files = cacheDirectory().listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isFile()) file.delete();
        }
    }

    public final void exportToUri(Uri destination, String groupId, JSONObject item) throws IOException {
        // Reuses the cached file when there is one; otherwise it downloads into the cache first.
        File source = downloadAttachment(groupId, item.optString("id"));
        OutputStream output = context.getContentResolver().openOutputStream(destination);
        if (output == null) throw new IllegalStateException("destination_unwritable");
        // copyStream already closes both streams, and the try block closes them again.
        try (InputStream input = new FileInputStream(source); output) {
            copyStream(input, output);
        }
        // Refreshes the modification time, as downloadAttachment does on a cache hit.
        source.setLastModified(System.currentTimeMillis());
    }

    /**
     * Checks the memory map first, then does a bounds-only decode of the cached file. It returns
     * null when neither is available, and callers receive the stored array itself.
     */
    public final int[] getDimensions(String attachmentId) {
        if (attachmentId == null || attachmentId.isEmpty()) return null;
        int[] cached = dimensions.get(attachmentId);
        if (cached != null) return cached;
        File file = attachmentFile(attachmentId);
        if (!file.isFile() || file.length() == 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        int[] size = new int[]{options.outWidth, options.outHeight};
        // Cached in memory only; nothing here calls saveDimensions.
        dimensions.put(attachmentId, size);
        return size;
    }

    /**
     * Runs on mediaExecutor and is queued only by bindThumbnail.
     */
    void loadMedia(String groupId, String attachmentId, boolean video) {
        try {
            File file = downloadAttachment(groupId, attachmentId);
            // Records the original file size before the thumbnail decode, so the putIfAbsent below
            // keeps it.
            recordDimensions(file, attachmentId);
            Bitmap source = video ? extractVideoFrame(file) : decodeFileScaled(file, THUMB_MAX, THUMB_MAX);
            if (null == source)
                throw new IllegalArgumentException(video ? "video_decode_failed" : "image_decode_failed");
            // Both branches store the decoded bitmap size. For images this is the downscaled size,
            // kept only when no original size was recorded just before.
            if (!video) dimensions.putIfAbsent(attachmentId, new int[]{source.getWidth(), source.getHeight()});
            else dimensions.put(attachmentId, new int[]{source.getWidth(), source.getHeight()});
            // Rewrites the whole index file after every load.
            saveDimensions();
            imageCache.put("thumb:" + attachmentId, source);
            notifyImageReady(attachmentId, source);
        } catch (Exception exception) {
            // On failure all waiting callbacks and views for the id are dropped, and the callbacks
            // get a FailureNotice with code 13.
            List<LoadCallback> listeners = imageListeners.remove(attachmentId);
            imageTargets.remove(attachmentId);
            main.post(new FailureNotice(listeners, 13, exception));
        } finally {
            // Clearing the in-flight mark lets the next bind for this id start a new load, on
            // success or failure.
            inFlightImages.remove(attachmentId);
        }
    }

    /**
     * Order: the cached avatar file if it is non-empty, otherwise the network (the /me endpoint
     * for self), with bytes capped at 2 MiB and written to disk. The bytes are then decoded to at
     * most 256 pixels, cropped to a circle and stored in avatarCache.
     */
    void loadAvatar(String key, String userId, boolean self) {
        Bitmap circle = null;
        try {
            if (!missingAvatars.contains(key)) {
                File file = avatarFile(key);
                byte[] bytes;
                if (file.isFile() && file.length() > 0) {
                    try (FileInputStream stream = new FileInputStream(file)) {
                        bytes = readLimited(2 * 1024 * 1024, stream);
                    }
                } else {
                    bytes = readLimited(2 * 1024 * 1024, self ? client.downloadStream("/api/v1/me/avatar") : client.downloadAvatar(userId));
                    writeFileAtomically(avatarFile(key), bytes);
                }
                Bitmap source = decodeBytesScaled(bytes, MAX_AVATAR_SIZE, MAX_AVATAR_SIZE);
                circle = toCircle(source);
                if (circle == null) throw new IllegalStateException("avatar_decode_failed");
                avatarCache.put(key, circle);
            }
        } catch (Exception exception) {
            // Any failure, the size cap included, marks the key so later loads skip the disk and
            // network until evictAvatars runs.
            missingAvatars.add(key);
        } finally {
            inFlightAvatars.remove(key);
        }
        // A post happens even on failure; the runnable still removes the waiting list, so those
        // views are simply left unfilled.
        Bitmap finalCircle = circle;
        main.post(new Runnable() {
            @Override
            public void run() {
                List<WeakReference<ImageView>> targets = avatarTargets.remove(key);
                if (targets == null || finalCircle == null) return;
                for (WeakReference<ImageView> reference : targets) {
                    ImageView target = reference.get();
                    // Skips views that were rebound to another avatar key while this load ran.
                    if (target == null || !key.equals(target.getTag())) continue;
                    target.setClipToOutline(true);
                    target.setOutlineProvider(new RoundOutlineProvider());
                    target.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    target.setImageBitmap(finalCircle);
                }
            }
        });
    }

    public final void applyThumbnail(ImageView target, String attachmentId, Bitmap bitmap) {
        // The width is the screen width minus 120dp and the height is 260dp. For example, at
        // density 2 on a 1080px screen the box is 840x520, and a stored 4000x3000 image comes out
        // at 693x520 through computeScaledSize.
        int maxWidth = Math.max(1, context.getResources().getDisplayMetrics().widthPixels - (int) (120f * context.getResources().getDisplayMetrics().density + .5f));
        int maxHeight = (int) (260f * context.getResources().getDisplayMetrics().density + .5f);
        // Prefers the stored original size, so the view keeps the true aspect ratio even when the
        // bitmap is a downscaled thumbnail.
        int[] stored = getDimensions(attachmentId);
        int[] size = computeScaledSize(stored == null ? bitmap.getWidth() : stored[0], stored == null ? bitmap.getHeight() : stored[1], maxWidth, maxHeight);
        ViewGroup.LayoutParams layoutParams = target.getLayoutParams();
        boolean changed = layoutParams == null || layoutParams.width != size[0] || layoutParams.height != size[1];
        if (layoutParams == null) {
            // A view with no layout params gets FrameLayout params of the computed size.
            layoutParams = new FrameLayout.LayoutParams(size[0], size[1]);
        } else {
            layoutParams.width = size[0];
            layoutParams.height = size[1];
        }
        target.setLayoutParams(layoutParams);
        target.setScaleType(ImageView.ScaleType.CENTER_CROP);
        target.setAdjustViewBounds(false);
        target.setImageBitmap(bitmap);
        // requestLayout is called only when the size actually changed.
        if (changed) target.requestLayout();
    }

    public final void notifyImageReady(String attachmentId, Bitmap bitmap) {
        // Removing both lists means binds that arrive after this point start a new list and a new
        // load.
        List<WeakReference<ImageView>> targets = imageTargets.remove(attachmentId);
        List<LoadCallback> listeners = imageListeners.remove(attachmentId);
        main.post(new BitmapDeliveryTask(this, targets, attachmentId, bitmap, listeners));
    }

    public final File downloadAttachment(String groupId, String attachmentId) throws IOException {
        File file = attachmentFile(attachmentId);
        // A non-empty file counts as a cache hit; touching it refreshes its modification time.
        if (file.isFile() && file.length() > 0) {
            file.setLastModified(System.currentTimeMillis());
            return file;
        }
        // The ".tmp." in the name keeps isCacheFile from counting or evicting this file while it
        // is still being written.
        File tmp = new File(cacheDirectory(), (attachmentId == null ? "file" : attachmentId.replaceAll("[^A-Za-z0-9_.-]", "_")) + ".tmp." + UUID.randomUUID());
        try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(tmp));
             InputStream input = client.downloadStream("/api/v1/groups/" + groupId + "/uploads/" + attachmentId)) {
            copyStream(input, output);
        } catch (Exception e) {
            // A failed download closes the server stream and leaves no partial file behind.
            tmp.delete();
            throw e;
        }
        // If the rename fails, the data is copied into place and the temp file is then removed.
        if (!tmp.renameTo(file)) {
            copyStream(new FileInputStream(tmp), new FileOutputStream(file));
            tmp.delete();
        }
        evictOldFiles();
        return file;
    }

    public final void storeMedia(byte[] data, String attachmentId) {
        // Ignores an empty id, empty data, or data larger than 25 MiB.
        if (attachmentId.isEmpty() || data.length == 0 || data.length > 25 * 1024 * 1024) return;
        try {
            writeFileAtomically(attachmentFile(attachmentId), data);
            evictOldFiles();
        } catch (Exception ignored) {
            return;
        }
        Bitmap left = decodeBytesScaled(data, 64, 64);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // A bounds-only decode gives the original size, which overwrites any stored entry for this
        // id.
        BitmapFactory.decodeByteArray(data, 0, data.length, size);
        if (size.outWidth > 0 && size.outHeight > 0) {
            dimensions.put(attachmentId, new int[]{size.outWidth, size.outHeight});
            saveDimensions();
        }
        Bitmap right = decodeBytesScaled(data, THUMB_MAX, THUMB_MAX);
        // Prefilling the thumbnail lets a later bindThumbnail for this id hit the cache without
        // any download.
        if (right != null) imageCache.put("thumb:" + attachmentId, right);
        if (left != null && left != right) left.recycle();
    }

    public final void recordDimensions(File file, String attachmentId) {
        // Only the first recorded size for an id is kept.
        if (dimensions.containsKey(attachmentId)) return;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth > 0 && options.outHeight > 0) {
            dimensions.put(attachmentId, new int[]{options.outWidth, options.outHeight});
            saveDimensions();
        }
    }

    /**
     * The power-of-two sample grows only while both halved sides stay at or above the bound. For
     * example, 4000x3000 with a bound of 480 stops at sample 4 (1000x750), and scaleBitmapToFit
     * then gives 480x360.
     */
    public static Bitmap decodeFileScaled(File file, int maxWidth, int maxHeight) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        int sample = 1;
        while (bounds.outWidth / (sample * 2) >= maxWidth && bounds.outHeight / (sample * 2) >= maxHeight)
            sample *= 2;
        options.inSampleSize = sample;
        return scaleBitmapToFit(BitmapFactory.decodeFile(file.getAbsolutePath(), options), maxWidth, maxHeight);
    }

    /**
     * Same sampling and final fit as decodeFileScaled, applied to an in-memory byte array.
     */
    public static Bitmap decodeBytesScaled(byte[] data, int maxWidth, int maxHeight) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        int sample = 1;
        while (bounds.outWidth / (sample * 2) >= maxWidth && bounds.outHeight / (sample * 2) >= maxHeight)
            sample *= 2;
        options.inSampleSize = sample;
        return scaleBitmapToFit(BitmapFactory.decodeByteArray(data, 0, data.length, options), maxWidth, maxHeight);
    }

    public static Bitmap extractVideoFrame(File file) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            // getFrameAtTime takes microseconds, so this asks for the frame at half a second.
            Bitmap frame = retriever.getFrameAtTime(500_000);
            return frame == null ? null : scaleBitmapToFit(frame, THUMB_MAX, THUMB_MAX);
        } finally {
            retriever.release();
        }
    }

    /**
     * Crops the centered square of the shorter side. For example, a 300x200 source uses left 50
     * and top 0. The crop is drawn through SRC_IN over a filled circle, so only pixels inside the
     * circle remain, and the source is recycled.
     */
    public static Bitmap toCircle(Bitmap source) {
        if (source == null) return null;
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (source.getWidth() - size) / 2;
        int top = (source.getHeight() - size) / 2;
        canvas.drawBitmap(source, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        if (output != source) source.recycle();
        return output;
    }

    /**
     * Invalid input returns the whole box, at least 1x1. The width is never enlarged past the
     * original; when the height then overflows, the height is clamped and the width is recomputed
     * from the ratio.
     */
    public static int[] computeScaledSize(int width, int height, int maxWidth, int maxHeight) {
        if (width <= 0 || height <= 0 || maxWidth <= 0 || maxHeight <= 0)
            return new int[]{Math.max(1, maxWidth), Math.max(1, maxHeight)};
        float ratio = height / (float) width;
        int scaledWidth = Math.min(maxWidth, width);
        int scaledHeight = Math.max(1, Math.round(scaledWidth * ratio));
        if (scaledHeight > maxHeight) {
            scaledHeight = maxHeight;
            scaledWidth = Math.max(1, Math.round(scaledHeight / ratio));
        }
        return new int[]{Math.max(1, scaledWidth), Math.max(1, scaledHeight)};
    }

    /**
     * Special characters become underscores, so "me:42:current" maps to "me_42_current.bin".
     */
    public final File avatarFile(String key) {
        File directory = new File(context.getCacheDir(), "avatars");
        if (!directory.exists()) directory.mkdirs();
        return new File(directory, (key == null ? "file" : key.replaceAll("[^A-Za-z0-9_.-]", "_")) + ".bin");
    }

    public final File cacheDirectory() {
        File directory = new File(context.getCacheDir(), "attachments");
        if (!directory.exists()) directory.mkdirs();
        return directory;
    }

    public final File attachmentFile(String attachmentId) {
        return new File(cacheDirectory(), (attachmentId == null ? "file" : attachmentId.replaceAll("[^A-Za-z0-9_.-]", "_")) + ".bin");
    }

    /**
     * Only finished .bin files are counted. Above 64 MiB, files are deleted in FileAgeComparator
     * order until the total is at or below 48 MiB; dimension entries for deleted files stay in the
     * map.
     */
    public final void evictOldFiles() {
        File[] files = cacheDirectory().listFiles();
        if (files == null) return;
        long total = 0;
        for (File file : files) if (isCacheFile(file)) total += file.length();
        if (total <= LIMIT) return;
        Arrays.sort(files, new FileAgeComparator(this));
        for (File file : files) {
            if (total <= TARGET) break;
            if (!isCacheFile(file)) continue;
            total -= file.length();
            file.delete();
        }
    }

    /**
     * Rewrites the full map atomically; write failures are ignored.
     */
    public final void saveDimensions() {
        try {
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String, int[]> entry : dimensions.entrySet()) {
                builder.append(entry.getKey()).append(' ').append(entry.getValue()[0]).append(' ').append(entry.getValue()[1]).append('\n');
            }
            writeFileAtomically(new File(cacheDirectory(), "dimensions.txt"), builder.toString().getBytes("UTF-8"));
        } catch (Exception ignored) {
        }
    }

    /**
     * The cap is checked after each 16 KiB chunk, so an oversized stream fails as soon as it
     * passes max; the input is closed in every case.
     */
    public static byte[] readLimited(int max, InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        long total = 0;
        try {
            for (int count; (count = input.read(buffer)) != -1; ) {
                total += count;
                if (total > max) throw new IllegalStateException("file_too_large");
                output.write(buffer, 0, count);
            }
            output.flush();
            return output.toByteArray();
        } finally {
            try {
                input.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Closes both streams; a FileOutputStream is also synced to disk before it is closed.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
        input.close();
        output.flush();
        if (output instanceof FileOutputStream)
            ((FileOutputStream) output).getFD().sync();
        output.close();
    }

    public static void writeFileAtomically(File file, byte[] data) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        // The name ends in ".tmp" rather than ".bin", so isCacheFile ignores this file too.
        File temp = new File(parent, file.getName() + "." + UUID.randomUUID() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(data);
        } catch (IOException e) {
            temp.delete();
            throw e;
        }
        if (!temp.renameTo(file)) {
            copyStream(new FileInputStream(temp), new FileOutputStream(file));
            temp.delete();
        }
        file.setLastModified(System.currentTimeMillis());
    }

    public static boolean isCacheFile(File file) {
        String name = file.getName();
        // Excludes both temp name patterns, the ".tmp.<uuid>" downloads and the "<uuid>.tmp"
        // atomic writes, as well as dimensions.txt.
        return file.isFile() && name.endsWith(".bin") && !name.contains(".tmp.");
    }

    public static Bitmap scaleBitmapToFit(Bitmap src, int maxWidth, int maxHeight) {
        if (src == null) return null;
        // A bitmap that already fits is returned unchanged; otherwise the source is recycled after
        // scaling.
        if (src.getWidth() <= maxWidth && src.getHeight() <= maxHeight) return src;
        int[] fitted = computeScaledSize(src.getWidth(), src.getHeight(), maxWidth, maxHeight);
        Bitmap scaled = Bitmap.createScaledBitmap(src, fitted[0], fitted[1], true);
        if (scaled != src) src.recycle();
        return scaled;
    }

    /**
     * The full-screen view is set to match its parent and fit the whole image, and its tag holds
     * the "full:" key.
     */
    public static void bindImageView(ImageView target, String attachmentId, Bitmap bitmap) {
        target.setTag(attachmentId);
        target.setScaleType(ImageView.ScaleType.FIT_CENTER);
        target.setAdjustViewBounds(false);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            target.setLayoutParams(params);
        }
        target.setImageBitmap(bitmap);
    }
}
