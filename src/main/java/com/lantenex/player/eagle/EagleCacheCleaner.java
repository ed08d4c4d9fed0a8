/*
 * Offers a confirmation dialog that, once confirmed, empties the app's internal and external cache
 * directories on a background thread and then reports the freed size in a toast. show builds and
 * styles the dialog. The positive button hands the activity and the localized Strings to
 * StartListener, which starts CleanTask. CleanTask measures each directory with sizeOfContents
 * before deleting it with deleteContents, then switches to the UI thread to trim the image memory
 * cache and show the result. All text comes from strings, which picks it once by the configured
 * language.
 */
package com.lantenex.player.eagle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Cache cleanup action.
 *
 * Deletes only the contents of the app's internal and external cache
 * directories and trims the image memory cache.
 */
public final class EagleCacheCleaner {

    private EagleCacheCleaner() {
    }

    /**
     * Returns the localized dialog title, so a caller can show the same wording elsewhere, such as
     * a menu entry.
     */
    public static String label(Context context) {
        return strings(context).title;
    }

    /**
     * Does nothing when the activity is null, finishing or destroyed, since no dialog can be
     * attached to such a window. Strings are resolved once here and shared by the dialog, the
     * progress toast and the result toast.
     */
    public static void show(final Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        final Strings s = strings(activity);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(s.title)
                .setMessage(s.message)
                .setNegativeButton(s.cancel, null)
                .setPositiveButton(s.clean, new StartListener(activity, s))
                .create();
        dialog.show();
        // Styling runs after show because AlertDialog only builds its title, message and button
        // views when shown. Before that, getButton and findViewById return null, so every color
        // change would be skipped.
        styleDialog(dialog);
    }

