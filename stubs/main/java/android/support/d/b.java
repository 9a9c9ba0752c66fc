package android.support.d;

import android.app.Application;

/**
 * Stand-in for an obfuscated support-library class that no registry serves: the base class of
 * GamedexApplication, here a plain Application.
 */
public class b extends Application {
}
