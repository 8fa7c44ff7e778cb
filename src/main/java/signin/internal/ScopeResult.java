/*
 * Parcelable pairing a raw list with an account name, written as SafeParcel fields 1 and 2 that
 * ScopeResultCreator reads back, where field 1 becomes a list of Scope. SignInCallbacksStub
 * decodes one from callback transaction 9.
 */
package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Holds a list of scopes and an account name.
 */
public final class ScopeResult extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ScopeResult> CREATOR = new ScopeResultCreator();

    private final List scopes;
    private final String accountName;

    public ScopeResult(List list, String accountName) {
        this.scopes = list;
        this.accountName = accountName;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int beginObjectHeader = SafeParcelWriter.beginObjectHeader(dest);
        // writeTypedList needs Parcelable elements; with writeNull false, a null list or name
        // writes no field and reads back as null.
        SafeParcelWriter.writeTypedList(dest, 1, scopes, false);
        SafeParcelWriter.writeString(dest, 2, accountName, false);
        SafeParcelWriter.finishObjectHeader(dest, beginObjectHeader);
    }
}
