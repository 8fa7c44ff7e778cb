package serviceconnect;

import app.connect.ResultListener;
import app.result.Result;

/**
 * Forwards each result unchanged to the wrapped listener.
 */
final class ResultCallbackWrapper implements NameInputDialog.ResultCallback {
    final ResultListener delegate;

    ResultCallbackWrapper(ResultListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onResult(Result result) {
        delegate.onResult(result);
    }

}
