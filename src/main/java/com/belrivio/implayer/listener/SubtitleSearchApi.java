package com.belrivio.implayer.listener;

import com.belrivio.implayer.models.VodSource;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit interface for two services. The player uses it for the OpenSubtitles REST search (base
 * https://rest.opensubtitles.org/search/; the name is passed already percent-encoded; answers are
 * a JSON array of hits). The Apple series screen uses it for an Emby server (base = the server's
 * address, ending in "/"): the Emby Connect exchange, then the user's libraries and the items of a
 * folder, each authorised by the X-Emby-Token header; answers are JSON {Items:[...]}.
 */
public interface SubtitleSearchApi {

    @Headers({"X-User-Agent: iMPlayer", "User-Agent: iMPlayer"})
    @GET("query-{name}/sublanguageid-{lang}")
    Call<ResponseBody> searchByName(@Path(value = "name", encoded = true) String name,
                                    @Path(value = "lang", encoded = true) String lang);

    @Headers({"X-User-Agent: iMPlayer", "User-Agent: iMPlayer"})
    @GET("episode-{episode}/query-{name}/season-{season}/sublanguageid-{lang}")
    Call<ResponseBody> searchByEpisode(@Path(value = "name", encoded = true) String name,
                                       @Path("episode") int episode, @Path("season") int season,
                                       @Path(value = "lang", encoded = true) String lang);

    /**
     * Emby Connect exchange: GET Connect/Exchange?format=json&ConnectUserId=ID with the Connect
     * token; answers {LocalUserId, AccessToken}.
     */
    @GET("Connect/Exchange")
    Call<VodSource> login(@Query("format") String format, @Query("ConnectUserId") String connectUserId,
                          @Header("X-Emby-Token") String token);

    /** The user's libraries: GET Users/{userId}/Views; {Items:[{Id, Name, CollectionType}]}. */
    @GET("Users/{userId}/Views")
    Call<ResponseBody> getLibraries(@Path("userId") String userId, @Header("X-Emby-Token") String accessToken);

    /**
     * The items directly in a folder (a library's series, a series' seasons, a season's
     * episodes), with the details the series screen shows: GET Users/{userId}/Items?ParentId=ID
     * &Fields=Overview,Genres,People,PremiereDate,CommunityRating,DateCreated,RemoteTrailers.
     */
    @GET("Users/{userId}/Items?Fields=Overview,Genres,People,PremiereDate,CommunityRating,DateCreated,RemoteTrailers")
    Call<ResponseBody> getItems(@Path("userId") String userId, @Query("ParentId") String parentId,
                                @Header("X-Emby-Token") String accessToken);

    /** The folders directly in a folder: GET Users/{userId}/Items?ParentId=ID&IncludeItemTypes=Folder. */
    @GET("Users/{userId}/Items?IncludeItemTypes=Folder")
    Call<ResponseBody> getSubFolders(@Path("userId") String userId, @Query("ParentId") String parentId,
                                     @Header("X-Emby-Token") String accessToken);
}
