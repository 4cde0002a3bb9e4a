// Stand-in for Google Play services' Cast: a Robolectric shadow of CastContext. On a phone,
// CastContext.getSharedInstance hands the work to Play services, which these machines lack.
// This does what CastContext does before that point: it reads the manifest's
// OPTIONS_PROVIDER_CLASS_NAME meta-data, creates that OptionsProvider and takes its options.
package com.pelvotix.stubs;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.internal.zzn;
import com.google.android.gms.internal.cast.zzbx;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(CastContext.class)
public class ShadowCastContext {
    private CastOptions castOptions;

    @Implementation
    protected void __constructor__(Context context, CastOptions options, List providers, zzbx router, zzn client) {
        castOptions = options;
    }

    /**
     * Each call here builds a new CastContext from the provider, whereas the public
     * CastContext.getSharedInstance creates one instance and returns that same instance on later
     * calls.
     */
    @Implementation
    protected static CastContext getSharedInstance(Context context) throws Exception {
        String name = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY);
        if (name == null) {
            throw new IllegalStateException("The fully qualified name of the implementation of OptionsProvider"
                    + " must be provided as a metadata in the AndroidManifest.xml with key "
                    + CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY + ".");
        }
        OptionsProvider provider = (OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();
        return ReflectionHelpers.callConstructor(CastContext.class,
                ClassParameter.from(Context.class, context.getApplicationContext()),
                ClassParameter.from(CastOptions.class, provider.getCastOptions(context)),
                ClassParameter.from(List.class, provider.getAdditionalSessionProviders(context)),
                ClassParameter.from(zzbx.class, null),
                ClassParameter.from(zzn.class, null));
    }

    @Implementation
    protected CastOptions getCastOptions() {
        return castOptions;
    }
}
