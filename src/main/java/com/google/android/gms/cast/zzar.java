/*
 * Builds the Cast API client. The options object given by the API framework is cast to
 * Cast.CastOptions, and four of its fields are passed to a new zzy together with the context,
 * looper, settings and both connection listeners.
 */
package com.google.android.gms.cast;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.cast.internal.zzy;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.Preconditions;

final class zzar extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object obj, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
        Cast.CastOptions castOptions = (Cast.CastOptions) obj;
        // A missing options object throws NullPointerException here with this message, before zzy
        // is built.
        Preconditions.checkNotNull(castOptions, "Setting the API options is required.");
        return new zzy(context, looper, clientSettings, castOptions.zza, castOptions.zzd, castOptions.zzc, castOptions.zze, connectionCallbacks, onConnectionFailedListener);
    }
}
