// Stand-in for the Parrot ARSDK's ARDiscoveryDeviceService: a discovered device's name and product id,
// passed between activities as a Parcelable.
package com.parrot.arsdk.ardiscovery;

import android.os.Parcel;
import android.os.Parcelable;

public class ARDiscoveryDeviceService implements Parcelable {

    private final String mName;
    private final int mProductID;

    /**
     * The device argument is dropped, so there is no counterpart to the SDK's getDevice here, and
     * a parcelled copy carries only the name and product id.
     */
    public ARDiscoveryDeviceService(String name, Object device, int productID) {
        mName = name;
        mProductID = productID;
    }

    public String getName() {
        return mName;
    }

    public int getProductID() {
        return mProductID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeInt(mProductID);
    }

    public static final Parcelable.Creator<ARDiscoveryDeviceService> CREATOR = new Parcelable.Creator<ARDiscoveryDeviceService>() {
        @Override
        public ARDiscoveryDeviceService createFromParcel(Parcel source) {
            return new ARDiscoveryDeviceService(source.readString(), null, source.readInt());
        }

        @Override
        public ARDiscoveryDeviceService[] newArray(int size) {
            return new ARDiscoveryDeviceService[size];
        }
    };
}
