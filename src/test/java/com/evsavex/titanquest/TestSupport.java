package com.evsavex.titanquest;

import com.evsavex.titanquest.social.Achievements;
import com.evsavex.titanquest.social.SocialManager;
import com.evsavex.titanquest.util.GameProperties;
import com.evsavex.titanquest.util.TQLicenseChecker;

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
    public static void useGameProperties(android.content.Context context, String text) throws Exception {
        Properties properties = new Properties();
        properties.load(new StringReader(text));
        field(GameProperties.class, "properties").set(GameProperties.getInstance(context), properties);
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
