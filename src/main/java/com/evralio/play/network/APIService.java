/*
 * Retrofit interface for the stream server: each method builds a GET relative to the Retrofit base
 * URL and sends username and password as query parameters. Fixed actions sit in the path, and
 * Retrofit appends the @Query values after them, so getLiveStreams with category 5 requests
 * player_api.php?action=get_live_streams&username=…&password=…&category_id=5. Replies are parsed
 * into model objects or lists, except getXmlTv, which hands back the raw body for the caller to
 * read.
 */
package com.evralio.play.network;

import com.evralio.play.models.CategoryModel;
import com.evralio.play.models.EpgListing;
import com.evralio.play.models.LiveStream;
import com.evralio.play.models.LoginResponse;
import com.evralio.play.models.SeriesStream;
import com.evralio.play.models.VodStream;
import com.evralio.play.series.SeriesInfoResponse;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Each method only returns a Call; no request is sent until the caller executes or enqueues it. A
 * null String query value is left out of the URL by Retrofit, so a null categoryId sends no
 * category_id parameter.
 */
public interface APIService {


    //------------------------------------------------------------------------------------------------------------------------
    // Autentication (Login inicial)
    @GET("player_api.php")
    Call<LoginResponse> authentication(
            @Query("username") String username,
            @Query("password") String password
    );

    //------------------------------------------------------------------------------------------------------------------------
    // LIVE Stream
    /**
     * Busca a lista de canais de uma categoria específica.
     **/
    @GET("player_api.php?action=get_live_streams")
    Call<List<LiveStream>> getLiveStreams(
            @Query("username") String username,
            @Query("password") String password,
            @Query("category_id") String categoryId
    );
   
   //------------------------------------------------------------------------------------------------------------------------
    // Get Live Categories
    /**
     * Busca a lista de categorias de canais ao vivo.
     */
    @GET("player_api.php?action=get_live_categories")
    Call<List<CategoryModel>> getLiveCategories(
            @Query("username") String username,
            @Query("password") String password
    );

    // --------------------------------------------------------------------------------------------------------
    // Busca dados de guia simples (SHORT EPG) de um canal específico.
   @GET("player_api.php?action=get_simple_data_table")
    Call<List<EpgListing>> getShortEpg(
            @Query("username") String username,
            @Query("password") String password,
            @Query("stream_id") int streamId
    );
    
   //---------------------------------------------------------------------------------------------------------------------------------
    // Get Full XMLTV
    /**
     * Efetua o download do arquivo XMLTV (guia de programação completo).
     */
   @GET("xmltv.php")
   Call<ResponseBody> getXmlTv(
       @Query("username") String username,
       @Query("password") String password
   );
   
   //--------------------------------------------------------------------------------------------------------------------------------------
   // VOD Stream (Filmes)
   @GET("player_api.php?action=get_vod_streams")
   Call<List<VodStream>> getVodStreams(
       @Query("username") String username,
       @Query("password") String password,
       @Query("category_id") String categoryId
   );

    //----------------------------------------------------------------------------------------------------------------------------------

    // Get Series Categories
    // Busca as categorias de séries.
    @GET("player_api.php?action=get_series_categories")
    Call<List<CategoryModel>> getSeriesCategories(
            @Query("username") String username,
            @Query("password") String password
    );

    //-------------------------------------------------------------------------------------------------------------------------------------
    // Get VOD Categories
    // Busca a lista de categorias de filmes (VOD).
    @GET("player_api.php?action=get_vod_categories")
    Call<List<CategoryModel>> getVodCategories(
            @Query("username") String username,
            @Query("password") String password
    );

    //----------------------- SERIES SECTION -----------------------

    @GET("player_api.php?action=get_series")
    public Call<List<SeriesStream>> getSeries(@Query("username") String username,
                                              @Query("password") String password,
                                              @Query("category_id") String categoryId);

    /**
     * The caller supplies the action, so this path serves whichever action string is passed
     * together with series_id; the JSON is parsed into SeriesInfoResponse.
     */
    @GET("player_api.php")
    public Call<SeriesInfoResponse> getSeriesInfo(@Query("username") String username,
                                                  @Query("password") String password,
                                                  @Query("action") String action,
                                                  @Query("series_id") int seriesId);


    /**
     * Like getSeriesInfo, the caller chooses the action; limit is sent as a query value to cap the
     * listings. stream_id is a String here, while getShortEpg takes an int.
     */
    @GET("player_api.php")
    Call<List<EpgListing>> getEpg(
            @Query("username") String username,
            @Query("password") String password,
            @Query("action") String action,
            @Query("stream_id") String streamId,
            @Query("limit") int limit // Limita a resposta
    );


}
