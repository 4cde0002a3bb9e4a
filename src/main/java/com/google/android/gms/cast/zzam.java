/*
 * Immutable parcelable holding three floats. equals compares them field by field, hashCode
 * combines them, and writeToParcel writes them as a SafeParcelable object; CREATOR supplies the
 * zzan instance that reads them back.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class zzam extends AbstractSafeParcelable {
    public static final Parcelable.Creator<zzam> CREATOR = new zzan();
    private final float zza;
    private final float zzb;
    private final float zzc;

    public zzam(float x, float y, float z) {
        this.zza = x;
        this.zzb = y;
        this.zzc = z;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof zzam)) {
            return false;
        }
        zzam other = (zzam) obj;
        // Uses primitive ==, so two NaN values never compare equal, while 0.0 and -0.0 do.
        if (this.zza == other.zza && this.zzb == other.zzb && this.zzc == other.zzc) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(this.zza, this.zzb, this.zzc);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // The floats are written under ids 2, 3 and 4 inside the object header. finishObjectHeader
        // needs the start position returned here to record the object's total length.
        int beginObjectHeader = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeFloat(parcel, 2, this.zza);
        SafeParcelWriter.writeFloat(parcel, 3, this.zzb);
        SafeParcelWriter.writeFloat(parcel, 4, this.zzc);
        SafeParcelWriter.finishObjectHeader(parcel, beginObjectHeader);
    }
}
