/*
 * Holds what one face of a cube tile launches and how it looks, and writes it to or reads it from
 * an object stream. save and load walk the fields in the same fixed order, so a field added to one
 * must be added at the same place in the other. Null strings are written as empty text, so after
 * load they are never null. The two parcelable fields are stored as length-prefixed parcel bytes.
 */
package info.wellavan.launcher7.db;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * launch data and looks of one face of a cube tile
 */
public class CubeTileLaunchInfo {

  public boolean mActive;
  public boolean mIsShortcut;
  public String mAppName;
  public String mPkgName;
  public Intent.ShortcutIconResource mShortcut;
  public Intent mShortcutIntent;
  public String mTitle;
  public String mFaceTitle;
  public boolean mHasColor;
  public int mColor;
  public String mIconUri = "";
  public String mBackgroundUri = "";

  public void save(ObjectOutputStream out) throws IOException {
    out.writeBoolean(mActive);
    out.writeBoolean(mIsShortcut);
    out.writeUTF(text(mAppName));
    out.writeUTF(text(mPkgName));
    write(out, mShortcut);
    write(out, mShortcutIntent);
    out.writeUTF(text(mTitle));
    out.writeUTF(text(mFaceTitle));
    out.writeBoolean(mHasColor);
    out.writeInt(mColor);
    out.writeUTF(text(mIconUri));
    out.writeUTF(text(mBackgroundUri));
  }

  public void load(ObjectInputStream in) throws IOException {
    mActive = in.readBoolean();
    mIsShortcut = in.readBoolean();
    mAppName = in.readUTF();
    mPkgName = in.readUTF();
    Parcel p = read(in);
    mShortcut = p == null ? null : Intent.ShortcutIconResource.CREATOR.createFromParcel(p);
    p = read(in);
    mShortcutIntent = p == null ? null : Intent.CREATOR.createFromParcel(p);
    mTitle = in.readUTF();
    mFaceTitle = in.readUTF();
    mHasColor = in.readBoolean();
    mColor = in.readInt();
    mIconUri = in.readUTF();
    mBackgroundUri = in.readUTF();
  }

  private static String text(String s) {
    return s == null ? "" : s;
  }

  /** parcel bytes with their length in front, 0 for null */
  private static void write(ObjectOutputStream out, Parcelable o) throws IOException {
    if (o == null) {
      out.writeInt(0);
      return;
    }
    Parcel p = Parcel.obtain();
    o.writeToParcel(p, 0);
    byte data[] = p.marshall();
    p.recycle();
    out.writeInt(data.length);
    out.write(data);
  }

  private static Parcel read(ObjectInputStream in) throws IOException {
    int len = in.readInt();
    // A length of 0 is the marker write uses for null, so no bytes follow it.
    if (len == 0) {
      return null;
    }
    byte data[] = new byte[len];
    in.readFully(data);
    Parcel p = Parcel.obtain();
    p.unmarshall(data, 0, len);
    // unmarshall leaves the position at the end of the data; rewinding lets the CREATOR read from
    // the start.
    p.setDataPosition(0);
    return p;
  }
}
