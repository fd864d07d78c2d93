package com.belrivio.implayer.listener;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Query;

/**
 * Retrofit interface for a Stalker (MAG) portal. Every request is a GET of load.php relative to the
 * portal's "server/" address, with the session's Referer, Host and Cookie headers; after the
 * handshake the "Bearer" token goes in Authorization. Every answer is a JSON object whose payload
 * sits under "js".
 */
public interface ApiService {

    String USER_AGENT = "User-Agent: Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 "
            + "(KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3";

    /** Opens a session: {"js":{"token":..,"random":..}}. */
    @Headers(USER_AGENT)
    @GET("load.php?type=stb&action=handshake&JsHttpRequest=1-xml")
    Call<ResponseBody> handshake(@Header("Referer") String referer, @Header("Host") String host,
                                 @Header("Cookie") String cookie);

    /** Registers the device; the signature is SignatureUtil.getSignature(mac, random). */
    @Headers(USER_AGENT)
    @GET("load.php?type=stb&action=get_profile&JsHttpRequest=1-xml")
    Call<ResponseBody> getProfile(@Header("Referer") String referer, @Header("Host") String host,
                                  @Header("Cookie") String cookie, @Header("Authorization") String authorization,
                                  @Query("signature") String signature, @Query("timestamp") String timestamp);

    /** Live TV categories: {"js":[{"id":..,"title":..}]}. */
    @Headers(USER_AGENT)
    @GET("load.php?type=itv&action=get_genres&JsHttpRequest=1-xml")
    Call<ResponseBody> getGenres(@Header("Referer") String referer, @Header("Host") String host,
                                 @Header("Cookie") String cookie, @Header("Authorization") String authorization);

    /** Every live channel: {"js":{"data":[..]}}. */
    @Headers(USER_AGENT)
    @GET("load.php?type=itv&action=get_all_channels&JsHttpRequest=1-xml")
    Call<ResponseBody> getAllChannels(@Header("Referer") String referer, @Header("Host") String host,
                                      @Header("Cookie") String cookie, @Header("Authorization") String authorization);

    /** The days of the guide: {"js":[{"f_mysql":"yyyy-MM-dd",..}]}. */
    @Headers(USER_AGENT)
    @GET("load.php?type=epg&action=get_week&JsHttpRequest=1-xml")
    Call<ResponseBody> getArchiveDates(@Header("Referer") String referer, @Header("Host") String host,
                                       @Header("Cookie") String cookie, @Header("Authorization") String authorization);

    /** One channel's programmes of one day, page p: {"js":{"data":[{"mark_archive":1,..}]}}. */
    @Headers(USER_AGENT)
    @GET("load.php?type=epg&action=get_simple_data_table&JsHttpRequest=1-xml")
    Call<ResponseBody> getArchivePrograms(@Header("Referer") String referer, @Header("Host") String host,
                                          @Header("Cookie") String cookie, @Header("Authorization") String authorization,
                                          @Query("date") String date, @Query("ch_id") String channelId,
                                          @Query("p") String page);

    /** Link of an archived programme; cmd comes already percent-encoded ("auto%20/media/ID.mpg"). */
    @Headers(USER_AGENT)
    @GET("load.php?type=tv_archive&action=create_link&JsHttpRequest=1-xml")
    Call<ResponseBody> createArchiveLink(@Header("Referer") String referer, @Header("Host") String host,
                                         @Header("Cookie") String cookie, @Header("Authorization") String authorization,
                                         @Query(value = "cmd", encoded = true) String cmd);

    /** Link of a movie whose cmd is the portal's Base64 command: {"js":{"cmd":"ffmpeg URL","id":..}}. */
    @Headers(USER_AGENT)
    @GET("load.php?type=vod&action=create_link&JsHttpRequest=1-xml")
    Call<ResponseBody> createLink(@Header("Referer") String referer, @Header("Host") String host,
                                  @Header("Cookie") String cookie, @Header("Authorization") String authorization,
                                  @Query("cmd") String cmd);
}
