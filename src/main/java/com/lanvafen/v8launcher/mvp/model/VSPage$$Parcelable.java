/*
 * Writes and reads VSPage through an Android Parcel using Parceler identity tracking. CREATOR
 * rebuilds a wrapper from a parcel, and writeToParcel serializes the wrapped page. The static read
 * and write use the same field order, so the seven ints line up.
 */
package com.lanvafen.v8launcher.mvp.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class VSPage$$Parcelable implements Parcelable, ParcelWrapper<VSPage> {
  private VSPage vsPage;
  /**
   * Each createFromParcel starts a new identity collection, so identities link instances only
   * within one parcel.
   */
  public static final Parcelable.Creator<VSPage$$Parcelable> CREATOR = new Creator<VSPage$$Parcelable>() {
    public VSPage$$Parcelable createFromParcel(Parcel parcel) {
      return new VSPage$$Parcelable(VSPage$$Parcelable.read(parcel, new IdentityCollection()));
    }

    public VSPage$$Parcelable[] newArray(int size) {
      return new VSPage$$Parcelable[size];
    }
  };

  public VSPage$$Parcelable(VSPage vsPage) {
    this.vsPage = vsPage;
  }

  public VSPage getParcel() {
    return this.vsPage;
  }

  public void writeToParcel(Parcel parcel, int flags) {
    VSPage$$Parcelable.write(this.vsPage, parcel, flags, new IdentityCollection());
  }

  public int describeContents() {
    return 0;
  }

  /**
   * The leading int is the identity. One already recorded returns the same VSPage instead of
   * reading fields. One that is only reserved and not yet filled means construction looped, which
   * is raised as an error.
   */
  public static VSPage read(Parcel parcel, IdentityCollection identityCollection) {
    int identity = parcel.readInt();
    if(identityCollection.containsKey(identity)) {
      if(identityCollection.isReserved(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      } else {
        return identityCollection.get(identity);
      }
    } else {
      // The new page is registered under its reservation before its fields are read, so later
      // references to this identity resolve to it.
      int reservation = identityCollection.reserve();
      VSPage page = new VSPage();
      identityCollection.put(reservation, page);
      page.row_start = parcel.readInt();
      page.page_total = parcel.readInt();
      page.row_total = parcel.readInt();
      page.page = parcel.readInt();
      page.page_size = parcel.readInt();
      page.page_previous = parcel.readInt();
      page.page_next = parcel.readInt();
      return page;
    }
  }

  /**
   * A page already in the collection is written as its identity alone. Otherwise the new identity
   * is followed by row_start, page_total, row_total, page, page_size, page_previous and page_next,
   * the order read expects.
   */
  public static void write(VSPage page, Parcel parcel, int parcelableFlags, IdentityCollection identityCollection) {
    int identity = identityCollection.getKey(page);
    if(identity != -1) {
      parcel.writeInt(identity);
    } else {
      identity = identityCollection.put(page);
      parcel.writeInt(identity);
      parcel.writeInt(page.row_start);
      parcel.writeInt(page.page_total);
      parcel.writeInt(page.row_total);
      parcel.writeInt(page.page);
      parcel.writeInt(page.page_size);
      parcel.writeInt(page.page_previous);
      parcel.writeInt(page.page_next);
    }

  }
}
