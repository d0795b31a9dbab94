// Stand-in for RichPath's RichPathAnimator (com.richpathanimator): entry point of an animation chain.
package com.richpathanimator;

import com.richpath.RichPath;

public class RichPathAnimator {

    private RichPathAnimator() {
    }

    /** Starts a chain over these paths; null paths are ignored. */
    public static AnimationBuilder animate(RichPath... paths) {
        return new AnimationBuilder(paths);
    }
}
