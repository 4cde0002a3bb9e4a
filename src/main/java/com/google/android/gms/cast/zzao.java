/*
 * Immutable parcelable pairing two zzam values. equals checks each position with CastUtils.zza,
 * hashCode combines both, and writeToParcel nests each zzam as its own SafeParcelable inside this
 * object's header.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.cast.internal.CastUtils;
import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class zzao extends AbstractSafeParcelable {
    public static final Parcelable.Creator<zzao> CREATOR = new zzap();
    private final zzam zza;
    private final zzam zzb;

    public zzao(zzam first, zzam second) {
        this.zza = first;
        this.zzb = second;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof zzao)) {
            return false;
        }
        zzao other = (zzao) obj;
        // Both positions must match, first with first and second with second, so a pair with its
        // values swapped is unequal.
        if (CastUtils.zza(this.zza, other.zza) && CastUtils.zza(this.zzb, other.zzb)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(this.zza, this.zzb);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int beginObjectHeader = SafeParcelWriter.beginObjectHeader(parcel);
        // Ids 2 and 3 identify the nested fields, and the flags i are passed on to each child's
        // writeToParcel. With false, a null child is left out rather than written as null.
        SafeParcelWriter.writeParcelable(parcel, 2, this.zza, i, false);
        SafeParcelWriter.writeParcelable(parcel, 3, this.zzb, i, false);
        SafeParcelWriter.finishObjectHeader(parcel, beginObjectHeader);
    }
}
