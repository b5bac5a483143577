package com.lanvafen.v8launcher;

import android.content.Context;

/**
 * Anything that can hand out the context it works in.
 */
public interface ContextProvider {
    Context getContext();
}
