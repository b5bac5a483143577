/*
 * Shows a chooser for the home intent, built from the platform's own resolver layouts, ids,
 * strings and themes, which are looked up by name in the "android" package. After the first layout
 * pass it reports where this app's row and the "always" button sit on screen, both as result
 * extras and through GuidingOverlay, and then finishes. onCreate loads the platform resources and
 * picks a theme and title, then calls initResolver. initResolver builds the view and the
 * ResolverAdapter and registers LayoutListener. bindView records this app's row, and
 * LayoutListener passes it to finishWithResult. Static fields carry resources, sizes and labels to
 * the static helpers and ViewHolder.
 */
package com.lanvafen.v8launcher.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvafen.v8launcher.CompatUtils;
import com.lanvafen.v8launcher.DeviceInfo;
import com.lanvafen.v8launcher.DialogActivity;
import com.lanvafen.v8launcher.DialogController;
import com.lanvafen.vsharelauncher.R;
import com.lanvafen.v8launcher.widget.GuidingOverlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class ResolverActivity extends DialogActivity {

    /**
     * Square icon edge in pixels, taken from the second slot that
     * CompatUtils.readLauncherIconSizes fills. It sizes row icons, sets the list height on two HTC
     * models and stands in for the always-button height on one device.
     */
    private static int iconSize;
    /**
     * Resources of the platform resolver activity, set in onCreate and cleared in onDestroy. It is
     * static so that the static ViewHolder and setResultAndFinish can reach it. Every
     * getIdentifier call on it returns 0 when the name is absent.
     */
    private static Resources resources;
    /**
     * Label of the row whose package is this app's own, recorded in bindView and shown by
     * GuidingOverlay.
     */
    private static String ownLabel;
    /**
     * Text of the platform "always" button, captured in initResolver only when the button bar is
     * found.
     */
    private static String alwaysText;
    /**
     * Replacement Y coordinates used by setResultAndFinish only on the HTC Velocity device instead
     * of the measured positions.
     */
    private static int firstY = 0;
    private static int secondY = 0;
    String tag = "ResolverActivity";
    /**
     * Reset to false in buildList and set true by addTargets once any label group holds more than
     * one entry; bindView then shows subtitles on every row.
     */
    boolean showExtraLabels;
    /**
     * When true, the home query also asks for GET_RESOLVED_FILTER.
     */
    boolean defaultOnly = true;
    /**
     * Gates the per-entry priority comparison log in buildList.
     */
    boolean verboseLog = true;
    private Button alwaysButton;
    private AbsListView listView;
    /**
     * Dialog parameters whose title, view and adapter are filled in by initResolver.
     */
    private DialogController.Params layoutState;
    /**
     * Width from the first slot of readLauncherIconSizes, handed to CompatUtils.getDensityDrawable
     * for every icon decode.
     */
    private int screenWidth;
    private PackageManager packageManager;
    /**
     * Starts from the caller's flag and is cleared when the platform button bar is not found.
     */
    private boolean alwaysUseEnabled;
    private ResolverAdapter adapter;
    private CheckBox alwaysCheckBox;
    private boolean oppoTheme;
    /**
     * Row view bound to this app's own package; LayoutListener reports its position.
     */
    private View ownView;
    private Button onceButton;

    /**
     * Public entry point that LayoutListener calls once the views have been laid out.
     */
    public static void finishWithResult(Activity act, View view,
                                        View alwaysView) {
        setResultAndFinish(act, view, alwaysView);
    }

    // Reports the position and size of this launcher's entry and of the
    // "always" button to the caller, then closes the chooser.
    private static void setResultAndFinish(Activity act, View view,
                                           View alwaysView) {

        // The "always use" text comes from a platform string whose name differs before and after
        // Jelly Bean, with the app's own R.string.always_use as the fallback.
        String stepCheckText;
        int statusBarHeight;
        try {
            // The top of the visible display frame is used as the status bar height; for example,
            // a frame starting at y=50 reports 50.
            Rect rect = new Rect();
            act.getWindow().getDecorView()
                    .getWindowVisibleDisplayFrame(rect);
            statusBarHeight = rect.top;

            int id;
            if (DeviceInfo.isJellyBeanOrLater()) {
                id = resources.getIdentifier(
                        "activity_resolver_use_always", "string", "android");
            } else {
                id = resources.getIdentifier("alwaysUse", "string",
                        "android");
            }
            stepCheckText = null;
            // getIdentifier returns 0 for an unknown name, so only a positive id is read.
            if (id > 0) {
                stepCheckText = act.getString(id);
            }

            if (stepCheckText == null) {
                stepCheckText = act.getString(R.string.always_use);
            }
        } catch (Throwable th) {
            // On any failure while reading the text, the method returns before setting a result,
            // and the activity is not finished here.
            return;
        }

        try {
            Intent intent = new Intent();
            int[] location = new int[2];
            // getLocationOnScreen fills {x, y} with the view's top-left corner in screen
            // coordinates.
            view.getLocationOnScreen(location);

            int[] alwaysLocation = new int[2];
            alwaysView.getLocationOnScreen(alwaysLocation);

            int alwaysViewHeight = alwaysView.getMeasuredHeight();

            // On this device the measured Y values and the button height are replaced by firstY,
            // secondY and iconSize before they are reported.
            if (DeviceInfo.isHtcVelocity4gX710s()) {
                alwaysLocation[1] = secondY;
                location[1] = firstY;
                alwaysViewHeight = iconSize;
            }
            // Keys without a prefix describe this app's row, and the "second" keys describe the
            // always button. Both location extras are int[2] arrays of {x, y}.
            intent.putExtra("width", view.getMeasuredWidth());
            intent.putExtra("height", view.getMeasuredHeight());
            intent.putExtra("location", location);
            intent.putExtra("secondWidth", alwaysView.getMeasuredWidth());
            intent.putExtra("secondHeight", alwaysViewHeight);
            intent.putExtra("secondLocation", alwaysLocation);
            intent.putExtra("statusBarHeight", statusBarHeight);
            intent.putExtra("stepCheckText", stepCheckText);
            // The result is set before the overlay is shown. An exception in this block is
            // swallowed, so the result may or may not be set depending on where it was thrown.
            act.setResult(Activity.RESULT_OK, intent);
            GuidingOverlay
                    .show(ownLabel, location[0], location[1],
                            view.getMeasuredWidth(), view.getMeasuredHeight(),
                            alwaysText, alwaysLocation[0], alwaysLocation[1],
                            alwaysView.getMeasuredWidth(), alwaysViewHeight);
        } catch (Throwable th) {
        }
        // Reached whether or not the try block completed, so the chooser closes after any failure
        // in the reporting step.
        act.finish();
    }

    /**
     * ACTION_MAIN with CATEGORY_HOME is the intent that home-screen activities answer, and it is
     * the adapter's base query.
     */
    private Intent createHomeIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        return intent;
    }

    /**
     * Tries three sources in turn: the icon id in resolvePackageName's resources (filled in for
     * LabeledIntent targets), then getIconResource from the component's own package, then
     * ResolveInfo.loadIcon. Only the first two are scaled through loadIconFromResources. A
     * NameNotFoundException from either package lookup falls back to loadIcon. LoadIconTask calls
     * this on a worker thread.
     */
    public Drawable loadTargetIcon(ResolveInfo info) {
        Drawable d = null;
        try {
            if (info.resolvePackageName != null && info.icon != 0) {
                d = loadIconFromResources(
                        packageManager.getResourcesForApplication(info.resolvePackageName),
                        info.icon);
                if (d != null) {
                    return d;
                }
            }
            // An id of 0 means there is no resource to decode, so loadIcon builds the drawable
            // instead.
            int iconId = info.getIconResource();
            if (iconId != 0) {
                d = loadIconFromResources(packageManager.getResourcesForApplication(info.activityInfo.packageName),
                        iconId);
            } else {
                d = info.loadIcon(packageManager);
            }

        } catch (PackageManager.NameNotFoundException e) {
            d = info.loadIcon(packageManager);
        }
        return d;
    }

    Drawable loadIconFromResources(Resources res, int iconId) {
        return CompatUtils.getDensityDrawable(res, iconId, screenWidth);
    }

    /**
     * Calls super.onCreate itself, after onCreate has already applied setTheme, so the chosen
     * theme is in place before the window is created. Any Throwable during setup finishes the
     * activity.
     */
    protected void initResolver(Bundle savedInstanceState,
                                Intent intent, CharSequence title, Intent[] intents,
                                List<ResolveInfo> resolveList,
                                boolean alwaysUseAvailable) {
        super.onCreate(savedInstanceState);
        try {
            packageManager = getPackageManager();
            alwaysUseEnabled = alwaysUseAvailable;

            // layoutState refers to the same params object as the inherited columns field, so the
            // title, view and adapter written here are visible through either name.
            this.layoutState = columns;

            layoutState.title = title;
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            int[] sizes = new int[2];
            // sizes[0] becomes screenWidth and sizes[1] becomes iconSize.
            CompatUtils.readLauncherIconSizes(am, sizes);
            screenWidth = sizes[0];
            iconSize = sizes[1];

            // The platform grid layout is preferred and the list layout is the fallback. If
            // neither exists, listView stays null and the adapter created below is skipped.
            int resolverLayoutId = resources.getIdentifier("resolver_grid", "layout",
                    "android");
            if (resolverLayoutId > 0) {
                layoutState.view = getLayoutInflater().inflate(resolverLayoutId, null);
                listView = (AbsListView) layoutState.view.findViewById(resources
                        .getIdentifier("resolver_grid", "id", "android"));
            } else {
                resolverLayoutId = resources.getIdentifier("resolver_list", "layout",
                        "android");
                if (resolverLayoutId > 0) {
                    layoutState.view = getLayoutInflater().inflate(resolverLayoutId, null);
                    listView = (AbsListView) layoutState.view.findViewById(resources
                            .getIdentifier("resolver_list", "id", "android"));
                }
            }

            // The global layout listener runs after layout passes of this view's tree and calls
            // finishWithResult, so the geometry is read only after the views have real sizes and
            // positions.
            layoutState.view.getViewTreeObserver().addOnGlobalLayoutListener(
                    new LayoutListener(this));

            // Before Jelly Bean, the dark alert theme is used, the adapter goes into the dialog
            // params, and the view is replaced by the platform always-use checkbox layout, which
            // stays invisible.
            if (!DeviceInfo.isJellyBeanOrLater()) {
                setTheme(resources.getIdentifier(
                        "Theme.DeviceDefault.Dialog.Alert", "style", "android"));
                adapter = new ResolverAdapter(this,
                        intent, intents, resolveList, 0);
                layoutState.adapter = adapter;

                LayoutInflater inflater = getLayoutInflater();
                int layoutId = resources.getIdentifier("always_use_checkbox",
                        "layout", "android");
                layoutState.view = inflater.inflate(
                        resources.getLayout(layoutId), null);
                int checkBoxId = resources.getIdentifier("alwaysUse", "id",
                        "android");
                alwaysCheckBox = (CheckBox) layoutState.view
                        .findViewById(checkBoxId);
                checkBoxId = resources.getIdentifier("alwaysUse",
                        "string", "android");
                alwaysCheckBox.setText(checkBoxId);
                // INVISIBLE, unlike GONE, still takes part in layout.
                layoutState.view.setVisibility(View.INVISIBLE);

                // Transparent window background; the decor child is then set to wrap_content
                // height, centred vertically.
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                setupViews();
                // Child 0 of the decor FrameLayout is the content; wrap_content together with
                // CENTER_VERTICAL centres the dialog vertically.
                FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams) ((FrameLayout) getWindow()
                        .getDecorView()).getChildAt(0).getLayoutParams();
                contentParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                contentParams.gravity = Gravity.CENTER_VERTICAL;
                ((FrameLayout) getWindow().getDecorView()).getChildAt(0)
                        .setLayoutParams(contentParams);
            } else {
                setupViews();
            }

            // When a list view exists, a fresh adapter is created and attached, replacing the one
            // set in the pre–Jelly Bean branch.
            if (listView != null) {
                if (DeviceInfo.isHtc609d() || DeviceInfo.isHtc919d()) {
                    listView.setPadding(0, 0, 0, 0);
                    ViewGroup.LayoutParams lp = listView.getLayoutParams();
                    if (lp != null) {
                        // The list height is fixed at four icon edges; for example, an iconSize of
                        // 72 gives 288 px.
                        lp.height = iconSize * 4;
                    }
                }
                adapter = new ResolverAdapter(this, intent,
                        intents, resolveList, 0);
                listView.setAdapter(adapter);
            }

            // Single-choice mode lets checkItem mark the preferred row further down.
            if (alwaysUseAvailable) {
                CompatUtils.enableSingleChoice(listView);
            }

            // Columns = min(target count, platform config_maxResolverActivityColumns); for
            // example, 2 targets with a maximum of 3 gives 2 columns, and 5 targets gives 3.
            int count = adapter.getCount();
            if (listView instanceof GridView) {
                ((GridView) listView)
                        .setNumColumns(Math.min(
                                count,
                                getResources()
                                        .getInteger(
                                                resources.getIdentifier(
                                                        "config_maxResolverActivityColumns",
                                                        "integer", "android"))));
            }

            // Button bar handling is skipped on the two HTC models.
            if (!DeviceInfo.isHtc609d() && !DeviceInfo.isHtc919d()) {
                if ((alwaysUseAvailable) && (adapter != null)) {
                    View buttonBar = findViewById(resources.getIdentifier("button_bar", "id", "android"));
                    if (buttonBar != null) {
                        buttonBar.setVisibility(View.VISIBLE);

                        int buttonId = resources.getIdentifier("button_always", "id", "android");
                        alwaysButton = (Button) buttonBar.findViewById(buttonId);
                        // Captured for GuidingOverlay, which labels the always button with the
                        // platform's own text.
                        alwaysText = alwaysButton.getText().toString();

                        buttonId = resources.getIdentifier("button_once", "id", "android");
                        onceButton = (Button) buttonBar.findViewById(buttonId);
                    } else {
                        // Without the platform button bar there is nothing to report as the always
                        // control, so the option is turned off.
                        alwaysUseEnabled = false;
                    }

                    // A negative preferredIndex means no row matched preferredInfo. Either way the
                    // content ends up INVISIBLE, so it is still laid out and LayoutListener still
                    // fires while nothing shows on screen.
                    if (adapter.preferredIndex < 0) {
                        ((FrameLayout) getWindow().getDecorView()).getChildAt(0).setVisibility(View.INVISIBLE);
                        return;
                    } else {
                        CompatUtils.checkItem(listView, adapter.preferredIndex);
                    }
                }
            }
            ((FrameLayout) getWindow().getDecorView()).getChildAt(0).setVisibility(View.INVISIBLE);
        } catch (Throwable err) {
            // Any failure in setup closes the chooser.
            finish();
        }
    }

    /**
     * Picks the theme and title from the release, the vendor theme and the manufacturer, then
     * hands off to initResolver, which calls super.onCreate. The failure paths call super.onCreate
     * themselves before finishing, because Activity requires it on every path.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        Log.d("Activity", getClass().getName().toString());
        CharSequence title = "";
        Intent intent = null;
        Intent[] intents = null;
        List<ResolveInfo> resolveList = null;
        // Passed as true on both calls to initResolver.
        boolean alwaysUseAvailable = true;

        try {
            // Resources of the platform's internal resolver activity are needed for every later
            // name lookup of platform layouts, ids, strings and themes.
            resources = getPackageManager().getResourcesForActivity(
                    new ComponentName("android",
                            "com.android.internal.app.ResolverActivity"));
            if (resources == null) {
                super.onCreate(bundle);
                finish();
                return;
            }
            // On KitKat Watch or later, the resolver theme is used and the title is the
            // home-chooser string. On API 15 or Samsung devices the generic "whichApplication"
            // string is used instead.
            if (DeviceInfo.isKitKatWatchOrLater()) {
                int themeId = resources.getIdentifier(
                        "Theme.DeviceDefault.Resolver",
                        "style", "android");
                setTheme(themeId);

                intent = createHomeIntent();
                int labelId = resources.getIdentifier(
                        "whichHomeApplication", "string", "android");
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
                        || "samsung".equals(Build.MANUFACTURER)) {
                    labelId = resources.getIdentifier("whichApplication",
                            "string", "android");
                }
                // A title id of 0 leaves the title empty.
                if (labelId != 0) {
                    title = getResources().getText(labelId);
                }
                initResolver(bundle, intent, title, intents,
                        resolveList, alwaysUseAvailable);
                return;
            }
            // The vendor theme is looked up in the "oppo" package; a non-zero id means it exists,
            // and oppoTheme records that.
            int oppoThemeId = resources.getIdentifier(
                    "Theme.OPPO.Dialog.Alert", "style",
                    "oppo");
            if (oppoThemeId != 0) {
                oppoTheme = true;
                setTheme(oppoThemeId);
            } else {
                // Devices that are neither HTC nor API 15 get the light alert theme and the
                // generic title. The rest get the dark alert theme and an empty title.
                if ((!"HTC".equals(Build.MANUFACTURER))
                        && (Build.VERSION.SDK_INT != Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
                    setTheme(resources.getIdentifier(
                            "Theme.DeviceDefault.Light.Dialog.Alert",
                            "style", "android"));
                    int labelId = resources.getIdentifier(
                            "whichApplication", "string", "android");
                    if (labelId != 0) {
                        title = getResources().getText(labelId);
                    }
                } else {
                    setTheme(resources.getIdentifier(
                            "Theme.DeviceDefault.Dialog.Alert",
                            "style", "android"));
                }
            }
        } catch (Throwable th) {
            super.onCreate(bundle);
            finish();
            return;
        }
        // Only the older paths reach this point, after their theme has been set.
        intent = createHomeIntent();
        initResolver(bundle, intent, title, intents,
                resolveList, alwaysUseAvailable);
    }

    @Override
    protected void onDestroy() {
        // ViewHolder, getView and setResultAndFinish read this static field, so none of them may
        // run after the activity is destroyed.
        resources = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Rows are rebound from the existing targets; the list is not rebuilt.
        adapter.notifyDataSetChanged();
    }

    /**
     * Caches a row's views. The icon id is looked up in platform resources because the row layout
     * is the platform's resolve_list_item.
     */
    static class ViewHolder {
        public TextView title;
        public TextView subtitle;
        public ImageView icon;

        public ViewHolder(View view) {
            int iconId = resources.getIdentifier("icon", "id", "android");

            title = (TextView) view.findViewById(android.R.id.text1);
            subtitle = (TextView) view.findViewById(android.R.id.text2);
            icon = (ImageView) view.findViewById(iconId);
        }
    }

    /**
     * One row of the chooser. icon stays null until LoadIconTask fills it, and sourceIntent is set
     * only for entries built from initialIntents.
     */
    private final class TargetInfo {
        ResolveInfo resolveInfo;
        CharSequence label;
        CharSequence subLabel;
        Drawable icon;
        Intent sourceIntent;

        TargetInfo(ResolveInfo r, CharSequence label,
                   CharSequence subLabel, Intent intent) {
            resolveInfo = r;
            this.label = label;
            this.subLabel = subLabel;
            this.sourceIntent = intent;
        }
    }

    /**
     * Builds targets once in the constructor: the resolved initial intents first, then the pruned,
     * name-sorted query results, grouped by equal labels.
     */
    private final class ResolverAdapter extends BaseAdapter {
        private final Intent baseIntent;
        private final Intent[] initialIntents;
        private final List<ResolveInfo> resolveList;
        private final LayoutInflater inflater;
        List<ResolveInfo> queryResults;
        private final int flags;
        private ResolveInfo preferredInfo;
        List<TargetInfo> targets;
        private int preferredIndex = -1;

        public ResolverAdapter(Context context, Intent intent,
                               Intent[] initialIntents, List<ResolveInfo> resolveList,
                               int flags) {
            // A copy of the caller's intent is queried, so later changes to the caller's intent do
            // not affect this adapter.
            this.baseIntent = new Intent(intent);
            this.initialIntents = initialIntents;
            this.resolveList = resolveList;
            this.flags = flags;
            this.inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            this.targets = new ArrayList();
            buildList();
        }

        private void buildList() {
            targets.clear();
            List<ResolveInfo> list = null;

            // A list supplied by the caller is used as is and queryResults stays null; otherwise
            // the package manager query supplies the list.
            if (this.resolveList != null) {
                list = this.resolveList;
                this.queryResults = null;
            } else {
                // GET_RESOLVED_FILTER is added while defaultOnly is set.
                list = this.queryResults = ResolverActivity.this.packageManager
                        .queryIntentActivities(
                                this.baseIntent,
                                (PackageManager.MATCH_DEFAULT_ONLY | (ResolverActivity.this.defaultOnly ? PackageManager.GET_RESOLVED_FILTER : 0)));
            }

            if (list != null) {
                int size = list.size();
                if (size > 0) {
                    // Keep only the entries matching the first one's priority and default flag.
                    ResolveInfo first = list.get(0);
                    // The first entry whose priority or default flag differs is removed along with
                    // everything after it, even entries that match again later. Example:
                    // priorities [0, 0, -1] fail at i=2, the while loop removes index 2, size
                    // drops to 2, and the outer loop ends.
                    for (int i = 1; i < size; i++) {
                        ResolveInfo current = list.get(i);
                        if (ResolverActivity.this.verboseLog) {
                            Log.v("ResolveListActivity",
                                    first.activityInfo.name + '='
                                            + first.priority + '/' + first.isDefault
                                            + " vs " + current.activityInfo.name
                                            + '=' + current.priority + '/'
                                            + current.isDefault);
                        }
                        if ((first.priority != current.priority)
                                || (first.isDefault != current.isDefault)) {
                            while (i < size) {
                                // The query list is copied before the removals, so queryResults
                                // keeps the unpruned entries while list is pruned. A
                                // caller-supplied resolveList is pruned in place.
                                if (this.queryResults == list) {
                                    this.queryResults = new ArrayList(
                                            this.queryResults);
                                }
                                list.remove(i);
                                size--;
                            }
                        }
                    }

                    // Sorting by display name happens only after pruning and only when more than
                    // one entry is left.
                    if (size > 1) {
                        Comparator comparator = new ResolveInfo.DisplayNameComparator(
                                ResolverActivity.this.packageManager);
                        Collections.sort(list, comparator);
                    }

                    // Each non-null initial intent is resolved to an activity; unresolvable ones
                    // are logged and skipped. A LabeledIntent also supplies its source package,
                    // label and icon resources. These rows come before the grouped query results.
                    if (this.initialIntents != null) {
                        for (int i = 0; i < this.initialIntents.length; i++) {
                            Intent ii = this.initialIntents[i];
                            if (ii != null) {
                                ActivityInfo ai = ii.resolveActivityInfo(
                                        getPackageManager(), 0);
                                if (ai == null) {
                                    Log.w("ResolverActivity",
                                            "No activity found for " + ii);
                                } else {
                                    ResolveInfo initialInfo = new ResolveInfo();
                                    initialInfo.activityInfo = ai;
                                    if ((ii instanceof LabeledIntent)) {
                                        LabeledIntent li = (LabeledIntent) ii;
                                        initialInfo.resolvePackageName = li
                                                .getSourcePackage();
                                        initialInfo.labelRes = li.getLabelResource();
                                        initialInfo.nonLocalizedLabel = li
                                                .getNonLocalizedLabel();
                                        initialInfo.icon = li.getIconResource();
                                    }
                                    CharSequence label = initialInfo
                                            .loadLabel(ResolverActivity.this
                                                    .getPackageManager());

                                    this.targets
                                            .add(new ResolverActivity.TargetInfo(
                                                    initialInfo, label, null, ii));
                                }

                            }
                        }
                    }

                    // Group consecutive entries that share the same label.
                    first = list.get(0);
                    // Runs of adjacent entries with equal labels become one group. Example: labels
                    // [A, A, B] flush addTargets(0, 1, A) at i=2, and the final call adds (2, 2,
                    // B).
                    CharSequence label = first
                            .loadLabel(ResolverActivity.this.packageManager);
                    ResolverActivity.this.showExtraLabels = false;
                    int start = 0;
                    for (int i = 1; i < size; i++) {
                        // A missing label is replaced by the package name before comparison, on
                        // both sides.
                        if (label == null) {
                            label = first.activityInfo.packageName;
                        }
                        ResolveInfo current = list.get(i);
                        CharSequence currentLabel = current
                                .loadLabel(ResolverActivity.this.packageManager);
                        if (currentLabel == null) {
                            currentLabel = current.activityInfo.packageName;
                        }
                        if (!currentLabel.equals(label)) {
                            addTargets(list, start, i - 1, first,
                                    label);
                            first = current;
                            start = i;
                            label = currentLabel;
                        }
                    }
                    // Flushes the last group; with a single entry the loop never runs and this
                    // adds that entry.
                    addTargets(list, start, size - 1, first, label);
                }
            }
        }

        /**
         * Fills a row. A null icon starts a LoadIconTask, whose completion calls
         * notifyDataSetChanged to rebind with the icon. A row for this app's own package records
         * ownView and ownLabel for LayoutListener.
         */
        private final void bindView(View view,
                                    ResolverActivity.TargetInfo target) {
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.title.setText(target.label);
            if (ResolverActivity.this.showExtraLabels) {
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(target.subLabel);
            } else {
                holder.subtitle.setVisibility(View.GONE);
            }
            if (target.icon == null) {
                new LoadIconTask().execute(new ResolverActivity.TargetInfo[]{target});
            }
            holder.icon.setImageDrawable(target.icon);

            if (target.resolveInfo.activityInfo.packageName.equals(getPackageName())) {
                ownView = view;
                ownLabel = target.label.toString();
            }

        }

        /**
         * Covers list entries start through end inclusive, so count = end - start + 1.
         * preferredIndex is taken as targets.size() just before the add, which is the new row's
         * index.
         */
        private void addTargets(List<ResolveInfo> resolveList, int start,
                                int end, ResolveInfo info, CharSequence label) {
            int count = end - start + 1;
            if (count == 1) {
                if ((this.preferredInfo != null)
                        && (this.preferredInfo.activityInfo.packageName
                        .equals(info.activityInfo.packageName))
                        && (this.preferredInfo.activityInfo.name
                        .equals(info.activityInfo.name))) {
                    this.preferredIndex = this.targets.size();
                }
                this.targets.add(new ResolverActivity.TargetInfo(info, label,
                        null, null));
            } else {
                ResolverActivity.this.showExtraLabels = true;
                // Falls back to package names when application labels are missing or not unique.
                boolean usePackageNames = false;
                // Application labels become subtitles unless one is missing or repeated. For
                // example, two apps both labelled "Foo" switch the whole group to package-name
                // subtitles.
                CharSequence firstAppLabel = info.activityInfo.applicationInfo
                        .loadLabel(ResolverActivity.this.packageManager);
                if (firstAppLabel == null) {
                    usePackageNames = true;
                }
                if (!usePackageNames) {
                    HashSet appLabels = new HashSet();
                    appLabels.add(firstAppLabel);
                    for (int i = start + 1; i <= end; i++) {
                        CharSequence appLabel = resolveList
                                .get(i).activityInfo.applicationInfo
                                .loadLabel(ResolverActivity.this.packageManager);
                        if ((appLabel == null)
                                || (appLabels.contains(appLabel))) {
                            usePackageNames = true;
                            break;
                        }
                        appLabels.add(appLabel);
                    }
                    // Once the check stops or finishes, the set's only remaining use is the
                    // usePackageNames decision.
                    appLabels.clear();
                }
                for (int i = start; i <= end; i++) {
                    ResolveInfo resolveInfo = resolveList.get(i);
                    if ((this.preferredInfo != null)
                            && (this.preferredInfo.activityInfo.packageName
                            .equals(resolveInfo.activityInfo.packageName))
                            && (this.preferredInfo.activityInfo.name
                            .equals(resolveInfo.activityInfo.name))) {
                        this.preferredIndex = this.targets.size();
                    }
                    if (usePackageNames) {
                        this.targets.add(new ResolverActivity.TargetInfo(
                                resolveInfo, label,
                                resolveInfo.activityInfo.packageName, null));
                    } else {
                        this.targets
                                .add(new ResolverActivity.TargetInfo(
                                        resolveInfo,
                                        label,
                                        resolveInfo.activityInfo.applicationInfo
                                                .loadLabel(ResolverActivity.this
                                                        .packageManager),
                                        null));
                    }
                }
            }
        }

        public int getCount() {
            return this.targets.size();
        }

        public Object getItem(int position) {
            return this.targets.get(position);
        }

        /**
         * The position doubles as the id, so ids are not stable when targets change.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * A recycled view keeps its ViewHolder tag. A new view is inflated from the platform row
         * layout, and its icon is made a square of iconSize on both sides.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View localView1 = null;
            View view = convertView;

            if (view == null) {
                int listId = ResolverActivity.resources
                        .getIdentifier("resolve_list_item", "layout", "android");
                localView1 = this.inflater.inflate(listId, parent, false);
                ViewHolder holder = new ViewHolder(localView1);
                view = localView1;
                view.setTag(holder);
                localView1 = holder.icon;
                ViewGroup.LayoutParams lp = localView1.getLayoutParams();
                lp.width = (lp.height = ResolverActivity.iconSize);
            }
            bindView(view, this.targets.get(position));
            return view;
        }
    }

    /**
     * Loads a target's icon on a worker thread and stores it in the shared TargetInfo.
     * onPostExecute runs on the UI thread and redraws the rows. A target that already has an icon
     * is returned unchanged.
     */
    class LoadIconTask extends AsyncTask<ResolverActivity.TargetInfo, Void, ResolverActivity.TargetInfo> {
        protected ResolverActivity.TargetInfo loadIconInBackground(
                ResolverActivity.TargetInfo targetInfo[]) {
            ResolverActivity.TargetInfo target = targetInfo[0];
            if (target.icon == null) {
                target.icon = loadTargetIcon(target.resolveInfo);
            }
            return target;
        }

        protected void onIconLoaded(ResolverActivity.TargetInfo targetInfo) {
            adapter.notifyDataSetChanged();
        }

        @Override
        protected ResolverActivity.TargetInfo doInBackground(
                ResolverActivity.TargetInfo[] params) {
            return loadIconInBackground(params);
        }

        @Override
        protected void onPostExecute(ResolverActivity.TargetInfo result) {
            onIconLoaded(result);
        }
    }


    /**
     * Passes ownView and alwaysButton to finishWithResult when a global layout pass runs on the
     * observed view tree.
     */
    class LayoutListener implements
            ViewTreeObserver.OnGlobalLayoutListener {
        ResolverActivity activity;

        LayoutListener(ResolverActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onGlobalLayout() {
            // ownView is set by bindView and alwaysButton by initResolver; both are read only when
            // layout completes.
            finishWithResult(activity, ownView, alwaysButton);
        }
    }
}
