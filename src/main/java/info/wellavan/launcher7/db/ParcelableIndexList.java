/*
 * Makes a list of IndexListItem objects passable through a Parcel: writeToParcel flattens it, and
 * the Parcel constructor, reached through CREATOR, rebuilds it by reading the same fields in the
 * same order.
 */
package info.wellavan.launcher7.db;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * a parcelable list of IndexListItems
 */
public class ParcelableIndexList extends ArrayList<IndexListItem> implements Parcelable {

  public ParcelableIndexList() {
    super();
  }
  
  public ParcelableIndexList(Parcel source) {
    readFromParcel(source);
  }
  
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The layout is the size followed by one string and one int per item, e.g. [("A",3),("B",1)]
    // becomes 2, "A", 3, "B", 1; readFromParcel must read in exactly this order.
    dest.writeInt(size());
    for (int i=0; i<size(); i++) {
      IndexListItem item = get(i);
      dest.writeString(item.getIndexChar());
      dest.writeInt(item.getIndexCount());
    }
  }
  
  private void readFromParcel(Parcel source) {
    clear();
    int c = source.readInt();
    for (int i=0; i<c; i++) {
      IndexListItem item = new IndexListItem();
      item.setIndexChar(source.readString());
      item.setIndexCount(source.readInt());
      add(item);
    }
  }

  public static final Parcelable.Creator CREATOR =
      new Parcelable.Creator() {

    public ParcelableIndexList createFromParcel(Parcel source) {
      return new ParcelableIndexList(source);
    }

    public Object[] newArray(int size) {
      return new Object[]{};
    }
  };

}
