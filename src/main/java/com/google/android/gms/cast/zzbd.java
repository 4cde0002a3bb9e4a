/*
 * Remote call bound to one zzbm. It passes that object's zza field to the service's zzq, then
 * calls zzp, both with zzff.zza of the client context, and finishes the task with null.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.cast.internal.zzah;
import com.google.android.gms.cast.internal.zzy;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.internal.cast.zzff;
import com.google.android.gms.tasks.TaskCompletionSource;

final class zzbd implements RemoteCall {
    private final zzbm zza;

    zzbd(zzbm session) {
        this.zza = session;
    }

    @Override
    public final void accept(Object obj, Object obj2) throws RemoteException {
        // zzq runs before zzp; if either throws RemoteException, the later steps and setResult do
        // not run.
        zzy client = (zzy) obj;
        ((zzah) client.getService()).zzq(this.zza.zza, zzff.zza(client.getContext()));
        ((zzah) client.getService()).zzp(zzff.zza(client.getContext()));
        ((TaskCompletionSource) obj2).setResult(null);
    }
}
