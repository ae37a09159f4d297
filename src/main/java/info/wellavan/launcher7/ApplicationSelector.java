/*
 * Lets the user pick installed apps from a list sorted by title. Items come from the application's
 * IApplicationListProvider, are wrapped as SelectorItems and are sorted with the locale Collator.
 * In single-select mode a tap returns that app's ComponentName under EXTRA_SELECTED_ITEM. With
 * EXTRA_MULTISELECT set, taps toggle checkboxes instead, and the button returns every checked
 * ComponentName as a list under EXTRA_SELECTED_ITEMS.
 */
package info.wellavan.launcher7;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltelio.android.wp7ui.WPTheme;
import com.taltelio.android.wp7ui.widget.WPButtonView;
import com.taltelio.android.wp7ui.widget.WPCheckBox;

import info.wellavan.launcher7.db.AppItem;
import info.wellavan.launcher7.db.IApplicationListProvider;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ApplicationSelector  extends LauncherActivity {

	public static final String EXTRA_SELECTED_ITEM = "selectedItem";
	public static final String EXTRA_MULTISELECT = "multiSelect";
	public static final String EXTRA_SELECTED_ITEMS = "selectedItems";
	
    private ListView mPickerList;
    private List<SelectorItem> mItems;
    
    private boolean mMulti = false;
    
    /**
     * The Collator orders titles by the default locale's rules rather than by raw char codes, so
     * case and accents sort as users expect.
     */
    private static final Collator sCollator = Collator.getInstance();
    private static final Comparator<SelectorItem> APP_NAME_COMPARATOR = new Comparator<SelectorItem>() {
        public final int compare(SelectorItem a, SelectorItem b) {
            return sCollator.compare(a.title.toString(), b.title.toString());
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        this.setContentView(R.layout.app_selector);
        this.initialize();
        
        mPickerList = (ListView) this.findViewById(R.id.pickerlist);
        
        if (WPTheme.isDark()) {
        	// The cache colour hint matches the dark or light theme background, so the list's
        	// scroll fading is drawn in the right colour.
        	mPickerList.setCacheColorHint(0xff000000);
        } else {
        	mPickerList.setCacheColorHint(0xffffffff);
        }
        
        
        if (getIntent().getExtras() != null) {
        	mMulti = getIntent().getExtras().getBoolean(EXTRA_MULTISELECT, false);
        }
        
        final LayoutInflater inflater = getLayoutInflater();
        IApplicationListProvider app = (IApplicationListProvider)getApplication();
        // mItems must be built and sorted before the adapter below wraps it, because the adapter
        // and the button handler share this same list.
        generateSelectorItems(app.getAppItems());
        final ArrayAdapter<SelectorItem> adapter = new ArrayAdapter<SelectorItem>(this, R.layout.listitem3wp7, mItems) {
        	@Override
        	public View getView(int position, View convertView, ViewGroup parent) {
        		View thisView = convertView;
        		if (thisView == null) {
        			// Rows are recycled through convertView, so every field below is set again for
        			// each position.
        			thisView = inflater.inflate(R.layout.listitem3wp7, null);
        		}
        		
        		WPCheckBox check = (WPCheckBox)thisView.findViewById(R.id.listcheckbox);
        		TextView text = (TextView)thisView.findViewById(android.R.id.text1);
        		ImageView bitmap = (ImageView) thisView.findViewById(R.id.imview);
        		
        		SelectorItem item = this.getItem(position);
        		if (mMulti) {
        			check.setVisibility(View.VISIBLE);        			
        			// The checkbox shows the item's selected flag, so after a toggle the row only
        			// changes once notifyDataSetChanged redraws it.
        			check.setChecked(item.selected);
        		} else {
        			check.setVisibility(View.GONE);
        		}
        		
        		if (item.title != null) {
        			text.setText(item.title);
        		}
        		if (WPTheme.isDark()) {
        			text.setTextColor(Color.WHITE);
        		} else {
        			text.setTextColor(Color.BLACK);
        		}       		
        		// The icon is held weakly and may already be collected or recycled; the image is
        		// then cleared so a recycled row does not keep the previous app's icon.
        		Bitmap bm = item.bitmap.get();
        		if (bm != null && !bm.isRecycled()) {
        			bitmap.setImageBitmap(bm);
        		} else {
        			bitmap.setImageBitmap(null);
        			
        		}
        		return thisView;
        	}
        };
        
        mPickerList.setAdapter(adapter);
        mPickerList.setDivider(null);
        mPickerList.setDividerHeight(0);
        mPickerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {
				AdapterView<ArrayAdapter<SelectorItem>> av= (AdapterView<ArrayAdapter<SelectorItem>>)parent;
				if (mMulti) {
					SelectorItem si = av.getAdapter().getItem(pos);
					si.selected = !si.selected;
					// Multi-select only flips the flag and redraws; nothing is returned until the
					// button is pressed.
					av.getAdapter().notifyDataSetChanged();
				} else {
					SelectorItem si = av.getAdapter().getItem(pos);
					Intent intent = new Intent();
					intent.putExtra(EXTRA_SELECTED_ITEM, si.componentName);
					ApplicationSelector.this.setResult(Activity.RESULT_OK, intent);
					
					// Finishes any activity started with request code 894, then returns the single
					// choice.
					ApplicationSelector.this.finishActivity(894);
					ApplicationSelector.this.finish();
				}
				
			}
        });        
        
        WPButtonView btn = (WPButtonView) this.findViewById(R.id.multiselectbtn);
        // The confirm button exists only in multi-select mode.
        btn.setVisibility(mMulti ? View.VISIBLE : View.GONE);
        btn.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				ArrayList<ComponentName> selectedComponents = new ArrayList<ComponentName>(); 
				// Selected components are collected in the list's title order; the result is an
				// empty list if nothing was checked.
				for (SelectorItem si : mItems) {	
					if (si.selected) {
						selectedComponents.add(si.componentName);
					}
				}
				Intent intent = new Intent();
				intent.putParcelableArrayListExtra(EXTRA_SELECTED_ITEMS, selectedComponents);
				ApplicationSelector.this.setResult(Activity.RESULT_OK, intent);
				
				ApplicationSelector.this.finishActivity(894);
				ApplicationSelector.this.finish();
			}
		});
    }
    
    private void generateSelectorItems(List<AppItem> appItems) {
    	mItems = new ArrayList<SelectorItem>();
    	for (AppItem item : appItems) {
    		SelectorItem it = new SelectorItem(item);
    		mItems.add(it);
    	}
    	Collections.sort(mItems, APP_NAME_COMPARATOR);   	
    }    
    /**
     * One row of the picker: a copy of the AppItem's title and component, plus the selection
     * state.
     */
    public static class SelectorItem {
        public CharSequence title;
        public WeakReference<Bitmap> bitmap;
        public boolean selected;
        public ComponentName componentName;
        
        public SelectorItem(AppItem item) {
        	this.title = item.title;
        	// A weak reference, so this list never keeps an icon bitmap alive on its own.
        	this.bitmap = new WeakReference<Bitmap>(item.iconBitmap);
        	this.selected = false;
        	this.componentName = item.componentName;
        }
    }
}
