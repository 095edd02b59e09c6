/*
 * Reads key/value settings from the bundled game.properties asset on the first getInstance call
 * and serves them as strings or booleans from one process-wide instance. If the asset can't be
 * read, every string lookup returns null and every boolean lookup returns false.
 */
package com.evsavex.titanquest.util;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

public final class GameProperties {

    public static final String SOCIAL_ENABLED = "social.enabled";
    public static final String BUILD_TYPE = "build.type";
    public static final String BUILD_GOOGLE = "google";
    public static final String BUILD_AMAZON = "amazon";

    private static GameProperties instance;

    private Properties properties;

    private GameProperties(Context context)
    {
        properties = new Properties();
        try {
            InputStream in = context.getAssets().open("game.properties");
            properties.load(in);
            in.close();
        }
        catch (Exception ex) {
            // A null table marks the load as failed, and both getters check for it.
            properties = null;
            ex.printStackTrace();
        }
    }

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static GameProperties getInstance(Context context)
    {
        if (instance == null) {
            instance = new GameProperties(context);
        }
        return instance;
    }

    public final String getProperty(String key)
    {
        if (properties != null) {
            return properties.getProperty(key);
        }
        else {
            return null;
        }
    }

    public final boolean getBooleanProperty(String key)
    {
        String property = getProperty(key);
        if (property != null) {
            // Boolean.valueOf is true only for "true", ignoring case, so "yes" or "1" gives false.
            return Boolean.valueOf(property);
        }
        else {
            return false;
        }
    }
}
