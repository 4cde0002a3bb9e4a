/*
 * Stateless remote call that runs zze on the client's zzah service, passing zzff.zza of the client
 * context, and completes the task with a null result.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.cast.internal.zzah;
import com.google.android.gms.cast.internal.zzy;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.internal.cast.zzff;
import com.google.android.gms.tasks.TaskCompletionSource;

final class zzau implements RemoteCall {
    static final zzau zza = new zzau();

    private zzau() {
    }

    @Override
    public final void accept(Object obj, Object obj2) throws RemoteException {
        // The task completes only after zze returns; a RemoteException from it leaves the result
        // unset.
        zzy client = (zzy) obj;
        ((zzah) client.getService()).zze(zzff.zza(client.getContext()));
        ((TaskCompletionSource) obj2).setResult(null);
    }
}
