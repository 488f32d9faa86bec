package com.newrelic.agent.android;

import android.content.Context;

/**
 * Stand-in for the New Relic mobile monitoring agent, which no registry here serves. It takes the
 * calls and reports nothing.
 */
public final class NewRelic {

    private NewRelic() {
    }

    public static NewRelic withApplicationToken(String applicationToken) {
        return new NewRelic();
    }

    /**
     * Starts nothing; the real agent begins monitoring here.
     */
    public void start(Context context) {
    }
}
