/*
 * Serializes a VSCommonItem into an Android Parcel and rebuilds it, using Parceler's
 * IdentityCollection so each instance is written once and later references become its integer key.
 * writeToParcel and CREATOR each start a fresh IdentityCollection and delegate to the static write
 * and read, which handle the fields in one fixed order. read must consume exactly what write
 * produced, so adding, removing or reordering a field in one method needs the same change in the
 * other. columnSpan is not written, so a rebuilt item gets the class default.
 */
package com.lanvafen.v8launcher.mvp.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class VSCommonItem$$Parcelable
    implements Parcelable, ParcelWrapper<VSCommonItem> 
{

    /**
     * Wraps an existing item; getParcel hands back that same reference.
     */
    public VSCommonItem$$Parcelable(VSCommonItem simpleCommonItem)
    {
        item = simpleCommonItem;
    }

    private VSCommonItem item;

    @Override
    public VSCommonItem getParcel()
    {
        return item;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        write(item, parcel, flags, new IdentityCollection());
    }

    /**
     * Writes either a back-reference or the full item; the first int is the identity key in both
     * cases, and read uses it to decide whether fields follow.
     */
    public static void write(VSCommonItem simpleCommonItem, Parcel parcel, int flags, IdentityCollection identityMap)
    {
        // getKey gives -1 when this instance has not yet been written into the current
        // IdentityCollection; otherwise only its key is written, so an item appearing twice costs
        // its fields once and a single int the second time.
        int identity = identityMap.getKey(simpleCommonItem);
        if(identity != -1)
        {
            parcel.writeInt(identity);
        } else
        {
            parcel.writeInt(identityMap.put(simpleCommonItem));
            parcel.writeString(simpleCommonItem.iconId);
            // Booleans travel as ints, 1 for true and 0 for false, matching read's check for 1.
            parcel.writeInt(simpleCommonItem.isHotTag ? 1 : 0);
            parcel.writeInt(simpleCommonItem.css);
            parcel.writeString(simpleCommonItem.downloadUrl);
            parcel.writeString(simpleCommonItem.icon);
            parcel.writeString(simpleCommonItem.title);
            parcel.writeString(simpleCommonItem.bigPicture);
            parcel.writeString(simpleCommonItem.content);
            parcel.writeString(simpleCommonItem.size);
            parcel.writeString(simpleCommonItem.webUrl);
            parcel.writeString(simpleCommonItem.price);
            // Arrays are length-prefixed and -1 marks null, so read can tell null from an empty
            // array, which writes 0 and no elements; for example {"a","b"} writes 2, "a", "b".
            if(simpleCommonItem.detailImages == null)
            {
                parcel.writeInt(-1);
            } else
            {
                parcel.writeInt(simpleCommonItem.detailImages.length);
                String detailImages[] = simpleCommonItem.detailImages;
                int length = detailImages.length;
                for(int index = 0; index < length; index++)
                {
                    String image = detailImages[index];
                    parcel.writeString(image);
                }

            }
            parcel.writeString(simpleCommonItem.approvingCount);
            parcel.writeString(simpleCommonItem.id);
            parcel.writeString(simpleCommonItem.packageName);
            parcel.writeString(simpleCommonItem.gp_paid_id);
            if(simpleCommonItem.configurationPictures == null)
            {
                parcel.writeInt(-1);
            } else
            {
                parcel.writeInt(simpleCommonItem.configurationPictures.length);
                String pictures[] = simpleCommonItem.configurationPictures;
                int length = pictures.length;
                for(int index = 0; index < length; index++)
                {
                    String picture = pictures[index];
                    parcel.writeString(picture);
                }

            }
            parcel.writeString(simpleCommonItem.downloadCount);
            parcel.writeInt(simpleCommonItem.jump_css);
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Android looks up this static CREATOR field to rebuild the wrapper from a Parcel.
     */
    public static final ParcelCreator CREATOR = new ParcelCreator();

    public static final class ParcelCreator
        implements Parcelable.Creator<VSCommonItem$$Parcelable> 
    {

        @Override
        public VSCommonItem$$Parcelable createFromParcel(Parcel parcel)
        {
            // Each top-level read starts a new identity map, so back-references resolve only
            // within this one parcel.
            return new VSCommonItem$$Parcelable(VSCommonItem$$Parcelable.read(parcel, new IdentityCollection()));
        }

        @Override
        public VSCommonItem$$Parcelable[] newArray(int size)
        {
            return new VSCommonItem$$Parcelable[size];
        }
    }



    /**
     * Mirrors write: reads the identity int, then either returns the instance already built for it
     * or reads every field in write's order.
     */
    public static VSCommonItem read(Parcel parcel, IdentityCollection identityMap) {
        boolean hotTag = true;
        int identity = parcel.readInt();
        // A known key means the instance was met earlier in this parcel; a key that is still
        // reserved means its construction has not finished, which is treated as a loop and aborts
        // with ParcelerRuntimeException.
        if(identityMap.containsKey(identity)) {
            if(identityMap.isReserved(identity))
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            else
                return identityMap.get(identity);
        } else {
            // The key is reserved and the empty item stored under it before any field is read, so
            // any back-reference to this key resolves to this same object.
            int reservation = identityMap.reserve();
            VSCommonItem simplecommonitem = new VSCommonItem();
            identityMap.put(reservation, simplecommonitem);
            simplecommonitem.iconId = parcel.readString();
            // Any stored value other than 1 reads back as false.
            if(parcel.readInt() == 1);
            else
                hotTag = false;
            simplecommonitem.isHotTag = hotTag;
            simplecommonitem.css = parcel.readInt();
            simplecommonitem.downloadUrl = parcel.readString();
            simplecommonitem.icon = parcel.readString();
            simplecommonitem.title = parcel.readString();
            simplecommonitem.bigPicture = parcel.readString();
            simplecommonitem.content = parcel.readString();
            simplecommonitem.size = parcel.readString();
            simplecommonitem.webUrl = parcel.readString();
            simplecommonitem.price = parcel.readString();
            int detailImagesLength = parcel.readInt();
            String detailImages[];
            // A negative length restores null, matching write's -1.
            if(detailImagesLength < 0)
            {
                detailImages = null;
            } else
            {
                detailImages = new String[detailImagesLength];
                for(int index = 0; index < detailImagesLength; index++)
                    detailImages[index] = parcel.readString();

            }
            simplecommonitem.detailImages = detailImages;
            simplecommonitem.approvingCount = parcel.readString();
            simplecommonitem.id = parcel.readString();
            simplecommonitem.packageName = parcel.readString();
            simplecommonitem.gp_paid_id = parcel.readString();
            int picturesLength = parcel.readInt();
            String pictures[];
            if(picturesLength < 0)
            {
                pictures = null;
            } else
            {
                pictures = new String[picturesLength];
                for(int index = 0; index < picturesLength; index++)
                    pictures[index] = parcel.readString();

            }
            simplecommonitem.configurationPictures = pictures;
            simplecommonitem.downloadCount = parcel.readString();
            simplecommonitem.jump_css = parcel.readInt();
            return simplecommonitem;
        }
    }
}
