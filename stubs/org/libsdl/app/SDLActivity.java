// Stand-in for SDL's Java activity, which hosts the game's native SDL engine. The engine and its
// native libraries are not part of this project; this plain Activity lets MainActivity run.
package org.libsdl.app;

import android.app.Activity;

public class SDLActivity extends Activity {
}
