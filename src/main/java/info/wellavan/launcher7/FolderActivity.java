/*
 * Shows the apps stored in one launcher folder as a grid or a list, and can swap in a layout
 * inflated from another installed package named in the intent. onCreate reads settings, sets the
 * default layout, then locateExtension may replace the title and grid views and record that
 * package's list-item layout, view ids and inflater for the list adapter to use later. While that
 * layout is inflated, TestFactory2 can call setForegroundHint and setCacheColorHint, so those
 * flags are set before the adapters and the cache colour are applied. A tapped entry is either
 * returned to the caller or launched directly, depending on the closeFolders setting.
 */
package info.wellavan.launcher7;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltelio.android.wp7ui.WPTheme;

import info.wellavan.launcher7.db.FolderContent;
import info.wellavan.launcher7.db.FolderItem;
import info.wellavan.launcher7.db.IIconCacheProvider;
import info.wellavan.launcher7.db.IconCache;
import info.wellavan.launcher7.db.LaunchDb;
import info.wellavan.launcher7.db.Settings1;
import info.wellavan.launcher7.views.AutoTextView;
import info.wellavan.launcher7.views.ListItemTile;

import java.io.File;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.util.List;

public class FolderActivity extends LauncherActivity implements
        TestFactory2.IHintListener {

    public static final String EXTRA_THEMEPROVIDER = "themeProvider";

    private FolderItem mFolder;
    private TextView mTitle;
    private AbsListView mGrid;
    private Typeface segoe;
    private boolean mUseBlackText;
    /**
     * Used only while mHasHint is true; both are set by setForegroundHint.
     */
    private int mColorHint = 0;
    private boolean mHasHint = false;
    /**
     * Set by the theme inflation callback; when true, onCreate leaves the grid's cache colour hint
     * untouched.
     */
    private boolean mHasCacheHint=false;
    private String mThemeProvider;
    /**
     * The fields from here to mTileId stay null or zero unless the theme package supplies
     * layout/listitem; a nonzero mListItemId together with a non-null mResources makes the list
     * adapter inflate rows from the package.
     */
    private LayoutInflater mPkgInflater = null;
    private XmlResourceParser mItemParser = null;
    private int mListItemId = 0;
    private int mImageViewId = 0;
    private Resources mResources = null;
    private int mTileId = 0;
    /**
     * Copied from Settings1.closeFolders; chooses between returning the tapped component and
     * launching it.
     */
    private boolean mCloseDrawer=false;;
    

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.folder);
        Settings1 s = LaunchDb.getInstance(this).getSettings1();
        mCloseDrawer=s.closeFolders;
        mTitle = (TextView) findViewById(R.id.title);
        mGrid=(AbsListView)findViewById(R.id.grid);
        mThemeProvider=getIntent().getExtras().getString(EXTRA_THEMEPROVIDER);
        // Must run after the default title and grid are found, so that a theme can replace them,
        // and before the adapters are built, because they read the ids, inflater and hint that
        // this sets.
        locateExtension();

        if (WPTheme.isDark()) {
            mUseBlackText = false;
        } else {
            mUseBlackText = true;
        }
        // The font is read from a fixed external-storage path; if the file is missing, segoe stays
        // null and the title keeps its default typeface.
        File f = new File("/sdcard/SegoeWP-Light.ttf");
        if (f.exists()) {
            segoe = Typeface.createFromFile(f);
        } else {
            segoe = null;
        }
        // A missing extra gives 0. The first folder whose id matches wins; with no match, the
        // title shows the not-found text and no adapter or click listener is set.
        final long id = getIntent().getLongExtra("id", 0);
        List<FolderItem> l = LaunchDb.getInstance(this).loadFolders(this);
        for (FolderItem fi : l) {
            if (fi.id == id) {
                mFolder = fi;
                break;
            }
        }
        if (mFolder == null) {
            mTitle.setText(getResources().getString(R.string.folderNotFound));
        } else {
            mTitle.setText(mFolder.name);
            final LayoutInflater mInflater = getLayoutInflater();
            final IconCache iconCache = ((IIconCacheProvider) getApplication()).getIconCache();
            ArrayAdapter<FolderContent> adapter = null;
            // The adapter is chosen by the runtime class of mGrid; if it is neither a GridView nor
            // a ListView, adapter stays null and setGridAdapter is skipped.
            if(mGrid instanceof GridView) {
                adapter=new ArrayAdapter<FolderContent>(this,
                        R.layout.application_boxed, mFolder.contents) {

                    @Override
                    public View getView(int position, View convertView,
                            ViewGroup parent) {

                        final FolderContent info = getItem(position);

                        if (convertView == null) {
                            convertView = mInflater.inflate(
                                    R.layout.application_boxed, parent, false);
                        }
                        TextView textView = (TextView) convertView;

                        // The icon is looked up lazily and stored on the FolderContent, so later
                        // getView calls for the same item reuse it instead of querying the cache
                        // again.
                        if (info.iconBitmap == null) {
                            ComponentName comp = new ComponentName(info.pkgName,
                                    info.appName);
                            Intent i = new Intent(Intent.ACTION_MAIN);
                            i.addCategory(Intent.CATEGORY_LAUNCHER);
                            i.setComponent(comp);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            info.iconBitmap = iconCache.getIcon(i);
                        }
                        // Density 0 is Bitmap.DENSITY_NONE, so the drawable shows the icon at its
                        // pixel size without density scaling.
                        info.iconBitmap.setDensity(0);
                        textView.setCompoundDrawablesWithIntrinsicBounds(null,
                                new BitmapDrawable(info.iconBitmap), null, null);
                        textView.setText(info.displayName);
                        
                        // Colour precedence: the theme's foreground hint first, then black text on
                        // a light theme, otherwise white.
                        if (mHasHint) {
                            textView.setTextColor(mColorHint);
                        } else if (mUseBlackText) {
                            textView.setTextColor(0xFF000000);
                        } else {
                            textView.setTextColor(0xFFFFFFFF);
                        }

                        return convertView;
                    };
                };
            } else if(mGrid instanceof ListView) {
                adapter = new ArrayAdapter<FolderContent>(this,
                        R.layout.listitem2, mFolder.contents) {
                    
                    
                    @Override
                    public View getView(int position, View convertView,
                            ViewGroup parent) {
                        
                        View v=convertView;
                        if(v==null) {
                            // Only new rows are inflated; the package layout is parsed again for
                            // each one, while recycled convertViews skip this step entirely.
                            if(mListItemId!=0 && mResources!=null) {
                                mItemParser=mResources.getLayout(mListItemId);
                                v=mPkgInflater.inflate(mItemParser, null);
                            } else {
                                v = mInflater.inflate(R.layout.listitem2, null, false);
                            }
                        }
                        Log.i("gllauncher", "inflated view "+v);
                        final FolderContent c = getItem(position);
                        // mTileId is 0 when the theme has no tile id, and a row without that view
                        // returns null, so both cases skip the tile.
                        if(mTileId!=0) {
                            ListItemTile lit=(ListItemTile)v.findViewById(mTileId);
                            if(lit!=null) {
                                lit.setFolderContent(c);
                            }
                        }
                        
                        // Both the built-in and the package row layouts are looked up by
                        // android.R.id.text1; a row lacking it simply shows no label.
                        TextView tx =(TextView)v.findViewById(android.R.id.text1);
                        if(tx!=null) {
                            tx.setText(c.displayName);
                            if(mHasHint && (tx instanceof AutoTextView)) {
                                ((AutoTextView)tx).setTextColor2(mColorHint);
                            }
                        }
                        if (c.iconBitmap == null) {
                            ComponentName comp = new ComponentName(c.pkgName,
                                    c.appName);
                            Intent i = new Intent(Intent.ACTION_MAIN);
                            i.addCategory(Intent.CATEGORY_LAUNCHER);
                            i.setComponent(comp);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            c.iconBitmap = iconCache.getIcon(i);
                        }
                        // Falls back to this app's own imview id when the theme defines no imview.
                        int iid=R.id.imview;
                        if(mImageViewId!=0) {
                            iid=mImageViewId;
                        }
                        ImageView img=(ImageView)v.findViewById(iid);
                        if(img!=null) {
                            img.setImageBitmap(c.iconBitmap);
                        }
                        return v;
                    }
                };
            }
            if(adapter!=null) {
                setGridAdapter(adapter);
            }
            
            if(mGrid!=null) {
                mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        // The item is taken from the parent's adapter, so this works with
                        // whichever of the two adapters was installed.
                        FolderContent c=(FolderContent)(((Adapter)parent.getAdapter()).getItem(position));
                        ComponentName comp = new ComponentName(c.pkgName,
                                c.appName);
                        // Returns the component to the caller with RESULT_OK instead of launching
                        // it; finishActivity(902) also closes any activity this one started with
                        // request code 902.
                        if(mCloseDrawer) {
                            Intent res=new Intent();
                            res.putExtra("component",comp);
                            setResult(Activity.RESULT_OK,res);
                            finishActivity(902);
                            finish();
                        } else {
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.setComponent(comp);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // A failed launch, for example of an app that is no longer installed,
                            // is only logged, and the folder stays open.
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                Log.e("gllauncher",
                                        "failed to start activity " + comp, e);
                            }
                        }
                    }
                });
                Log.i("gllauncher", "cache hint="+mHasCacheHint);
                // Unless the theme's factory reported handling it, the cache colour matches the
                // background: black on a dark theme, white on a light one.
                if(!mHasCacheHint) {
                    
                    mGrid.setCacheColorHint(WPTheme.isDark() ? 0xFF000000 : 0xFFFFFFFF);
                   
                }
            }
            
        }
        if (segoe != null) {
            mTitle.setTypeface(segoe);
        }
    }
    
    
    /**
     * A null or empty provider leaves the default layout in place.
     */
    private void locateExtension() {
        if(mThemeProvider!=null && !"".equals(mThemeProvider)) {
            
            try {
            Resources r=getPackageManager().getResourcesForApplication(mThemeProvider);
            // getIdentifier returns 0 for an unknown name, and getLayout(0) throws; the catch
            // below then logs the error and shows a toast.
            int id=r.getIdentifier(mThemeProvider+":layout/folder", null, null);
            XmlResourceParser parser=r.getLayout(id);
            Context ctx2=createPackageContext(mThemeProvider, 0);
            // A cloned inflater carries the custom factory without changing the activity's own
            // inflater, whose factory can be set only once.
            LayoutInflater inf=getLayoutInflater().cloneInContext(this);
            inf.setFactory(new TestFactory2(this,r,this,ctx2));
            // TestFactory2 may call setForegroundHint and setCacheColorHint on this activity
            // during this inflate.
            View v=inf.inflate(parser, null);
            mTitle=(TextView)v.findViewById(r.getIdentifier(mThemeProvider+":id/title", null, null));
            mGrid=(AbsListView)v.findViewById(r.getIdentifier(mThemeProvider+":id/grid", null, null));
            TextView subTitle=(TextView)v.findViewById(r.getIdentifier(mThemeProvider+":id/subtitle", null, null));
            setContentView(v);
            if(subTitle!=null) {
                setTitleFromRes(subTitle, ctx2);
            }
            // The row layout is optional; when it is absent, ListView rows fall back to
            // R.layout.listitem2.
            id=r.getIdentifier(mThemeProvider+":layout/listitem", null, null);
            if(id!=0) {
                mPkgInflater=inf;
                mListItemId=id;
                mResources=r;
                mImageViewId=r.getIdentifier(mThemeProvider+":id/imview", null, null);
                mTileId=r.getIdentifier(mThemeProvider+":id/tile", null, null);
                Log.i("gllauncher", "located extension item "+id+" "+mImageViewId);
            } else {
                Log.i("gllauncher", "item not provided.");
            }
            } catch(Exception e) {
                Log.e("gllauncher", "Failed to load theme",e);
                Toast.makeText(this, "Fail:"+e.getMessage(), Toast.LENGTH_LONG).show();
            }
            
        } 
    }
    
    
    /**
     * Reads one UTF string written with ObjectOutputStream to titletext.txt in the theme package's
     * private files. An empty string hides the subtitle; any failure, such as a missing file, is
     * ignored and leaves the subtitle unchanged.
     */
    private void setTitleFromRes(TextView tv, Context ctx2) {
        ObjectInputStream ois=null;
        try {
            ois=new ObjectInputStream(ctx2.openFileInput("titletext.txt"));
            String str=ois.readUTF();
            if(str==null || str.length()<1) {
                tv.setVisibility(View.GONE);
            } else {
                tv.setVisibility(View.VISIBLE);
                tv.setText(str);
            }
        } catch(Exception e) {
            
        } finally {
            // The stream is closed in finally so it is released even after a read error; close
            // failures are ignored.
            if(ois!=null) {
                try {
                    ois.close();
                }catch(Exception e2) {}
            }
        }
    }
    
    
    /**
     * Looks up setAdapter(Adapter) through reflection on the view's runtime class; if the lookup
     * or call fails, the error is logged and the view has no adapter.
     */
    private void setGridAdapter(Adapter adapter) {
        if(mGrid!=null) {
            try {
                Method m= mGrid.getClass().getMethod("setAdapter", Adapter.class);
                m.invoke(mGrid, adapter);
            } catch(Exception e) {
                Log.e("gllauncher", "Failed to call setAdapter()", e);
            }
        }
    }

    /**
     * Only views built after this call use the colour, which is why the theme is inflated before
     * the adapters are created.
     */
    @Override
    public void setForegroundHint(int color) {
        mColorHint = color;
        mHasHint = true;
    }

    /**
     * Called by the theme factory to stop onCreate from overriding the grid's cache colour hint.
     */
    @Override
    public void setCacheColorHint() {
        mHasCacheHint=true;
    }
}
