package com.dralatec.query;

/**
 * Knows the social providers that Query supports.
 */
class ProviderValidator {
    /** The supported providers' names, each at its provider's id **/
    private static final String[] PROVIDERS = { "facebook", "twitter", "google" };

    boolean isValid(int providerId) {
        return providerId >= 0 && providerId < PROVIDERS.length;
    }
}
