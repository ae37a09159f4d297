/*
 * Represents one default-app slot, named by an ItemId, whose app the user picks through
 * ApplicationSelector. openAppPicker marks the item as in progress and starts the picker for
 * REQUEST_PICK_APPLICATION. onAppSelected, given a component, clears that flag, records the
 * component and looks up the app's title. The item can be parceled, but only its flags, title,
 * component and id are kept.
 */
package info.wellavan.launcher7.views;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import info.wellavan.launcher7.ApplicationSelector;
import info.wellavan.launcher7.db.AppItem;
import info.wellavan.launcher7.db.IApplicationListProvider;

public class WizardItem implements Parcelable{
	public boolean mInitiated=false;
	public boolean mChecked=false;
	public String mTitle;
	public ComponentName mComponent;
	View mView;
	Context mContext;
	public CharSequence mAppName;
	public ItemId mId;
	public static enum ItemId {PHONE,SMS,BROWSER,MARKET,CONTACTS,VIDEOS,MUSIC};
	public WizardItem(Context ctx,CharSequence name, ItemId id){
		mTitle = name.toString();
		mContext=ctx;
		mId=id;
	}
    WizardItem(){}
	public void onAppSelected(ComponentName componentName) {
		mInitiated=false;
		CharSequence appName="";
		// mContext must be an Activity whose Application implements IApplicationListProvider; a
		// component with no match leaves mAppName empty.
		IApplicationListProvider app = ((IApplicationListProvider) ((Activity) mContext).getApplication());
		for(AppItem ai : app.getAppItems()){
			if(ai.componentName.equals(componentName)){
				appName = ai.title;
				break;
			}
		}
		mAppName=appName;
		mComponent = componentName;
		
	}
	public void openAppPicker() {
		mInitiated=true;
		Intent i = new Intent(mContext,ApplicationSelector.class);
		((Activity)mContext).startActivityForResult(i, ViewGlobals.REQUEST_PICK_APPLICATION);
		
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the reads in createFromParcel exactly; mAppName, mView
		// and mContext are not written.
		dest.writeInt(mInitiated?1:0);
		dest.writeInt(mChecked?1:0);
		dest.writeString(mTitle);
		dest.writeParcelable(mComponent, 0);
		dest.writeSerializable(mId);
	}
	public static Parcelable.Creator<WizardItem> CREATOR = new Parcelable.Creator<WizardItem>() {
        public WizardItem createFromParcel(Parcel source) {
        	// Uses the no-argument constructor, so the recreated item has a null context and name.
        	WizardItem i= new WizardItem();
        	
            i.mInitiated = source.readInt()==1;
            i.mChecked = source.readInt()==1;
            i.mTitle=source.readString();
            i.mComponent=source.readParcelable(WizardItem.class.getClassLoader());
            i.mId = (ItemId)source.readSerializable();
            return i;
        }

        public WizardItem[] newArray(int size) {
            return new WizardItem[size];
        }
    };
}
