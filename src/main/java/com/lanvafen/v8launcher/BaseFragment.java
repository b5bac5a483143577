package com.lanvafen.v8launcher;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments: a log tag named after the class, and the context its views use.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Set per instance, so each subclass logs under its own name.
     */
    protected String tag = getClass().getSimpleName();

    public abstract Context getViewContext();
}
