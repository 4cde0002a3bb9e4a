/*
 * Runnable applying a result code to the object held by zzbl. Code 0 calls zzU(3), zzN(true),
 * zzO(true) and each listener's zza(); any other code calls zzU(1) and each listener's zzb(code),
 * then zzD().
 */
package com.google.android.gms.cast;

import java.util.List;

final class zzbe implements Runnable {
    private final zzbl zza;
    private final int zzb;

    zzbe(zzbl holder, int code) {
        this.zza = holder;
        this.zzb = code;
    }

    @Override
    public final void run() {
        int code = this.zzb;
        zzbl holder = this.zza;
        if (code == 0) {
            holder.zza.zzU(3);
            holder.zza.zzN(true);
            holder.zza.zzO(true);
            // Loops while holding the lock on the zzT() list, so code synchronizing on that list
            // cannot change it mid-loop.
            synchronized (holder.zza.zzT()) {
                for (zzp listener : (List<zzp>) holder.zza.zzT()) {
                    listener.zza();
                }
            }
            return;
        }
        // For example, code 7 gives zzU(1), then zzb(7) on every listener, and zzD() last.
        holder.zza.zzU(1);
        synchronized (holder.zza.zzT()) {
            for (zzp listener : (List<zzp>) holder.zza.zzT()) {
                listener.zzb(code);
            }
        }
        holder.zza.zzD();
    }
}
