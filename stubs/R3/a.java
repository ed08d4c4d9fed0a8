/*
 * Stand-in for the host's obfuscated panel API (Xtream-style player_api over Retrofit).
 */
package R3;

import com.lantenex.player.models.CategoryModel;
import com.lantenex.player.models.EPGChannel;
import com.lantenex.player.models.LoginModel;
import com.lantenex.player.models.MovieModel;
import com.lantenex.player.models.SeriesModel;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Retrofit GET calls to player_api.php that send the username and password as query parameters;
 * six choose a catalogue listing by action, while g sends no action and returns a LoginModel.
 */
public interface a {
    @GET("player_api.php?action=get_live_categories")
    Call<List<CategoryModel>> n(@Query("username") String user, @Query("password") String password);

    @GET("player_api.php?action=get_vod_categories")
    Call<List<CategoryModel>> b(@Query("username") String user, @Query("password") String password);

    @GET("player_api.php?action=get_series_categories")
    Call<List<CategoryModel>> d(@Query("username") String user, @Query("password") String password);

    @GET("player_api.php?action=get_live_streams")
    Call<List<EPGChannel>> o(@Query("username") String user, @Query("password") String password);

    @GET("player_api.php?action=get_vod_streams")
    Call<List<MovieModel>> h(@Query("username") String user, @Query("password") String password);

    @GET("player_api.php?action=get_series")
    Call<List<SeriesModel>> l(@Query("username") String user, @Query("password") String password);

    @GET("player_api.php")
    Call<LoginModel> g(@Query("username") String user, @Query("password") String password);
}
