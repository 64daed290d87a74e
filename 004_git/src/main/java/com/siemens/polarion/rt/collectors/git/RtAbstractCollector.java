/*
 * Template for collectors: collect stores the context, lets the subclass initialize, then hands
 * each configured branch to collectBranch in its own branch context, and calls dispose afterwards
 * even when a branch throws.
 */
package com.siemens.polarion.rt.collectors.git;

import com.siemens.polarion.rt.collectors.api.RtCollectionContext;
import com.siemens.polarion.rt.collectors.api.RtCollector;

import org.jetbrains.annotations.NotNull;

public abstract class RtAbstractCollector implements RtCollector {
    protected RtCollectionContext context;

    @Override public void collect(@NotNull RtCollectionContext context) {
        this.context = context;
        try {
            // A false result skips every branch but still reaches dispose in the finally block.
            if (!initialize()) {
                return;
            }

            context.getConfiguration().branches().forEach(branch -> {
                collectBranch(new RtBranchCollectContext(context, branch));
            });
        }
        finally {
            dispose();
        }
    }

    protected abstract boolean initialize();

    protected abstract void collectBranch(@NotNull RtBranchCollectContext branchCollectContext);

    protected void dispose() {
    }
}
