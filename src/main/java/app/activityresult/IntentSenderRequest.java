/*
 * Parcelable request holding an IntentSender, an optional fill-in Intent and a flag mask and value
 * pair. writeToParcel writes sender, fill-in Intent, mask and values in that order, and reading is
 * delegated to IndexedCreator with index 12, which must follow the same order.
 */
package app.activityresult;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

import checks.NullChecks;
import parcel.IndexedCreator;

public final class IntentSenderRequest implements Parcelable {
    public IntentSenderRequest(IntentSender intentSender, Intent fillInIntent, int flagsMask,int flagsValues) {
        this.intentSender = intentSender;
        this.fillInIntent = fillInIntent;
        this.flagsMask = flagsMask;
        this.flagsValues = flagsValues;
    }
    
    @Override
    public int describeContents() { return 0; }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
       NullChecks.checkParameter(dest, "dest");
       // writeParcelable writes a null marker for a null value, so a missing fill-in Intent can be
       // written.
       dest.writeParcelable(intentSender, flags);
       dest.writeParcelable(fillInIntent, flags);
       dest.writeInt(flagsMask);
       dest.writeInt(flagsValues);
    }
    
    public static final Parcelable.Creator<IntentSenderRequest> CREATOR = new IndexedCreator(12);
    
    public final IntentSender intentSender;
    public final Intent fillInIntent;
    public final int flagsMask;
    public final int flagsValues;
    
 
}
