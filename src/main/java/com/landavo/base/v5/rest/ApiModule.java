/*
 * Dagger module that builds the three Retrofit services, each with a Gson converter and an RxJava
 * 2 adapter so interface methods can return Observable. Only the cabs service adds the user's
 * header fields to every request. No scope is declared, so each injection builds a new Retrofit
 * and OkHttpClient.
 */
package com.landavo.base.v5.rest;

import android.content.Context;

import com.landavo.api.client.BccApiClient.BccApiServerOption;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.base.v5.global.Utilities;

import dagger.Module;
import dagger.Provides;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The Retrofit services, each on its own server address as the server setting gives it when the
 * service is built.
 */
@Module
public class ApiModule {

    private final Context context;

    public ApiModule(Context context) {
        this.context = context;
    }

    /** Each request carries the signed-in user's header, as the app's other server calls do. */
    @Provides
    public CabsApiService provideCabsApiService() {
        // The interceptor runs for each request and reads the header afresh, so a sign-in change
        // takes effect without rebuilding the service.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            BccApiHeader header = Utilities.getBccApiHeader(context);
            String[][] fields = {
                    {"ApplicationKey", header.applicationKey}, {"Username", header.username},
                    {"Password", header.password}, {"AppVersion", header.appVersion},
                    {"DeviceId", header.deviceId}, {"OsVersion", header.osVersion},
                    {"NotificationPushId", header.notificationPushId}, {"ApiVersion", header.apiVersion},
                    {"State", header.state}};
            Request.Builder request = chain.request().newBuilder();
            for (String[] field : fields) {
                // Null values are skipped because OkHttp rejects a null header value with an
                // exception.
                if (field[1] != null) {
                    request.header(field[0], field[1]);
                }
            }
            return chain.proceed(request.build());
        }).build();
        // Retrofit needs a base URL ending in "/". Relative paths such as "address/search" then
        // resolve under "api/".
        return retrofit(BccApiServerOption.PRODUCTION1.url + "api/", client).create(CabsApiService.class);
    }

    @Provides
    public CabChargeApiService provideCabChargeApiService() {
        // A plain client sends no user header.
        return retrofit(BccApiServerOption.PRODUCTION1.url + "cabcharge/", new OkHttpClient()).create(CabChargeApiService.class);
    }

    @Provides
    public GPayApiService provideGPayApiService() {
        return retrofit(BccApiServerOption.MPS_PROD.url, new OkHttpClient()).create(GPayApiService.class);
    }

    private static Retrofit retrofit(String baseUrl, OkHttpClient client) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }
}
