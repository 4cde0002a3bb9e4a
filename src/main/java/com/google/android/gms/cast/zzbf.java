/*
 * Runnable that calls zzU(4) on the object held by zzbl, then passes its code to each zzp
 * listener's zzc while holding the lock on the zzT() list.
 */
package com.google.android.gms.cast;

import java.util.List;

final class zzbf implements Runnable {
    private final zzbl zza;
    private final int zzb;

    zzbf(zzbl holder, int code) {
        this.zza = holder;
        this.zzb = code;
    }

    @Override
    public final void run() {
        zzbl holder = this.zza;
        holder.zza.zzU(4);
        int code = this.zzb;
        synchronized (holder.zza.zzT()) {
            for (zzp listener : (List<zzp>) holder.zza.zzT()) {
                listener.zzc(code);
            }
        }
    }
}
