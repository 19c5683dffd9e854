// Stand-in for the host's SAL services, written for this project.
package hoststub.sal;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

/** Runs each callback on the calling thread; the in-memory stores need no transaction. */
public class StubTransactionTemplate implements TransactionTemplate {
    @Override
    public <T> T execute(TransactionCallback<T> callback) {
        return callback.doInTransaction();
    }
}
