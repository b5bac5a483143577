/*
 * Base for the app's activities. onCreate sets the content layout first and then calls initData,
 * so subclasses overriding either hook can find their views in initData. On destroy it clears the
 * references the system input method manager keeps to this activity's views. It then calls
 * ApiRequest.cancelAll with its requestTag.
 */
package com.lanvafen.v8launcher;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lanvafen.vsharelauncher.R;

import java.lang.reflect.Field;

public abstract class BaseActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Simple name of the runtime subclass, not of BaseActivity, for logging.
     */
    protected String tag = getClass().getSimpleName();

    /** Tag the activity's API requests are bound to; they are cancelled when it is destroyed. */
    protected Object requestTag = new Object();

    /**
     * Clears the InputMethodManager fields that still hold a view of the given context,
     * so that the context is not leaked.
     */
    public static void clearInputMethodLeak(final Context context) {
        if(context != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                // Private field names of the platform InputMethodManager, read by reflection.
                // Where a field does not exist, getDeclaredField throws and the catch below only
                // logs it.
                String[] INPUT_METHOD_MANAGER_NAMES = new String[] {
                        "mCurRootView",
                        "mServedView",
                        "mNextServedView"
                };
                for (int i = 0; i < INPUT_METHOD_MANAGER_NAMES.length; i++) {
                    String name = INPUT_METHOD_MANAGER_NAMES[i];
                    try {
                        Field field = inputMethodManager.getClass().getDeclaredField(name);
                        if(!field.isAccessible()) {
                            field.setAccessible(true);
                        }
                        Object value = field.get(inputMethodManager);
                        // A field pointing at a view of another context stops the loop, so later
                        // names are not checked. Null or non-View values are skipped.
                        if(value != null && value instanceof View) {
                            if(((View) value).getContext() == context) {
                                field.set(inputMethodManager, null);
                            } else {
                                break;
                            }
                        }
                    } catch (Throwable t) {
                        // A failure on one name is logged and the loop moves on to the next.
                        t.printStackTrace();
                    }
                }
            }
        }
    }

    protected void initData(Bundle savedInstanceState) {
        //Override this method if you need.
    }

    protected void setContentLayout() {
        setContentView(R.layout.activity_common);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout before initData, so an override of initData can call findViewById on the chosen
        // layout.
        setContentLayout();
        initData(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy. The input-method references are cleared first, then the
        // requests tagged with this activity's requestTag are cancelled.
        clearInputMethodLeak(this);
        ApiRequest.cancelAll(requestTag);
    }
}
