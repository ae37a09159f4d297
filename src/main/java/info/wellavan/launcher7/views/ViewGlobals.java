/*
 * Holds launcher-wide static state shared between activities and views, the request codes passed
 * to startActivityForResult, and a helper that opens the widget screen. Every field is public and
 * static, so any class can read or change it, and the values last for the life of the process
 * rather than of one activity.
 */
package info.wellavan.launcher7.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import info.wellavan.launcher7.R;
import info.wellavan.launcher7.TestView;
import info.wellavan.launcher7.apppicker.AllAppsView;
import info.wellavan.launcher7.widgets.WidgetScreen;

import java.util.concurrent.atomic.AtomicBoolean;

import net.londatiga.android.PopupWindows;

public class ViewGlobals {
    public static float DENSITY;
    /**
     * The request codes cover each value from 888 to 914 exactly once, so an onActivityResult
     * handler can tell which flow returned from the code alone.
     */
    public static final int REQUEST_CONFIRM_MAILTILE_ORIENTATION = 908;
    public static final int REQUEST_CONFIRM_FOLDERTILE_ORIENTATION = 909;
    public static final int REQUEST_PICK_APPWIDGET = 888;
    public static final int REQUEST_CREATE_APPWIDGET = 889;
    public static final int REQUEST_GET_WIDGETCONF = 890;
    public static final int REQUEST_SETTINGS = 891;
    public static final int REQUEST_APP_INDEX = 892;
    public static final int REQUEST_EDIT_TILE = 893;
    public static final int REQUEST_PICK_APPLICATION = 894;
    public static final int REQUEST_WEBTILE_SETTINGS = 895;
    public static final int REQUEST_WEBTILE_EDIT = 896;
    public static final int REQUEST_MAILTILE_SETTINGS = 897;
    public static final int REQUEST_MAILTILE_EDIT = 898;
    public static final int REQUEST_EDIT_FOLDER = 899;
    public static final int REQUEST_CREATE_FOLDER_TILE = 900;
    public static final int REQUEST_FOLDERTILE_EDIT = 901;
    public static final int REQUEST_START_FOLDER = 902;
    public static final int REQUEST_CONTACTTILE_SETTINGS = 903;
    public static final int REQUEST_CONTACTTILE_EDIT = 904;
    public static final int REQUEST_CONFIRM_ORIENTATION = 905;
    public static final int REQUEST_CONFIRM_WIDGET_ORIENTATION = 906;
    public static final int REQUEST_CONFIRM_WEBTILE_ORIENTATION= 907;
    public static final int REQUEST_CONFIRM_CONTACTTILE_ORIENTATION= 910;
    public static final int REQUEST_PICHUB_SETTINGS=911;
    public static final int REQUEST_CONFIRM_PICHUB_ORIENTATION = 912;
    public static final int REQUEST_START_INITIAL_CONFIG = 913;
    public static final int REQUEST_PICK_MAILER=914;
	/**
	 * These static references keep the referenced view and activity objects reachable until the
	 * fields are reassigned or cleared.
	 */
	public static AllAppsView currentAppView;
    public static TestView myMainScreen;
    public static boolean internalMovement=false;
    public static boolean screenOn = true;
    public static boolean statusBarVisible = true;
    public static long mCreateTs;
    public static Bitmap mEmptyBitmap;
    public static boolean animateHomeKey=true;
    public static Bitmap mOomDroid;
    /**
     * Atomic so the paused flag can be set and read from different threads without extra locking.
     */
    public static AtomicBoolean activityPaused = new AtomicBoolean(false);
    public static boolean mUseRoboto = true;
    public static PopupWindows mActiveFolderPopup = null;
    public static int mMagicValue=0;
    public static int mDefaultScreen = 2;

    /**
     * ctx must be an Activity, since it is cast for the transition call; that call follows
     * startActivity so the slide-right animations apply to the launch just made.
     */
    public static void startWidgets(Context ctx){
        Intent i = new Intent(ctx, WidgetScreen.class);
        ctx.startActivity(i);
        ((Activity)ctx).overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }
}
