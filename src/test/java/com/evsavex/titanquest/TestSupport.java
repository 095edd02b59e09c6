package com.evsavex.titanquest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.evsavex.downloader.DownloadActivity;
import com.evsavex.titanquest.social.Achievements;
import com.evsavex.titanquest.social.SocialManager;
import com.evsavex.titanquest.util.GameProperties;
import com.evsavex.titanquest.util.TQLicenseChecker;
import com.google.android.vending.expansion.downloader.Helpers;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 * The app's singletons live as long as the process, while Robolectric gives every test a fresh
 * application: each test starts them anew, as a fresh process would.
 */
public final class TestSupport {

    public static void freshProcess() throws Exception {
        for (Class<?> singleton : new Class<?>[] {GameProperties.class, SocialManager.class, Achievements.class, TQLicenseChecker.class}) {
            field(singleton, "instance").set(null, null);
        }
    }

    /** Stands in for assets/game.properties, as a build with other settings would ship it. */
    public static void useGameProperties(Context context, String text) throws Exception {
        Properties properties = new Properties();
        properties.load(new StringReader(text));
        field(GameProperties.class, "properties").set(GameProperties.getInstance(context), properties);
    }

    /** The launcher after its licence check has run (refused here): the tests go on behind it. */
    public static DownloadActivity launcherBehindLicence() {
        DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        // The store page that the refusal opened.
        shadowOf(download).getNextStartedActivity();
        return download;
    }

    /** The next activity the given one started, past the system's permission screens the test answered itself. */
    public static Intent nextStartedPastPermissionRequests(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    /** A sparse file of that size where the main or the patch expansion file belongs. */
    public static File expansionFile(Context context, boolean main, long size) throws IOException {
        File file = new File(Helpers.generateSaveFileName(context, Helpers.getExpansionAPKFileName(context, main, main ? 101113 : 101134)));
        file.getParentFile().mkdirs();
        try (RandomAccessFile sparse = new RandomAccessFile(file, "rw")) {
            sparse.setLength(size);
        }
        return file;
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
