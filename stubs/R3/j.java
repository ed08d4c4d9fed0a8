/*
 * Stand-in for the host's obfuscated API factory: the panel service for a server address.
 */
package R3;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class j {
    private j() {
    }

    public static a a(String serverUrl) {
        String base = serverUrl.trim().endsWith("/") ? serverUrl.trim() : serverUrl.trim() + "/";
        return new Retrofit.Builder().baseUrl(base)
                .addConverterFactory(GsonConverterFactory.create()).build().create(a.class);
    }
}
