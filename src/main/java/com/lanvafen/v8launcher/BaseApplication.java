package com.lanvafen.v8launcher;

import android.app.Application;

/**
 * Base of the launcher's Application; LaucherApplication adds the start-up setup.
 */
public class BaseApplication extends Application {
}
