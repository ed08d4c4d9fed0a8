/*
 * Parcelable value pairing a result code with an optional result Intent. The parcel holds the
 * code, a 1/0 presence flag, then the Intent only when present; reading is delegated to
 * IndexedCreator with index 11, so both sides must follow this layout.
 */
package app.activityresult;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import checks.NullChecks;
import parcel.IndexedCreator;

public final class ActivityResult implements Parcelable {
    public ActivityResult(Intent data, int resultCode) { 
        this.resultCode = resultCode;
        this.data = data;
    }

    @Override
    public int describeContents() { return 0; }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
		sb.append("ActivityResult{resultCode=");
		// Any other code, such as 5, prints as its number.
		sb.append(this.resultCode == Activity.RESULT_OK ? "RESULT_OK" : this.resultCode == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : String.valueOf(this.resultCode));
		sb.append(", data=");
		sb.append(this.data);
		sb.append('}');
        return sb.toString();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        NullChecks.checkParameter(dest, "dest");
        dest.writeInt(resultCode);
        // The presence flag lets a null Intent be written and told apart when reading.
        dest.writeInt(data == null ? 0 : 1);
        if (data != null) data.writeToParcel(dest, flags);
    }
    
    public static final Parcelable.Creator<ActivityResult> CREATOR = new IndexedCreator(11);
    public final int resultCode;
    public final Intent data;
}
