package com.belrivio.implayer.listener;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;

/**
 * Retrofit interface for the OpenSubtitles REST search (base https://rest.opensubtitles.org/search/).
 * The name is passed already percent-encoded. Answers are a JSON array of hits.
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
}
