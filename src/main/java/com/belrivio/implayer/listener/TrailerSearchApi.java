package com.belrivio.implayer.listener;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit interface for TMDB's TV search (base https://api.themoviedb.org/). The query is sent
 * as given (the caller has already turned spaces into "+"). Answers are JSON {results:[...]}.
 */
public interface TrailerSearchApi {

    /** GET 3/search/tv?api_key=K&query=Q: {results:[{id, name, ...}]}. */
    @GET("3/search/tv")
    Call<ResponseBody> searchTv(@Query("api_key") String apiKey,
                                @Query(value = "query", encoded = true) String query);

    /** GET 3/tv/{id}/videos?api_key=K: {results:[{key, name, site, type}]}. */
    @GET("3/tv/{id}/videos")
    Call<ResponseBody> getVideos(@Path("id") String id, @Query("api_key") String apiKey);
}
