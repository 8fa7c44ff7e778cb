/*
 * Wraps a ResultCallback and forwards each result unchanged to the held delegate.
 */
package serviceconnect;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

final class ResultCallbackWrapper implements ResultCallback {
    final ResultCallback delegate;

    ResultCallbackWrapper(ResultCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onResult(Result result) {
        delegate.onResult(result);
    }

}
