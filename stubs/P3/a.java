/*
 * Stand-in for the host's obfuscated words table; j gives the table of the current language
 * (English here).
 */
package P3;

import android.content.Context;

public final class a {
    private static final a ENGLISH = new a();

    /**
     * The Context is ignored, so the stored language preference never changes which table is
     * returned.
     */
    public static a j(Context context) { return ENGLISH; }

    public String getChange_playlist() { return "Change Playlist"; }
    public String getAdd_playlist() { return "Add playlist"; }
    public String getBack() { return "Back"; }
    public String getExpire_date() { return "Expiry date"; }
    public String getSub_remaining() { return "Remaining days"; }
    public String getUsername() { return "Username"; }
    public String getNo_information() { return "No information"; }
    public String getAdd_group() { return "Add group"; }
    public String getResume_to_watch() { return "Resume to watch"; }
    public String getRecently_viewed() { return "Recently viewed"; }
    public String getAll() { return "All"; }
    public String getFavorite() { return "Favorites"; }
    public String getLock() { return "Locked"; }
}
