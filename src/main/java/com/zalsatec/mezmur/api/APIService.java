package com.zalsatec.mezmur.api;

import com.zalsatec.mezmur.models.Category;
import com.zalsatec.mezmur.models.Track;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The web API's calls. Tracks come newest first, a page at a time. A "BeforeTime" call gives the
 * tracks added after the given time (newer ones, put in front of a list), an "AfterTime" call the
 * tracks added before it (older ones, the next page).
 */
public interface APIService {

    @GET("categories")
    Call<ArrayList<Category>> getCategories();

    @GET("categories")
    Call<ArrayList<Category>> getSubCategories(@Query("parent") int parentId);

    @GET("tracks")
    Call<ArrayList<Track>> getCategoryAudios(@Query("category") int categoryId);

    @GET("tracks")
    Call<ArrayList<Track>> getCategoryAudiosBeforeTime(@Query("category") int categoryId, @Query("added_after") long added);

    @GET("tracks")
    Call<ArrayList<Track>> getCategoryAudiosAfterTime(@Query("category") int categoryId, @Query("added_before") long added);

    @GET("tracks")
    Call<ArrayList<Track>> getNewMezmurs();

    @GET("tracks")
    Call<ArrayList<Track>> getNewMezmursBeforeTime(@Query("added_after") long added);

    @GET("tracks")
    Call<ArrayList<Track>> getNewMezmursAfterTime(@Query("added_before") long added);
}