    /**
     * Applies a dark rounded background with a colored outline and recolors the text and buttons.
     * The whole body is wrapped in a catch-all, so any failure leaves the default look in place.
     */
    private static void styleDialog(AlertDialog dialog) {
        try {
            float density = dialog.getContext().getResources().getDisplayMetrics().density;
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.rgb(12, 12, 12));
            // Radius and stroke are given in dp and scaled by density. At density 2.0 the corner
            // is 36 px and the stroke 3 px. At density 0.5 the stroke would truncate to 0, and
            // Math.max keeps it at 1 px.
            background.setCornerRadius(18f * density);
            background.setStroke(Math.max(1, (int) (1.5f * density)), Color.rgb(32, 184, 194));
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(background);
            }
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null) {
                message.setTextColor(Color.WHITE);
            }
            // The title view has no public id constant, so its id is looked up by name in the
            // android package. If no such view is found, the title keeps its default color.
            int titleId = dialog.getContext().getResources().getIdentifier("alertTitle", "id", "android");
            TextView title = dialog.findViewById(titleId);
            if (title != null) {
                title.setTextColor(Color.rgb(200, 248, 250));
            }
            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (positive != null) positive.setTextColor(Color.rgb(32, 184, 194));
            if (negative != null) negative.setTextColor(Color.WHITE);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reflectively loads class com.bumptech.glide.b, calls its static method b with the context,
     * and then calls onLowMemory on the returned object. If the class or a method is absent, or a
     * call throws, this step is silently skipped and only the disk cleanup takes effect.
     */
    private static void clearImageMemory(Context context) {
        try {
            Class<?> glideClass = Class.forName("com.bumptech.glide.b");
            Method getMethod = glideClass.getMethod("b", Context.class);
            Object glide = getMethod.invoke(null, context);
            Method lowMemory = glideClass.getMethod("onLowMemory");
            lowMemory.invoke(glide);
        } catch (Throwable ignored) {
            // No visible error if the image engine is not ready.
        }
    }

    /**
     * Sums the sizes of everything inside the directory, not the directory entry itself. The root
     * string gets a trailing separator so that a sibling such as cache2 cannot pass the prefix
     * check against cache. A missing directory, an unreadable listing or any error gives 0.
     */
    private static long sizeOfContents(File directory) {
        if (directory == null || !directory.exists()) return 0L;
        try {
            String root = directory.getCanonicalPath() + File.separator;
            File[] files = directory.listFiles();
            if (files == null) return 0L;
            long total = 0L;
            for (int i = 0; i < files.length; i++) {
                total += sizeOf(files[i], root);
            }
            return total;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Recursively totals file lengths beneath one entry; directories contribute only their files.
     * An entry whose canonical path does not start with the root counts as 0 and is not descended
     * into, so a symbolic link resolving outside the cache adds nothing.
     */
    private static long sizeOf(File file, String rootPath) {
        try {
            String path = file.getCanonicalPath();
            if (!path.startsWith(rootPath)) return 0L;

            if (!file.isDirectory()) {
                return Math.max(0L, file.length());
            }

            File[] children = file.listFiles();
            if (children == null) return 0L;

            long total = 0L;
            for (int i = 0; i < children.length; i++) {
                total += sizeOf(children[i], rootPath);
            }
            return total;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Deletes everything inside the directory but keeps the directory itself. It uses the same
     * canonical root prefix as sizeOfContents, so both walk the same set of entries.
     */
    private static void deleteContents(File directory) {
        if (directory == null || !directory.exists()) return;
        try {
            String root = directory.getCanonicalPath() + File.separator;
            File[] files = directory.listFiles();
            if (files == null) return;
            for (int i = 0; i < files.length; i++) {
                deleteEntry(files[i], root);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Deletion is depth-first: children go before the entry itself, because File.delete fails on a
     * non-empty directory. Entries that resolve outside the root are left untouched. A failed
     * delete is ignored, so the walk continues with the remaining entries.
     */
    private static void deleteEntry(File file, String rootPath) {
        try {
            String path = file.getCanonicalPath();
            if (!path.startsWith(rootPath)) return;

            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (int i = 0; i < children.length; i++) {
                        deleteEntry(children[i], rootPath);
                    }
                }
            }
            file.delete();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Compares canonical paths, so two File objects reaching one directory through different paths
     * count as equal. If canonicalization throws, it falls back to File.equals on the abstract
     * paths.
     */
    private static boolean sameFile(File first, File second) {
        if (first == null || second == null) return false;
        try {
            return first.getCanonicalPath().equals(second.getCanonicalPath());
        } catch (Throwable ignored) {
            return first.equals(second);
        }
    }

    /**
     * Divides in 1024-based steps: 1023 gives 1023 B, 1536 gives 1.5 KB, 5242880 gives 5.0 MB, and
     * gigabytes get two decimals. Locale.US keeps the decimal separator a dot whatever the device
     * language.
     */
    private static String readableBytes(long bytes) {
        if (bytes < 1024L) return bytes + " B";
        double kb = bytes / 1024.0d;
        if (kb < 1024.0d) return String.format(Locale.US, "%.1f KB", kb);
        double mb = kb / 1024.0d;
        if (mb < 1024.0d) return String.format(Locale.US, "%.1f MB", mb);
        double gb = mb / 1024.0d;
        return String.format(Locale.US, "%.2f GB", gb);
    }

    /**
     * Takes the language from the context configuration, falling back to the default locale when
     * the context is null or the lookup throws. Matching uses the language code only, so pt-BR and
     * pt-PT both get Portuguese, and any language without a branch gets English.
     */
    private static Strings strings(Context context) {
        String language = Locale.getDefault().getLanguage();
        try {
            if (context != null) {
                language = context.getResources().getConfiguration().locale.getLanguage();
            }
        } catch (Throwable ignored) {
        }

        if ("ar".equals(language)) {
            return new Strings(
                    "تنظيف الذاكرة المؤقتة",
                    "سيتم حذف الصور والملفات المؤقتة فقط. لن يتم حذف سجل المشاهدة أو مواضع الاستئناف أو الحسابات أو التنزيلات.",
                    "تنظيف",
                    "إلغاء",
                    "جارٍ التنظيف…",
                    "تم تنظيف الذاكرة المؤقتة"
            );
        }
        if ("pt".equals(language)) {
            return new Strings(
                    "Limpar cache",
                    "Apenas imagens e arquivos temporários serão removidos. O histórico, o progresso, as contas e os downloads serão mantidos.",
                    "Limpar",
                    "Cancelar",
                    "Limpando…",
                    "Cache limpo"
            );
        }
        if ("fr".equals(language)) {
            return new Strings(
                    "Vider le cache",
                    "Seuls les fichiers temporaires et les images seront supprimés. L’historique, la progression, les comptes et les téléchargements seront conservés.",
                    "Nettoyer",
                    "Annuler",
                    "Nettoyage…",
                    "Cache vidé"
            );
        }
        if ("es".equals(language)) {
            return new Strings(
                    "Borrar caché",
                    "Solo se eliminarán imágenes y archivos temporales. Se conservarán el historial, el progreso, las cuentas y las descargas.",
                    "Borrar",
                    "Cancelar",
                    "Limpiando…",
                    "Caché borrada"
            );
        }
        if ("tr".equals(language)) {
            return new Strings(
                    "Önbelleği temizle",
                    "Yalnızca geçici dosyalar ve görseller silinir. İzleme geçmişi, ilerleme, hesaplar ve indirmeler korunur.",
                    "Temizle",
                    "İptal",
                    "Temizleniyor…",
                    "Önbellek temizlendi"
            );
        }
        if ("el".equals(language)) {
            return new Strings(
                    "Εκκαθάριση cache",
                    "Θα διαγραφούν μόνο προσωρινά αρχεία και εικόνες. Το ιστορικό, η πρόοδος, οι λογαριασμοί και οι λήψεις θα διατηρηθούν.",
                    "Εκκαθάριση",
                    "Ακύρωση",
                    "Εκκαθάριση…",
                    "Η cache εκκαθαρίστηκε"
            );
        }
        if ("sk".equals(language)) {
            return new Strings(
                    "Vymazať vyrovnávaciu pamäť",
                    "Odstránia sa iba dočasné súbory a obrázky. História, priebeh, účty a stiahnuté súbory zostanú zachované.",
                    "Vymazať",
                    "Zrušiť",
                    "Čistenie…",
                    "Vyrovnávacia pamäť bola vymazaná"
            );
        }
        if ("da".equals(language)) {
            return new Strings(
                    "Ryd cache",
                    "Kun midlertidige filer og billeder slettes. Historik, afspilningspositioner, konti og downloads bevares.",
                    "Ryd",
                    "Annuller",
                    "Rydder…",
                    "Cache ryddet"
            );
        }
        if ("it".equals(language)) {
            return new Strings(
                    "Svuota cache",
                    "Verranno rimossi solo immagini e file temporanei. Cronologia, avanzamento, account e download saranno conservati.",
                    "Svuota",
                    "Annulla",
                    "Pulizia…",
                    "Cache svuotata"
            );
        }
        return new Strings(
                "Clear cache",
                "Only temporary files and images will be removed. Watch history, playback progress, accounts, and downloads will be kept.",
                "Clear",
                "Cancel",
                "Cleaning…",
                "Cache cleared"
        );
    }

    /**
     * Positive-button handler. It rechecks that the activity is still alive, shows the in-progress
     * toast, and moves the file work off the UI thread.
     */
    private static final class StartListener implements DialogInterface.OnClickListener {
        private final Activity activity;
        private final Strings text;

        StartListener(Activity activity, Strings text) {
            this.activity = activity;
            this.text = text;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            Toast.makeText(activity, text.cleaning, Toast.LENGTH_SHORT).show();
            new Thread(new CleanTask(activity, text), "eagle-cache-cleaner").start();
        }
    }

    /**
     * Background job that measures and then deletes the cache contents. It holds the activity for
     * its whole run and posts all UI work back through runOnUiThread.
     */
    private static final class CleanTask implements Runnable {
        private final Activity activity;
        private final Strings text;

        CleanTask(Activity activity, Strings text) {
            this.activity = activity;
            this.text = text;
        }

        @Override
        public void run() {
            long released = 0L;
            try {
                File internal = activity.getCacheDir();
                // Size is measured before deleting, so the reported amount is what the directory
                // held, not a count of what delete removed.
                released += sizeOfContents(internal);
                deleteContents(internal);

                File external = activity.getExternalCacheDir();
                // getExternalCacheDir returns null when external storage is unavailable. The
                // sameFile check keeps one directory from being counted and deleted twice when
                // both calls resolve to the same place. For example, 4 MB internal plus 2 MB
                // external reports 6.0 MB.
                if (external != null && !sameFile(internal, external)) {
                    released += sizeOfContents(external);
                    deleteContents(external);
                }
            } catch (Throwable ignored) {
            }

            final long finalReleased = released;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The activity may have finished during the file work, so the result is
                    // dropped rather than shown on a dead context.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    clearImageMemory(activity);
                    String message = text.done + " (" + readableBytes(finalReleased) + ")";
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Immutable bundle of the six localized texts: dialog title and message, the two button
     * labels, and the in-progress and finished toast texts.
     */
    private static final class Strings {
        final String title;
        final String message;
        final String clean;
        final String cancel;
        final String cleaning;
        final String done;

        Strings(String title, String message, String clean, String cancel, String cleaning, String done) {
            this.title = title;
            this.message = message;
            this.clean = clean;
            this.cancel = cancel;
            this.cleaning = cleaning;
            this.done = done;
        }
    }
}
