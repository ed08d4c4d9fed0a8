/*
 * One Parcelable.Creator for the activity-result parcelables, chosen by index: 11 reads an
 * ActivityResult (code, presence flag, Intent), 12 an IntentSenderRequest (sender, fill-in
 * Intent, mask, values), each in the order its writeToParcel writes.
 */
package parcel;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

import app.activityresult.ActivityResult;
import app.activityresult.IntentSenderRequest;

public final class IndexedCreator implements Parcelable.Creator {
    private final int index;

    public IndexedCreator(int index) {
        this.index = index;
    }

    @Override
    public Object createFromParcel(Parcel source) {
        if (index == 11) {
            int resultCode = source.readInt();
            Intent data = source.readInt() == 1 ? Intent.CREATOR.createFromParcel(source) : null;
            return new ActivityResult(data, resultCode);
        }
        if (index == 12) {
            IntentSender sender = source.readParcelable(IntentSender.class.getClassLoader(), IntentSender.class);
            Intent fillIn = source.readParcelable(Intent.class.getClassLoader(), Intent.class);
            return new IntentSenderRequest(sender, fillIn, source.readInt(), source.readInt());
        }
        throw new IllegalArgumentException("Unknown creator index " + index);
    }

    @Override
    public Object[] newArray(int size) {
        return index == 11 ? new ActivityResult[size] : new IntentSenderRequest[size];
    }
}
